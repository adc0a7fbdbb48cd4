/*
 * Right for an additional transition on a document of a business entity; the element id joins both
 * descriptor ids with the parent's element id, built from the transition key.
 */
package hu.pridatra.webdp.model.authorization;

public class AdditionalTransitionAccessAuthorizable extends TransitionAccessAuthorizable {

    private String businessEntityDescriptorId;

    private String documentDescriptorId;

    public AdditionalTransitionAccessAuthorizable(String businessEntityDescriptorId, String documentDescriptorId, String transitionKey) {
        super(transitionKey);
        this.businessEntityDescriptorId = businessEntityDescriptorId;
        this.documentDescriptorId = documentDescriptorId;
    }

    @Override
    public RightType getRightType() {
        return RightType.AdditionalTransitionAccess;
    }

    @Override
    public String getAuthorizationElementId() {
        // E.g. "wdp/Order", "D1" and parent id "approve" give "wdp/Order/D1/approve"; equality in
        // AbstractAuthorizable uses this full id.
        return businessEntityDescriptorId + "/" + documentDescriptorId + "/" + super.getAuthorizationElementId();
    }

    public String getBusinessEntityDescriptorId() {
        return businessEntityDescriptorId;
    }

    public String getDocumentDescriptorId() {
        return documentDescriptorId;
    }

    public String getTransitionKey() {
        // The key alone, without the descriptor prefixes that getAuthorizationElementId adds.
        return super.getAuthorizationElementId();
    }
}
