package hu.pridatra.webdp.api.evententity;

import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.event.EventEntity;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.model.statemachine.EntityWithInfo;

import java.io.Serializable;

/**
 * An entity with its EntityInfo, as seen through an event: the entity carries the event's changes,
 * and the event itself is kept beside it. The event may be null when no event applies.
 *
 * @param <ID> the id type of the entity
 */
public class EventBasedEntityWithInfo<ID extends Serializable> extends EntityWithInfo<ID> {

    private final EventEntity eventEntity;

    public EventBasedEntityWithInfo(BusinessEntityHolder<ID> entity, EntityInfo entityInfo, EventEntity eventEntity) {
        super(entity, entityInfo);
        this.eventEntity = eventEntity;
    }

    public EventEntity getEventEntity() {
        return eventEntity;
    }
}
