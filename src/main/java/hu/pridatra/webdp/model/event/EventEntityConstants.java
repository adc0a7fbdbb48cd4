package hu.pridatra.webdp.model.event;

import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;

/**
 * Constants for {@link EventEntity}.
 */
public final class EventEntityConstants {

    /**
     * State with code [CREATED].
     */
    public static final String STATE_CREATED = DefaultStateMachine.Status.CREATED.name();

    /**
     * State with code [APPROVED].
     */
    public static final String STATE_APPROVED = "APPROVED";

    /**
     * State with code [REJECTED].
     */
    public static final String STATE_REJECTED = "REJECTED";

    /**
     * Transition with code [modify].
     */
    public static final String TRANSITION_MODIFY = "modify";

    /**
     * Transition with code [approve].
     */
    public static final String TRANSITION_APPROVE = "approve";

    /**
     * Transition with code [reject].
     */
    public static final String TRANSITION_REJECT = "reject";

    /**
     * Field with name [mainEntityId].
     */
    public static final String FIELD_MAIN_ENTITY_ID = "mainEntityId";

    /**
     * Field with name [eventState].
     */
    public static final String FIELD_EVENT_STATE = "eventState";

    /**
     * Field with name [eventDescriptor.type].
     */
    public static final String FIELD_EVENT_DESCR_TYPE = "eventDescriptor.type";

    /**
     * Field with name [mainEntityDescrId].
     */
    public static final String FIELD_MAIN_ENTITY_DESCR_ID = "mainEntityDescrId";

    /**
     * Field with name [modifiedState].
     */
    public static final String FIELD_MODIFIED_STATE = "modifiedState";

    /**
     * Field with name [relationEntityDescrId].
     */
    public static final String FIELD_RELATION_ENTITY_DESCR_ID = "relationEntityDescrId";

    /**
     * Field with name [relationEntityId].
     */
    public static final String FIELD_RELATION_ENTITY_ID = "relationEntityId";
    /**
     * Field with name [primaryEntityId].
     */
    public static final String FIELD_PRIMAY_ENTITY_ID = "primaryEntityId";

    /**
     * Field with name [primaryEntityDescrId].
     */
    public static final String FIELD_PRIMAY_ENTITY_DESCR_ID = "primaryEntityDescrId";

    /**
     * Field with name [primaryAssociation].
     */
    public static final String FIELD_PRIMAY_ASSOCIATION = "primaryAssociation";

    /**
     * Variable with indirect entity for event rules.
     */
    public static final String RULE_VARIABLE_INDIRECT_ENTITY = "indirectEntity";

    /**
     * Private constructor.
     */
    private EventEntityConstants() {
    }
}
