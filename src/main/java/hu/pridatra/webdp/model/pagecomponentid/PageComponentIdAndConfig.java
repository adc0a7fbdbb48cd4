/*
 * Pairs a page component id with its configuration id and related settings: a relation field
 * descriptor item id, a dynamic entity mapping id, a business entity descriptor id, entity icon
 * visibility, and the list of button ids placed on the component. The constructors chain from the
 * longest down to the single-id one, each adding one field. Subclasses add settings for each
 * component type.
 */
package hu.pridatra.webdp.model.pagecomponentid;

import com.google.common.collect.Lists;

import java.util.List;

public class PageComponentIdAndConfig {
    private PageComponentId pageComponentId;
    private String configId;
    private String relationFieldDescriptorItemId;
    private String dynamicEntityMappingId;
    private String businessEntityDescriptorId;
    /**
     * Has no default, so getEntityIconVisible can return null.
     */
    private Boolean entityIconVisible;
    /**
     * Starts as an empty mutable list, so getPageButtons is non-null unless a constructor or
     * setter passes null.
     */
    private List<PageComponentId> pageButtons = Lists.newArrayList();

    public PageComponentIdAndConfig(PageComponentId pageComponentId, String configId, List<PageComponentId> pageButtons, String relationFieldDescriptorItemId) {
        this(pageComponentId, configId, pageButtons);
        this.relationFieldDescriptorItemId = relationFieldDescriptorItemId;
    }

    /**
     * Replaces the default empty list with the caller's reference; a null argument is kept as
     * null.
     */
    public PageComponentIdAndConfig(PageComponentId pageComponentId, String configId, List<PageComponentId> pageButtons) {
        this(pageComponentId, configId);
        this.pageButtons = pageButtons;
    }

    public PageComponentIdAndConfig(PageComponentId pageComponentId, String configId) {
        this(pageComponentId);
        this.configId = configId;
    }

    public PageComponentIdAndConfig(PageComponentId pageComponentId) {
        this.pageComponentId = pageComponentId;
    }

    /**
     * Leaves every field null except pageButtons, which keeps its empty list.
     */
    public PageComponentIdAndConfig() {
    }

    public PageComponentId getPageComponentId() {
        return pageComponentId;
    }

    public void setPageComponentId(PageComponentId pageComponentId) {
        this.pageComponentId = pageComponentId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public String getConfigId() {
        return configId;
    }

    /**
     * Returns the live list, so adding to it changes this configuration.
     */
    public List<PageComponentId> getPageButtons() {
        return pageButtons;
    }

    public void setPageButtons(List<PageComponentId> pageButtons) {
        this.pageButtons = pageButtons;
    }

    public String getRelationFieldDescriptorItemId() {
        return relationFieldDescriptorItemId;
    }

    public void setRelationFieldDescriptorItemId(String relationFieldDescriptorItemId) {
        this.relationFieldDescriptorItemId = relationFieldDescriptorItemId;
    }

    public String getBusinessEntityDescriptorId() {
        return businessEntityDescriptorId;
    }

    public void setBusinessEntityDescriptorId(String businessEntityDescriptorId) {
        this.businessEntityDescriptorId = businessEntityDescriptorId;
    }

    public String getDynamicEntityMappingId() {
        return dynamicEntityMappingId;
    }

    public void setDynamicEntityMappingId(final String dynamicEntityMappingId) {
        this.dynamicEntityMappingId = dynamicEntityMappingId;
    }

    public Boolean getEntityIconVisible() {
        return entityIconVisible;
    }

    public void setEntityIconVisible(Boolean entityIconVisible) {
        this.entityIconVisible = entityIconVisible;
    }
}
