/*
 * Gives almost every entity a Long id and a string column for the business entity descriptor id.
 * The id comes from the generator named "id_generator". Equality and hashing combine the id with
 * the transient temporary id from AuditedEntity. That lets unsaved instances that carry a
 * temporary id still be matched. Two instances with neither value are never equal unless they are
 * the same object.
 */
package hu.pridatra.webdp.model.common;

import com.google.common.base.Objects;

import hu.pridatra.webdp.model.annotation.EntityFieldType;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.envers.Audited;

/**
 * Az alapbeállításokkal rendelkező majdnem minden entitás ősosztálya.
 * 
 */
@MappedSuperclass
@Audited
public abstract class AbstractBaseEntity extends AuditedEntity<Long> {

    /**
     * Ids are produced by the ProfileAwareIdGenerator declared here, not by generateId, which
     * throws.
     */
    @Id
    @GeneratedValue(generator = "id_generator")
    @GenericGenerator(name = "id_generator", strategy = "hu.pridatra.webdp.model.common.ProfileAwareIdGenerator")
    @EntityFieldType(fieldType = "IdentityField", defaultLabel = "Id", editable = false)
    @Column(name = "id", nullable = false)
    protected Long id;

    @EntityFieldType(fieldType = "BusinessEntityField", defaultLabel = "Üzleti entitás azonosítója", editable = false)
    @Column(name = "business_entity_descriptor_id")
    protected String businessEntityDescriptorId;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        // Clears the temporary id whenever a non-null id is assigned, so a saved entity is
        // compared by its real id.
        beforeSetId(id);
        this.id = id;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [id=" + id + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Only instances of exactly the same runtime class can be equal, not a subclass and its
        // parent.
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        AbstractBaseEntity other = (AbstractBaseEntity)obj;
        // Example: two new entities with no id and no temporary id are unequal even if all their
        // other fields match.
        if ((this.getId() == null) && (other.getId() == null) && (this.getTemporaryId() == null)
            && (other.getTemporaryId() == null)) {
            return false;
        } else {
            return Objects.equal(this.getId(), other.getId())
                && Objects.equal(this.getTemporaryId(), other.getTemporaryId());
        }
    }

    @Override
    public int hashCode() {
        // Built from the same two values that equals compares, so equal entities get equal hashes.
        return Objects.hashCode(this.id, this.getTemporaryId());
    }

    @Override
    public String getBusinessEntityDescriptorId() {
        return businessEntityDescriptorId;
    }

    @Override
    public void setBusinessEntityDescriptorId(String businessEntityDescriptorId) {
        this.businessEntityDescriptorId = businessEntityDescriptorId;
    }

    @Override
    public Long generateId() {
        throw new UnsupportedOperationException("The generateId operation is not supported");
    }
}
