/*
 * Base persisted configuration that belongs to exactly one screen component, with subclasses
 * stored in joined tables. Its business entity descriptor always comes from that component and
 * cannot be set directly. In breadcrumbs it points back to the component and shows its own display
 * name univ. generateId derives an id from the component id and reference name until an id has
 * been assigned.
 */
package hu.pridatra.webdp.model.component;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.breadcrumb.BreadcrumbElement;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityDescriptorAware;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.common.OverwritableEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

/**
 * Komponenshez tartozó konfiguráció ősosztály.
 */
@Entity
@Audited
@Table(name = "WDP_component_config")
@Inheritance(strategy = InheritanceType.JOINED)
@WebdpModule(value = "wdp", defaultLabel = "Komponens konfiguráció")
@StaticViewConfigurations(
        list = "staticList",
        edit = "staticEdit",
        view = "staticView",
        selector = "staticList"
)
public class ComponentConfigurationEntity<T extends ScreenComponentEntity<?>> extends ModuleSpecificEntity implements BreadcrumbElement, BusinessEntityDescriptorAware, OverwritableEntity {
    /**
     * Exposed to callers as T but mapped through targetEntity to ScreenComponentEntity; nullable =
     * false means every configuration must be tied to a component.
     */
    @ManyToOne(targetEntity = ScreenComponentEntity.class)
    @JoinColumn(name = "fk_component", nullable = false)
    private T component;

    /**
     * Defaults to false and is read-only on screens (not editable, not configurable).
     */
    @Column(name = "overwritten")
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Felülírt", editable = false, configurable = false)
    private Boolean overwritten = false;

    public ComponentConfigurationEntity() {
    }

    /**
     * Copy constructor that shares the source's component reference and copies its reference name,
     * display name univ and description. overwritten keeps its default of false, and no id is set
     * here.
     */
    public ComponentConfigurationEntity(ComponentConfigurationEntity<T> other) {
        super();
        component = other.component;

        setReferenceName(other.getReferenceName());
        setDisplayNameUniv(other.getDisplayNameUniv());
        setDescription(other.getDescription());
    }

    public T getComponent() {
        return component;
    }

    public void setComponent(T component) {
        this.component = component;
    }

    @Override
    public String generateId() {
        // Before an id exists, the result is the component id, "/" and the reference name:
        // component "c1" with reference "main" gives "c1/main". This requires a component to be
        // set; otherwise dereferencing it throws NullPointerException.
        if (this.id == null) {
            return this.component.getId() + "/" + this.getReferenceName();
        } else {
            return this.id;
        }
    }

    @Override
    public AuditedEntity<?> getPreviousElement() {
        return getComponent();
    }

    @Override
    public String getBreadcrumbElementUniv() {
        return this.getDisplayNameUniv();
    }

    @Override
    public Boolean getOverwritten() {
        return overwritten;
    }

    public void setOverwritten(Boolean overwritten) {
        this.overwritten = overwritten;
    }

    @Override
    public void setBusinessEntityDescriptor(BusinessEntityDescriptor businessEntityDescriptor) {
        // Always throws, because the descriptor is derived from the component.
        throw new UnsupportedOperationException();
    }

    /**
     * Component kapcsolt BED-jéből.
     */
    @Override
    public BusinessEntityDescriptor getBusinessEntityDescriptor() {
        // Returns null while no component is set.
        return getComponent() != null ? getComponent().getBusinessEntityDescriptor() : null;
    }
}
