package hu.pridatra.webdp.model.workflow;

import java.io.Serializable;

/**
 * A user task defined in a process definition; state machine transitions refer to it by its id.
 */
public class BPMNTaskDefinition implements Serializable {

    private final String taskDefId;

    public BPMNTaskDefinition(String taskDefId) {
        this.taskDefId = taskDefId;
    }

    public String getTaskDefId() {
        return taskDefId;
    }
}
