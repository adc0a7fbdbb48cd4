/*
 * Export right for one entity, identified by its descriptor id as given.
 */
package hu.pridatra.webdp.model.authorization;

public class ExportAccessAuthorizable extends AbstractAuthorizable {

    private final String descriptorId;

    public ExportAccessAuthorizable(String descriptorId) {
        this.descriptorId = descriptorId;
    }

    @Override
    public RightType getRightType() {
        return RightType.ExportAccess;
    }

    @Override
    public String getAuthorizationElementId() {
        return descriptorId;
    }
}
