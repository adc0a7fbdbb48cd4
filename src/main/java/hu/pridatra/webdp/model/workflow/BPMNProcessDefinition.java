package hu.pridatra.webdp.model.workflow;

import java.io.Serializable;

/**
 * A process definition deployed on a workflow engine. Each engine decides which of its values
 * serves as the process definition id.
 */
public abstract class BPMNProcessDefinition implements Serializable {

    private String key;

    private WorkflowEngine workflowEngineType;

    public abstract String getProcessDefId();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public WorkflowEngine getWorkflowEngineType() {
        return workflowEngineType;
    }

    public void setWorkflowEngineType(WorkflowEngine workflowEngineType) {
        this.workflowEngineType = workflowEngineType;
    }
}
