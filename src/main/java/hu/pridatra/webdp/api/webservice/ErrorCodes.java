/*
 * Holds fixed string error codes a web service result can carry, grouped by operation: generic
 * failures, single-entity lookup, state transitions and authorization.
 */
package hu.pridatra.webdp.api.webservice;

public final class ErrorCodes {

    public static final String UNEXPECTED_ERROR = "FAILED";
    public static final String INVALID_ARGUMENT = "INVALIDARG";

    // getEntity
    public static final String GETENTITY_ENTITY_NOT_FOUND = "GETENT01";
    public static final String GETENTITY_MORE_ENTITY_FOUND = "GETENT02";

    // Transition
    public static final String TRANSITION_START_FAILED = "TRANS01";
    /**
     * Callers only ever see these strings, so each value must stay unique across all groups, not
     * just within its own.
     */
    public static final String TRANSITION_VALIDATION_EXCEPTION = "TRANS02";
    public static final String TRANSITION_WARNING = "TRANS03";
    public static final String TRANSITION_FIELD_VALIDATION_EXCEPTION = "TRANS04";

    // Authorization
    public static final String AUTH_ENTITY = "AUTHENTITY";
    public static final String AUTH_TRANSITION = "AUTHTRANS";
}
