/*
 * Maps a workflow type to the element id checked under the CustomAccess right type, with a fixed
 * description id.
 */
package hu.pridatra.webdp.model.authorization;

import hu.pridatra.webdp.model.workflow.WorkflowType;

public class TaskManagementAccessAuthorizable extends AbstractAuthorizable {

    private WorkflowType workflowType;

    public TaskManagementAccessAuthorizable(WorkflowType workflowType) {
        this.workflowType = workflowType;
    }

    @Override
    public RightType getRightType() {
        return RightType.CustomAccess;
    }

    @Override
    public String getAuthorizationElementId() {
        // PRIDATRA gives "wdp/HumanTaskInstance", EXTERNAL gives "wdp/WebDPUserTask", any other
        // constant null; a null workflowType throws NullPointerException here.
        switch (workflowType) {
            case PRIDATRA:
                return "wdp/HumanTaskInstance";
            case EXTERNAL:
                return "wdp/WebDPUserTask";
            default:
                return null;
        }
    }

    @Override
    public String getDescriptonUnivId() {
        return "wdp/taskManagementAccess";
    }
}
