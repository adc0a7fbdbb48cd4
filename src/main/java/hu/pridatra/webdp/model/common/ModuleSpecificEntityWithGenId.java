/*
 * Mapped superclass whose string id comes from ModulBasedProfileAwareIdGenerator, which joins the
 * subclass's getModulePrefix with a sequence number. Unlike ModuleSpecificEntity, equality and
 * hashing use the stored id field together with the temporary id. The timestamp has no @Version,
 * so it plays no part in locking.
 */
package hu.pridatra.webdp.model.common;

import com.google.common.base.Objects;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.envers.Audited;

@MappedSuperclass
@Audited
public abstract class ModuleSpecificEntityWithGenId extends AuditedEntity<String> {

    /**
     * The generator keeps a preset id and otherwise assigns a value such as "ABC/423".
     */
    @Id
    @GeneratedValue(generator = "id_generator")
    @GenericGenerator(name = "id_generator", strategy = "hu.pridatra.webdp.model.common.ModulBasedProfileAwareIdGenerator")
    @EntityFieldType(fieldType = "StringIdentityField", defaultLabel = "Azonosító")
    private String id;

    @EntityFieldType(fieldType = "DateField", defaultLabel = "Utolsó módosítás időpontja", editable = false)
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_time")
    protected Date lastTime;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        beforeSetId(id);
        this.id = id;
    }

    @Override
    public int hashCode() {
        // While the id is null, only the temporary id counts; once the id is assigned the hash
        // changes, so an instance put in a hash set before saving may not be found afterwards.
        return Objects.hashCode(id, getTemporaryId());
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        } else {
            ModuleSpecificEntityWithGenId other = (ModuleSpecificEntityWithGenId) obj;
            // Two unsaved instances, both with a null id, are compared by temporary id alone.
            return Objects.equal(id, other.id) && Objects.equal(getTemporaryId(), other.getTemporaryId());
        }
    }

    @Override
    public String getBusinessEntityDescriptorId() {
        // Needs WebdpModule on the concrete class; for example, "crm" and Customer give
        // "crm/Customer".
        return getClass().getAnnotation(WebdpModule.class).value() + "/" + getClass().getSimpleName();
    }

    @Override
    public void setBusinessEntityDescriptorId(String businessEntityDescriptorId) {
        throw new UnsupportedOperationException();
    }

    /**
     * The generator puts this value before the slash.
     */
    public abstract String getModulePrefix();

    @Override
    public Date getLastTime() {
        return lastTime;
    }

    @Override
    public void setLastTime(Date lastTime) {
        this.lastTime = lastTime;
    }
}
