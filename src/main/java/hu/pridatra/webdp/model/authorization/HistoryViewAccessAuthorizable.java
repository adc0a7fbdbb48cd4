/*
 * Right to view history for one entity, identified by its descriptor id as given.
 */
package hu.pridatra.webdp.model.authorization;

public class HistoryViewAccessAuthorizable extends AbstractAuthorizable  {

    private final String descriptorId;

    public HistoryViewAccessAuthorizable(String descriptorId) {
        this.descriptorId = descriptorId;
    }

    @Override
    public RightType getRightType() {
        return RightType.HistoryViewAccess;
    }

    @Override
    public String getAuthorizationElementId() {
        return descriptorId;
    }
}
