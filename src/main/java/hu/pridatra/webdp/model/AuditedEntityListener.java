/*
 * JPA lifecycle callbacks that stamp an audited entity's timestamps before it is inserted, updated
 * or removed.
 */
package hu.pridatra.webdp.model;

import hu.pridatra.webdp.model.common.AuditedEntity;

import java.util.Date;

import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;

/**
 * Entitás módosítását elkapó listener
 */
public class AuditedEntityListener {
    @PrePersist
    public void setCreateTime(AuditedEntity entity) {
        // Two separate Date objects are created, so the create time and the last time may differ
        // by a millisecond.
        entity.setCreateTime(new Date());
        entity.setLastTime(new Date());
    }

    @PreUpdate
    @PreRemove
    public void setLastTime(AuditedEntity entity) {
        entity.setLastTime(new Date());
    }
}
