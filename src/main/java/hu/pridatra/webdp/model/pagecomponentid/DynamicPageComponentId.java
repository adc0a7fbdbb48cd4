/*
 * Identifies a page component that is built at run time from a screen component entity class. On
 * top of the counter kept by PageComponentId, it holds a local page component id, an
 * implementation id, an optional entity descriptor id and an optional event destination type.
 * Identity for equals and hashCode is the counter, component class, page component id,
 * implementation id and descriptor id. The destination type is carried and copied but never
 * compared or hashed. copy rebuilds an equal instance, and equalsIgnoreImplementation offers a
 * looser match that leaves out the implementation id.
 */
package hu.pridatra.webdp.model.pagecomponentid;

import hu.pridatra.webdp.model.component.ScreenComponentEntity;
import hu.pridatra.webdp.model.page.eventbinding.PageMethodEventDestinationType;

public class DynamicPageComponentId extends PageComponentId {
    private String pageComponentId;
    private Class<? extends ScreenComponentEntity> componentClass;
    private String implementationId;
    private String entityDescriptorId;
    private PageMethodEventDestinationType destinationType;

    /**
     * Leaves every field null, including the inherited counter, until the setters fill them.
     */
    public DynamicPageComponentId() {
    }

    public DynamicPageComponentId(Integer componentCounter, String pageComponentId, Class<? extends ScreenComponentEntity> componentClass, String implementationId) {
        super(componentCounter);
        this.pageComponentId = pageComponentId;
        this.componentClass = componentClass;
        this.implementationId = implementationId;
    }

    /**
     * Sets the entity descriptor id but leaves destinationType null, because no constructor sets
     * both.
     */
    public DynamicPageComponentId(Integer componentCounter, String pageComponentId, Class<? extends ScreenComponentEntity> componentClass, String implementationId, String descriptorId) {
        super(componentCounter);
        this.pageComponentId = pageComponentId;
        this.componentClass = componentClass;
        this.implementationId = implementationId;
        this.entityDescriptorId = descriptorId;
    }

    /**
     * Delegates to the four-argument constructor, so entityDescriptorId stays null on this path.
     */
    public DynamicPageComponentId(Integer componentCounter, String pageComponentId, Class<? extends ScreenComponentEntity> componentClass, String implementationId, PageMethodEventDestinationType destinationType) {
        this(componentCounter, pageComponentId, componentClass, implementationId);
        this.destinationType = destinationType;
    }

    public String getPageComponentId() {
        return pageComponentId;
    }

    public Class<? extends ScreenComponentEntity> getComponentClass() {
        return componentClass;
    }

    public void setComponentClass(final Class<? extends ScreenComponentEntity> componentClass) {
        this.componentClass = componentClass;
    }

    public PageMethodEventDestinationType getDestinationType() {
        return destinationType;
    }

    public String getImplementationId() {
        return implementationId;
    }

    public void setImplementationId(final String implementationId) {
        this.implementationId = implementationId;
    }

    public String getEntityDescriptorId() {
        return entityDescriptorId;
    }

    public void setEntityDescriptorId(String entityDescriptorId) {
        this.entityDescriptorId = entityDescriptorId;
    }

    public void setPageComponentId(String pageComponentId) {
        this.pageComponentId = pageComponentId;
    }

    /**
     * Joins the descriptor id and the local id with a slash. For example, descriptor "orders" and
     * id "grid1" give "orders/grid1". A null part is rendered as the text null by string
     * concatenation, as in "null/grid1".
     */
    public String getLongPageComponentId() {
        return getEntityDescriptorId() + "/" + pageComponentId;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // The superclass check repeats the class test and then compares componentCounter, so ids
        // that differ only in counter are unequal.
        if (!super.equals(o)) {
            return false;
        }

        // destinationType is not compared here or hashed below, so two ids that differ only in
        // destination type are equal.
        final DynamicPageComponentId that = (DynamicPageComponentId) o;

        if (componentClass != null ? !componentClass.equals(that.componentClass) : that.componentClass != null) {
            return false;
        }
        if (pageComponentId != null ? !pageComponentId.equals(that.pageComponentId) : that.pageComponentId != null) {
            return false;
        }
        if (implementationId != null ? !implementationId.equals(that.implementationId) : that.implementationId != null) {
            return false;
        }
        if (entityDescriptorId != null ? !entityDescriptorId.equals(that.entityDescriptorId) : that.entityDescriptorId != null) {
            return false;
        }

        return true;
    }

    /**
     * Runs the same checks as equals except implementationId, so the same component under two
     * implementations matches here. hashCode still mixes in implementationId, so ids that match
     * here can hash differently and cannot be found through hash-based lookup by this rule.
     */
    public boolean equalsIgnoreImplementation(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        final DynamicPageComponentId that = (DynamicPageComponentId) o;

        if (componentClass != null ? !componentClass.equals(that.componentClass) : that.componentClass != null) {
            return false;
        }
        if (pageComponentId != null ? !pageComponentId.equals(that.pageComponentId) : that.pageComponentId != null) {
            return false;
        }
        if (entityDescriptorId != null ? !entityDescriptorId.equals(that.entityDescriptorId) : that.entityDescriptorId != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes exactly the fields that equals compares, each step multiplying by 31, so equal ids
        // always get equal hashes; a null field contributes 0.
        int result = super.hashCode();
        result = 31 * result + (pageComponentId != null ? pageComponentId.hashCode() : 0);
        result = 31 * result + (componentClass != null ? componentClass.hashCode() : 0);
        result = 31 * result + (implementationId != null ? implementationId.hashCode() : 0);
        result = 31 * result + (entityDescriptorId != null ? entityDescriptorId.hashCode() : 0);
        return result;
    }

    @Override
    public DynamicPageComponentId copy() {
        // This constructor takes no descriptor id, hence the setter call after it. Without that
        // call, a copy of an id with a descriptor would not equal its original.
        DynamicPageComponentId componentId = new DynamicPageComponentId(
                getComponentCounter(),
                pageComponentId,
                componentClass,
                implementationId,
                destinationType);
        componentId.setEntityDescriptorId(entityDescriptorId);
        return componentId;
    }

    @Override
    public String toString() {
        // The descriptor id is printed under the label businessEntityDescriptorId.
        return "DynamicPageComponentId [pageComponentId=" + pageComponentId +
               ", componentClass=" + componentClass +
               ", implementationId=" + implementationId +
               ", businessEntityDescriptorId=" + entityDescriptorId +
               ", destinationType=" + destinationType +
               ", componentCounter=" + getComponentCounter() +
               "]";
    }
}
