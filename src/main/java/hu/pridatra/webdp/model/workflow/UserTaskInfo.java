package hu.pridatra.webdp.model.workflow;

import java.io.Serializable;

/**
 * Identifies the workflow user task an entity was created from: its process instance and its
 * process definition.
 */
public class UserTaskInfo implements Serializable {

    private final String processInstanceId;

    private final String processDefinitionId;

    public UserTaskInfo(String processInstanceId, String processDefinitionId) {
        this.processInstanceId = processInstanceId;
        this.processDefinitionId = processDefinitionId;
    }

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public String getProcessDefinitionId() {
        return processDefinitionId;
    }
}
