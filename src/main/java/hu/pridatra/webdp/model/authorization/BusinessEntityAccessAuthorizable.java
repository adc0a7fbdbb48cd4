/*
 * Data-access right for one business entity, identified by its descriptor id as given.
 */
package hu.pridatra.webdp.model.authorization;

public class BusinessEntityAccessAuthorizable extends AbstractAuthorizable  {

    private String descriptorId;

    public BusinessEntityAccessAuthorizable(String descriptorId) {
        this.descriptorId = descriptorId;
    }

    /**
     * Leaves descriptorId null, so the element id is null and all such instances are equal.
     */
    public BusinessEntityAccessAuthorizable() {
    }

    @Override
    public RightType getRightType() {
        return RightType.BusinessEntityDataAccess;
    }

    @Override
    public String getAuthorizationElementId() {
        return descriptorId;
    }
}
