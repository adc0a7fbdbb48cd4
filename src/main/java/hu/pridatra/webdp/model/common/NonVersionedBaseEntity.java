/*
 * Adds an audited last-modification timestamp to AbstractBaseEntity; the field has no @Version, so
 * Hibernate does not use it for optimistic locking.
 */
package hu.pridatra.webdp.model.common;

import hu.pridatra.webdp.model.annotation.EntityFieldType;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.envers.Audited;

/**
 * Like {@link hu.pridatra.webdp.model.common.BaseEntity} but without versioning.
 */
@MappedSuperclass
@Audited
public abstract class NonVersionedBaseEntity extends AbstractBaseEntity {

    @EntityFieldType(fieldType = "DateField", defaultLabel = "Utolsó módosítás időpontja", editable = false)
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_time")
    protected Date lastTime;

    @Override
    public Date getLastTime() {
        return lastTime;
    }

    @Override
    public void setLastTime(Date lastTime) {
        this.lastTime = lastTime;
    }
}
