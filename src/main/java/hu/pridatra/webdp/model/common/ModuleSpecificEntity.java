/*
 * Mapped superclass for configuration items, with a string id, a mandatory reference name and
 * display name, a description, and a version timestamp. When an entity is saved without an id,
 * ModuleBaseIdGenerator takes the id from the subclass's generateId. equals and hashCode also call
 * generateId instead of reading the id field, so identity follows the entity's content. The
 * descriptor id is derived from the class's WebdpModule annotation and simple name, and it cannot
 * be set.
 */
package hu.pridatra.webdp.model.common;

import com.google.common.base.Objects;

import hu.pridatra.webdp.model.ConfigurationIdentifiable;
import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Version;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.envers.Audited;
import org.slf4j.LoggerFactory;

@MappedSuperclass
@Audited
public abstract class ModuleSpecificEntity extends AuditedEntity<String> implements ConfigurationIdentifiable, Serializable {

    /**
     * Through ModuleBaseIdGenerator, a preset id is kept and a missing one becomes generateId().
     */
    @Id
    @GeneratedValue(generator = "spec_id_generator")
    @Column(length = FieldLengthConstants.MODULE_SPECIFIC_ID_LENGTH)
    @GenericGenerator(name = "spec_id_generator", strategy = "hu.pridatra.webdp.model.common.ModuleBaseIdGenerator")
    @EntityFieldType(fieldType = "StringIdentityField", defaultLabel = "Id")
    protected String id;

    /**
     * The reference name. It is used for identifying the configuration items.
     */
    @Column(name = "reference_name", length = FieldLengthConstants.MODULE_SPECIFIC_REFERENCE_NAME_LENGTH, nullable = false)
    @EntityFieldType(fieldType = "KeyField", defaultLabel = "Referencia név", mandatory = true, configurable = false)
    private String referenceName;

    /**
     * The textual name of the entity.
     */
    @Column(name = "display_name_univ", nullable = false)
    @EntityFieldType(fieldType = "UnivField", defaultLabel = "Megjelenítési név", mandatory = true, configurable = false)
    private String displayNameUniv;

    /**
     * The description of the entity.
     */
    @Column(name = "description", length = 800)
    @EntityFieldType(fieldType = "ExpandingTextAreaField", defaultLabel = "Leírás")
    private String description;

    @EntityFieldType(fieldType = "DateField", defaultLabel = "Utolsó módosítás időpontja", editable = false)
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_time")
    @Version
    protected Date lastTime;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        // beforeSetId runs while the field still holds the old id.
        beforeSetId(id);
        this.id = id;
    }

    @Override
    public String getReferenceName() {
        return referenceName;
    }

    @Override
    public void setReferenceName(String referenceName) {
        this.referenceName = referenceName;
    }

    @Override
    public String getDisplayNameUniv() {
        return displayNameUniv;
    }

    @Override
    public void setDisplayNameUniv(String displayNameUniv) {
        this.displayNameUniv = displayNameUniv;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public int hashCode() {
        try {
            // Hashes the generated id, not the stored field, together with the temporary id; if
            // generateId throws, only the temporary id is hashed.
            return Objects.hashCode(generateId(), getTemporaryId());
        } catch (Exception e) {
            return Objects.hashCode(getTemporaryId());
        }
    }

    @Override
    public Date getLastTime() {
        return lastTime;
    }

    @Override
    public void setLastTime(Date lastTime) {
        this.lastTime = lastTime;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        } else {
            ModuleSpecificEntity other = (ModuleSpecificEntity) obj;

            try {
                // The stored id field is not compared; both the generated ids and the temporary
                // ids must match.
                return Objects.equal(generateId(), other.generateId()) && Objects.equal(getTemporaryId(), other.getTemporaryId());
            } catch (Exception e) {
                // A failing generateId makes distinct instances unequal, while the same instance
                // still returns true above.
                LoggerFactory.getLogger(getClass()).warn("Id generation failed.");
                return false;
            }
        }
    }

    @Override
    public String getBusinessEntityDescriptorId() {
        // The concrete class needs WebdpModule, otherwise getAnnotation returns null and this
        // throws NullPointerException; for example, value "crm" on class Customer gives
        // "crm/Customer".
        return getClass().getAnnotation(WebdpModule.class).value() + "/" + getClass().getSimpleName();
    }

    @Override
    public void setBusinessEntityDescriptorId(String businessEntityDescriptorId) {
        // The descriptor id is always derived, so setting it is rejected.
        throw new UnsupportedOperationException();
    }
}
