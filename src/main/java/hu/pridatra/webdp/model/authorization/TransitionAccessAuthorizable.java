/*
 * Wraps a transition key as the element id for a TransitionAccess check, returning the key
 * unchanged, null included.
 */
package hu.pridatra.webdp.model.authorization;

public class TransitionAccessAuthorizable extends AbstractAuthorizable {

    private String transitionKey;

    public TransitionAccessAuthorizable(String transitionKey) {
        this.transitionKey = transitionKey;
    }

    @Override
    public RightType getRightType() {
        return RightType.TransitionAccess;
    }

    @Override
    public String getAuthorizationElementId() {
        return transitionKey;
    }
}
