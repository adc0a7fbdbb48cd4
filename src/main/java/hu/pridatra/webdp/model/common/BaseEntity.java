/*
 * Adds a Long-keyed entity layer with two fields. The first is the last modification time, which
 * doubles as the JPA version for optimistic locking. The second is a processing flags string. It
 * also supplies the getLastTime and setLastTime methods that AuditedEntity leaves abstract.
 */
package hu.pridatra.webdp.model.common;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.NotEntityItem;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Version;

import org.hibernate.envers.Audited;

/**
 * Alap entitás, amelyből az üzleti entitások leszármazhatnak.
 *
 */
@MappedSuperclass
@Audited
public abstract class BaseEntity extends AbstractBaseEntity implements BaseEntityIntf {

    @EntityFieldType(fieldType = "DateField", defaultLabel = "Utolsó módosítás időpontja", editable = false)
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_time")
    @Version
    protected Date lastTime;

    @NotEntityItem
    @Column(length = 200, name = "processing_flags")
    private String processingFlags;

    public Date getLastTime() {
        return lastTime;
    }

    public void setLastTime(Date lastTime) {
        this.lastTime = lastTime;
    }

    @Override
    public String getProcessingFlags() {
        return processingFlags;
    }

    @Override
    public void setProcessingFlags(String processingFlags) {
        this.processingFlags = processingFlags;
    }
}
