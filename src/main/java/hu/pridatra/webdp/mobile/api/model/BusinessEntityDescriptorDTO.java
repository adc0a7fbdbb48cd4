/*
 * Describes one business entity definition: its owning module, its place in a hierarchy through
 * parentId and rootId, the pages named for system fields, selection and default display, a start
 * transition, offline settings and the list of item descriptors. The accessors are plain field
 * reads and writes, so the class enforces no link between, for example, parentId and rootId, or
 * between offlineHierarchyRoot and offlinePageId.
 */
package hu.pridatra.webdp.mobile.api.model;

import java.util.List;

public class BusinessEntityDescriptorDTO extends BaseDTO {

    private String moduleId;

    private String parentId;

    private String rootId;

    private String systemFieldsPage;

    private String selectorPage;

    private String defaultPage;

    /**
     * This is the only field with a default: a new descriptor reports active as true until
     * setActive changes it, and setActive(null) makes getActive return null.
     */
    private Boolean active = true;

    private String startTransition;

    /**
     * This field and the other two offline fields start null, unlike active, so an unset value can
     * be told apart from an explicit false.
     */
    private Boolean offlineHierarchyRoot;

    private String offlinePageId;

    private Boolean offlineSaving;

    /**
     * Null until setItems is called. Each element's businessEntityDescriptorId is a plain string,
     * so nothing here checks that it matches this descriptor.
     */
    private List<BusinessEntityDescriptorItemDTO> items;

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public List<BusinessEntityDescriptorItemDTO> getItems() {
        return items;
    }

    public void setItems(List<BusinessEntityDescriptorItemDTO> items) {
        this.items = items;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getSystemFieldsPage() {
        return systemFieldsPage;
    }

    public void setSystemFieldsPage(String systemFieldsPage) {
        this.systemFieldsPage = systemFieldsPage;
    }

    public String getSelectorPage() {
        return selectorPage;
    }

    public void setSelectorPage(String selectorPage) {
        this.selectorPage = selectorPage;
    }

    public String getDefaultPage() {
        return defaultPage;
    }

    public void setDefaultPage(String defaultPage) {
        this.defaultPage = defaultPage;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public String getRootId() {
        return rootId;
    }

    public void setRootId(String rootId) {
        this.rootId = rootId;
    }

    public String getStartTransition() {
        return startTransition;
    }

    public void setStartTransition(String startTransition) {
        this.startTransition = startTransition;
    }

    public String getOfflinePageId() {
        return offlinePageId;
    }

    public void setOfflinePageId(String offlinePageId) {
        this.offlinePageId = offlinePageId;
    }

    public Boolean getOfflineHierarchyRoot() {
        return offlineHierarchyRoot;
    }

    public void setOfflineHierarchyRoot(Boolean offlineHierarchyRoot) {
        this.offlineHierarchyRoot = offlineHierarchyRoot;
    }

    public Boolean getOfflineSaving() {
        return offlineSaving;
    }

    public void setOfflineSaving(Boolean offlineSaving) {
        this.offlineSaving = offlineSaving;
    }
}
