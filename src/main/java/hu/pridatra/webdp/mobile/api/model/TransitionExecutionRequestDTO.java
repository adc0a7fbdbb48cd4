/*
 * Carries six properties of a transition execution request as plain bean fields: the request type,
 * the target entity id, the business entity descriptor id, the transition id, and an event id and
 * a function id. Each setter stores its argument without checks, so a property that was never
 * copied reads back as null.
 */
package hu.pridatra.webdp.mobile.api.model;

import java.io.Serializable;

/**
 * Copy of a transition execution request raised while a transition ran, filled property by
 * property from the request.
 */
public class TransitionExecutionRequestDTO implements Serializable {

    private String type;
    /**
     * Typed as Serializable rather than a fixed key type, so entities with String, Long or other
     * serializable ids fit here; the serialized form follows the runtime class of the stored
     * value.
     */
    private Serializable entityId;
    private String businessEntityDescriptorId;
    private String transitionId;
    private Long eventId;
    private Long functionId;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Serializable getEntityId() {
        return entityId;
    }

    public void setEntityId(Serializable entityId) {
        this.entityId = entityId;
    }

    public String getBusinessEntityDescriptorId() {
        return businessEntityDescriptorId;
    }

    public void setBusinessEntityDescriptorId(String businessEntityDescriptorId) {
        this.businessEntityDescriptorId = businessEntityDescriptorId;
    }

    public String getTransitionId() {
        return transitionId;
    }

    public void setTransitionId(String transitionId) {
        this.transitionId = transitionId;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public Long getFunctionId() {
        return functionId;
    }

    public void setFunctionId(Long functionId) {
        this.functionId = functionId;
    }
}
