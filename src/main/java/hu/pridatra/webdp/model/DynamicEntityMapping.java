/*
 * Audited JPA entity that links a business entity descriptor to another module and entity. The
 * target module and entity are stored as string identifiers, alongside the relation's kind and
 * cardinality and a filter that selects the mapped records. The descriptor does three jobs: its
 * business module prefixes the generated id, it is the breadcrumb parent, and it provides the
 * navigation path back to the owning entity.
 */
package hu.pridatra.webdp.model;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.breadcrumb.BreadcrumbElement;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

@WebdpModule(value = "wdp", defaultLabel = "Dinamikus entitás összerendelés")
@Entity
@Audited
@Table(name = "WDP_DYNAMIC_ENTITY_MAPPING")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class DynamicEntityMapping
        extends ModuleSpecificEntity
        implements BreadcrumbElement
{
    /**
     * Mandatory owning descriptor. Both generateId and getPreviousElement depend on it, so a
     * mapping without one gets no module prefix in its id and no breadcrumb parent.
     */
    @ManyToOne
    @JoinColumn(name = "fk_entity_id")
    @EntityFieldType(fieldType = "RelationField", mandatory = true)
    private BusinessEntityDescriptor businessEntityDescriptor;

    /**
     * Kept as a plain string of up to 360 characters rather than a relation, so nothing checks at
     * the database level that the referenced module exists.
     */
    @Column(name = "mapped_module_id", length = 360)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Összerendelt modul", mandatory = true)
    private String mappedModule;

    @Column(name = "mapped_entity_id", length = 360)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Összerendelt entitás", mandatory = true)
    private String mappedEntity;

    /**
     * Starts as REFERENCE and is marked editable = false, so generic forms leave it at that
     * default. It is stored by constant name, so renaming an enum constant orphans existing rows.
     */
    @Column(name = "relation_kind")
    @Enumerated(EnumType.STRING)
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Asszociáció típusa", mandatory = true, editable = false)
    private RelationFieldDescriptor.BusinessEntityRelationKind relationKind = RelationFieldDescriptor.BusinessEntityRelationKind.REFERENCE;

    /**
     * Has no default, unlike relationKind, so it stays null until set even though the field
     * annotation declares it mandatory.
     */
    @Column(name = "relation_type")
    @Enumerated(EnumType.STRING)
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Számosság jellege", mandatory = true)
    private RelationFieldDescriptor.BusinessEntityRelationType relationType;

    /**
     * Filter that restricts which records of the mapped entity take part in the mapping.
     */
    @ManyToOne
    @JoinColumn(name = "fk_mapping_filter")
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Összerendelés szűrője", mandatory = true)
    private EntityFilterEntity mappingFilter;

    /**
     * Returns the id if one is already assigned, so a persisted mapping keeps its id even if its
     * descriptor or reference name changes later.
     */
    @Override
    public String generateId() {
        if(getId() != null) {
            return getId();
        }
        else if(businessEntityDescriptor != null && businessEntityDescriptor.getBusinessModuleEntity() != null) {
            // Example: a descriptor whose business module has id "sales", with reference name
            // "orderLink", gives "sales/orderLink".
            return businessEntityDescriptor.getBusinessModuleEntity().getId() + "/" + getReferenceName();
        }
        // Used when the descriptor or its business module is missing; the id is then the bare
        // reference name, with no module prefix.
        return getReferenceName();
    }


    public String getMappedModule() {
        return mappedModule;
    }

    public void setMappedModule(String mappedModule) {
        this.mappedModule = mappedModule;
    }

    public void setRelationKind(RelationFieldDescriptor.BusinessEntityRelationKind relationKind) {
        this.relationKind = relationKind;
    }

    public RelationFieldDescriptor.BusinessEntityRelationKind getRelationKind() {
        return relationKind;
    }

    public RelationFieldDescriptor.BusinessEntityRelationType getRelationType() {
        return relationType;
    }

    public void setRelationType(RelationFieldDescriptor.BusinessEntityRelationType relationType) {
        this.relationType = relationType;
    }

    public String getMappedEntity() {
        return mappedEntity;
    }

    public void setMappedEntity(String mappedEntity) {
        this.mappedEntity = mappedEntity;
    }

    public EntityFilterEntity getMappingFilter() {
        return mappingFilter;
    }

    public void setMappingFilter(EntityFilterEntity mappingFilter) {
        this.mappingFilter = mappingFilter;
    }

    public BusinessEntityDescriptor getBusinessEntityDescriptor() {
        return businessEntityDescriptor;
    }

    public void setBusinessEntityDescriptor(BusinessEntityDescriptor businessEntity) {
        this.businessEntityDescriptor = businessEntity;
    }

    /**
     * The breadcrumb steps back to the owning descriptor, which may be null if none has been set.
     */
    @Override
    public AuditedEntity<?> getPreviousElement() {
        return getBusinessEntityDescriptor();
    }

    @Override
    public String getBreadcrumbElementUniv() {
        return getDisplayNameUniv();
    }
}
