/*
 * Base for parameter entities that belong to one business entity descriptor. It inherits dynamic
 * fields and auditing from DynamicBaseEntity. Subclasses must provide clone.
 */
package hu.pridatra.webdp.model.common;

import com.thoughtworks.xstream.annotations.XStreamConverter;

import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.configuration.transfer.AuditedEntityConverter;

import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

import org.hibernate.envers.Audited;

/**
 * Üzleti entitáshoz paraméter
 * 
 * 
 */
@MappedSuperclass
@Audited
public abstract class BusinessEntityParameter extends DynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Mandatory link to its descriptor. On XStream transfer the descriptor is converted with
     * AuditedEntityConverter instead of being written out in full.
     */
    @ManyToOne
    @JoinColumn(name = "fk_businessentity_id", nullable = false)
    @XStreamConverter(AuditedEntityConverter.class)
    private BusinessEntityDescriptor businessEntityDescriptor;

    public BusinessEntityDescriptor getBusinessEntityDescriptor() {
        return businessEntityDescriptor;
    }

    public void setBusinessEntityDescriptor(BusinessEntityDescriptor businessEntityDescriptor) {
        this.businessEntityDescriptor = businessEntityDescriptor;
    }

    /**
     * Final and always null, so no parameter subclass can declare a parameter class of its own.
     */
    public final Class<? extends BusinessEntityParameter> getParameterClass() {
        return null;
    }

    // Clone
    public abstract BusinessEntityParameter clone();

}
