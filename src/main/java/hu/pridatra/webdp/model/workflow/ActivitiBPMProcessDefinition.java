/*
 * Activiti process definition that sets its engine type on construction and reports its key as its
 * process definition id.
 */
package hu.pridatra.webdp.model.workflow;

public class ActivitiBPMProcessDefinition extends BPMNProcessDefinition {

    public ActivitiBPMProcessDefinition() {
        setWorkflowEngineType(WorkflowEngine.ACTIVITI);
    }

    @Override
    public String getProcessDefId() {
        return getKey();
    }

}
