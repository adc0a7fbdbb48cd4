/*
 * Abstract audited base for business configurations that belong to a business entity descriptor,
 * with each subclass stored in its own table. Every instance links to a required descriptor. When
 * no id is set, it builds one from that descriptor. In breadcrumbs it names the descriptor as its
 * previous step.
 */
package hu.pridatra.webdp.model.statemachine;

import com.thoughtworks.xstream.annotations.XStreamConverter;

import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.breadcrumb.BreadcrumbElement;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityDescriptorAware;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.configuration.transfer.AuditedEntityConverter;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.envers.Audited;

@Audited
@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
@WebdpModule(value = "wdp", defaultLabel = "Üzleti konfiguráció")
public abstract class BusinessConfigurationEntity extends ModuleSpecificEntity
        implements BreadcrumbElement, BusinessEntityDescriptorAware{
    /**
     * This link is required (non-null join column), and XStream writes it through
     * AuditedEntityConverter.
     */
    @ManyToOne
    @JoinColumn(name = "fk_businessentity_id", nullable = false)
    @XStreamConverter(AuditedEntityConverter.class)
    private BusinessEntityDescriptor businessEntityDescriptor;

    @Override
    public String generateId() {
        // An id that is already set is returned unchanged, so a generated id stays fixed once
        // assigned.
        if (getId() != null) {
            return getId();
        }
        // Joins the descriptor id, the subclass part and the reference name with slashes. For
        // example, "d1", "t" and "x" give "d1/t/x". A null descriptor here throws
        // NullPointerException.
        return businessEntityDescriptor.getId()+"/"+getUniqueIdPart()+"/"+getReferenceName();
    }

    /**
     * Supplies the middle segment of the generated id, defined by each subclass.
     */
    protected abstract String getUniqueIdPart();

    @Override
    public BusinessEntityDescriptor getBusinessEntityDescriptor() {
        return businessEntityDescriptor;
    }

    @Override
    public void setBusinessEntityDescriptor(BusinessEntityDescriptor businessEntityDescriptor) {
        this.businessEntityDescriptor = businessEntityDescriptor;
    }

    @Override
    public AuditedEntity<?> getPreviousElement() {
        return getBusinessEntityDescriptor();
    }

    @Override
    public String getBreadcrumbElementUniv() {
        return getDisplayNameUniv();
    }
}
