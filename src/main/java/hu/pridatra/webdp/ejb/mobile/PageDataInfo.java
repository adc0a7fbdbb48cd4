/*
 * Carries everything one page component needs while the mobile API serves it, so the data can be
 * passed around as a single value instead of eight separate arguments. It is filled once through
 * the constructor and afterwards only read; it has no behaviour of its own. Every field is final,
 * but the two maps are held as the caller passed them.
 */
package hu.pridatra.webdp.ejb.mobile;

import hu.pridatra.webdp.mobile.api.model.page.FieldDTO;
import hu.pridatra.webdp.mobile.api.model.page.PageDTO;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.component.EditComponentConfigurationItemEntity;
import hu.pridatra.webdp.model.component.PageEntity;
import hu.pridatra.webdp.model.visualelement.VisualPageComponent;
import hu.pridatra.webdp.util.Pair;

import java.util.Map;

/**
 * One component of a page as the mobile API serves it: the page and its mobile form, the
 * component with its entity descriptor, the relation item it lists (if any), the page's fields by
 * name and the edit component configuration items by (component id, reference name).
 */
public class PageDataInfo {

    private final PageEntity pageEntity;
    private final PageDTO pageDTO;
    private final String componentId;
    private final VisualPageComponent visualPageComponent;
    private final BusinessEntityDescriptor componentBusinessEntityDescriptor;
    /**
     * Left null when the component lists no relation; readers must check before use.
     */
    private final BusinessEntityDescriptorItem relationItem;
    private final Map<String, FieldDTO> fieldsFromPage;
    private final Map<Pair<String, String>, EditComponentConfigurationItemEntity> configItems;

    public PageDataInfo(PageEntity pageEntity, PageDTO pageDTO, String componentId,
            VisualPageComponent visualPageComponent, BusinessEntityDescriptor componentBusinessEntityDescriptor,
            BusinessEntityDescriptorItem relationItem, Map<String, FieldDTO> fieldsFromPage,
            Map<Pair<String, String>, EditComponentConfigurationItemEntity> configItems) {
        this.pageEntity = pageEntity;
        this.pageDTO = pageDTO;
        this.componentId = componentId;
        this.visualPageComponent = visualPageComponent;
        this.componentBusinessEntityDescriptor = componentBusinessEntityDescriptor;
        this.relationItem = relationItem;
        // Both maps are stored by reference, not copied, so later changes the caller makes to them
        // show through the getters.
        this.fieldsFromPage = fieldsFromPage;
        this.configItems = configItems;
    }

    public PageEntity getPageEntity() {
        return pageEntity;
    }

    public PageDTO getPageDTO() {
        return pageDTO;
    }

    public String getComponentId() {
        return componentId;
    }

    public VisualPageComponent getVisualPageComponent() {
        return visualPageComponent;
    }

    public BusinessEntityDescriptor getComponentBusinessEntityDescriptor() {
        return componentBusinessEntityDescriptor;
    }

    public BusinessEntityDescriptorItem getRelationItem() {
        return relationItem;
    }

    /**
     * Returns the stored map itself, so a caller that modifies it changes what every other holder
     * of this object sees.
     */
    public Map<String, FieldDTO> getFieldsFromPage() {
        return fieldsFromPage;
    }

    /**
     * Same as for the fields map: the live map is returned, and its Pair keys must match exactly
     * for a lookup to hit.
     */
    public Map<Pair<String, String>, EditComponentConfigurationItemEntity> getConfigItems() {
        return configItems;
    }
}
