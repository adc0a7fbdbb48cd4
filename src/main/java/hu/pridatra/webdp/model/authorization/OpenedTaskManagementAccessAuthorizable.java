/*
 * CustomAccess2 right bound to the fixed element id "wdp/WebDPUserTask", with a fixed description
 * id.
 */
package hu.pridatra.webdp.model.authorization;

public class OpenedTaskManagementAccessAuthorizable extends AbstractAuthorizable {

    @Override
    public RightType getRightType() {
        return RightType.CustomAccess2;
    }

    @Override
    public String getAuthorizationElementId() {
        return "wdp/WebDPUserTask";
    }

    @Override
    public String getDescriptonUnivId() {
        return "wdp/openedTaskManagementAccess";
    }

}
