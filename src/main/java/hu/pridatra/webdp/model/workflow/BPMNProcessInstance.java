/*
 * Pairs an instance id with the definition it was started from; both are final and set only by the
 * constructor.
 */
package hu.pridatra.webdp.model.workflow;

import java.io.Serializable;

/**
 * A running instance of a process definition on the workflow engine.
 */
public class BPMNProcessInstance implements Serializable {

    private final String instanceId;

    private final BPMNProcessDefinition processDefinition;

    public BPMNProcessInstance(String instanceId, BPMNProcessDefinition processDefinition) {
        this.instanceId = instanceId;
        // Held by reference; the engine type and the definition id are reached through it.
        this.processDefinition = processDefinition;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public BPMNProcessDefinition getProcessDefinition() {
        return processDefinition;
    }
}
