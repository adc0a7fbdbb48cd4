/*
 * Wraps a descriptor id as the element id for a UserTaskOwnerModificationAccess check; the id is
 * returned unchanged, null included.
 */
package hu.pridatra.webdp.model.authorization;

public class UserTaskOwnerModificationAccessAuthorizable extends AbstractAuthorizable {

    private String descriptorId;

    public UserTaskOwnerModificationAccessAuthorizable(String descriptorId) {
        this.descriptorId = descriptorId;
    }

    @Override
    public RightType getRightType() {
        return RightType.UserTaskOwnerModificationAccess;
    }

    @Override
    public String getAuthorizationElementId() {
        return descriptorId;
    }
}
