package hu.pridatra.webdp.api.evententity;

import hu.pridatra.webdp.model.event.EventDescriptor;
import hu.pridatra.webdp.util.Assert;

/**
 * The EventState reference contains the necessary information about the event entity and it's event descriptor.
 */
public class EventStateInfo {

    /**
     * All three fields are kept non-null.
     */
    private String referenceName;
    private String entityDescriptorId;
    private EventDescriptor.EventType eventType;

    /**
     * Constructor for the StateInfo.
     *
     * @param referenceName reference name
     * @param entityDescriptorId event entity descriptor id
     * @param eventType event type
     */
    public EventStateInfo(String referenceName, String entityDescriptorId, EventDescriptor.EventType eventType) {
        // The constructor goes through the setters, so the same null checks apply when the object
        // is built and when it is changed later.
        setReferenceName(referenceName);
        setEntityDescriptorId(entityDescriptorId);
        setEventType(eventType);
    }

    /**
     * Get the reference name.
     *
     * @return reference name
     */
    public String getReferenceName() {
        return referenceName;
    }

    public void setReferenceName(String referenceName) {
        Assert.notNull(referenceName, "referenceName must be not null!");
        this.referenceName = referenceName;
    }

    /**
     * Get the descriptor id of the event entity.
     *
     * @return entity descriptor id
     */
    public String getEntityDescriptorId() {
        return entityDescriptorId;
    }

    public void setEntityDescriptorId(String entityDescriptorId) {
        Assert.notNull(entityDescriptorId, "entityDescriptorId must be not null!");
        this.entityDescriptorId = entityDescriptorId;
    }

    /**
     * Get the event type of the event entity.
     *
     * @return event type
     */
    public EventDescriptor.EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventDescriptor.EventType eventType) {
        Assert.notNull(eventType, "eventType must be not null!");
        this.eventType = eventType;
    }
}
