/*
 * Right for a transition of an event state machine; the element id is the state machine entity id
 * joined with the parent's element id.
 */
package hu.pridatra.webdp.model.authorization;

public class EventStateMachineTransitionAccessAuthorizable extends TransitionAccessAuthorizable {

    private String stateMachineEntityId;

    /**
     * Not part of the element id, so two instances differing only here are equal.
     */
    private String businessEntityDescriptorId;

    public EventStateMachineTransitionAccessAuthorizable(String stateMachineEntityId, String businessEntityDescriptorId, String transitionKey) {
        super(transitionKey);
        this.stateMachineEntityId = stateMachineEntityId;
        this.businessEntityDescriptorId = businessEntityDescriptorId;
    }

    @Override
    public RightType getRightType() {
        return RightType.EventStateMachineTransitionAccess;
    }

    @Override
    public String getAuthorizationElementId() {
        // E.g. state machine "sm1" and parent id "close" give "sm1/close".
        return stateMachineEntityId + "/" + super.getAuthorizationElementId();
    }

    public String getStateMachineEntityId() {
        return stateMachineEntityId;
    }

    public String getBusinessEntityDescriptorId() {
        return businessEntityDescriptorId;
    }

    public String getTransitionKey() {
        return super.getAuthorizationElementId();
    }

    public String getTransitionUniv() {
        // Prefixes the transition key with the business entity descriptor id instead of the state
        // machine id.
        return getBusinessEntityDescriptorId() + "/" + getTransitionKey();
    }
}
