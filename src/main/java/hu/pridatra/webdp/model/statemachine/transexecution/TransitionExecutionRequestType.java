package hu.pridatra.webdp.model.statemachine.transexecution;

/**
 * Requests store these constants as name() strings, so renaming a constant changes the type value
 * that requests carry.
 */
public enum TransitionExecutionRequestType {

    /**
     * Execute an autotransition defined in the state machine configuration
     * of the main entity itself.
     * <br/><br/>
     * For this request type we use the {@code businessEntityDescriptorId}
     * and the {@code entityId} fields.
     */
    MainEntityAutoTransition,

    /**
     * Execute an autotransition defined in the state machine configuration
     * of a toOne related entity.
     * <br/><br/>
     * For this request type we use
     * the {@code businessEntityDescriptorId} and {@code entityId} fields for the parent
     * and additionally the toOne related entity's {@code associationName}.
     */
    ToOneRelatedEntityAutoTransition,

    /**
     * Create an entity and execute an initial transition on it, optionally relating it
     * to the main entity given by its descriptor id and entity id.
     */
    CreateEntityTransition;
}
