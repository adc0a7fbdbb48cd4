/*
 * Forms a menu tree: each item names a display text key, a target pageId or customSystemPage, an
 * icon key and an optional business entity descriptor id, and holds its children in subMenus,
 * which are MenuItemDTO objects in turn. Nothing here limits the depth of the tree or detects an
 * item that can be reached from itself.
 */
package hu.pridatra.webdp.mobile.api.model;

import java.util.List;

public class MenuItemDTO extends BaseDTO {

    private String displayNameUniv;
    private String pageId;
    private String iconKey;
    /**
     * A primitive, so it reads false rather than null when unset.
     */
    private boolean defaultMenuItem = false;
    private String businessEntityDescriptorId;
    private String customSystemPage;

    /**
     * Null until set; a leaf item may carry null or an empty list, so code that walks the tree
     * must handle both.
     */
    private List<MenuItemDTO> subMenus;

    /**
     * Overrides the inherited accessor pair so that it reads and writes this class's own
     * displayNameUniv field.
     */
    @Override
    public String getDisplayNameUniv() {
        return displayNameUniv;
    }

    @Override
    public void setDisplayNameUniv(String displayNameUniv) {
        this.displayNameUniv = displayNameUniv;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getIconKey() {
        return iconKey;
    }

    public void setIconKey(String iconKey) {
        this.iconKey = iconKey;
    }

    public boolean isDefaultMenuItem() {
        return defaultMenuItem;
    }

    public void setDefaultMenuItem(boolean defaultMenuItem) {
        this.defaultMenuItem = defaultMenuItem;
    }

    public List<MenuItemDTO> getSubMenus() {
        return subMenus;
    }

    public void setSubMenus(List<MenuItemDTO> subMenus) {
        this.subMenus = subMenus;
    }

    public String getBusinessEntityDescriptorId() {
        return businessEntityDescriptorId;
    }

    public void setBusinessEntityDescriptorId(String businessEntityDescriptorId) {
        this.businessEntityDescriptorId = businessEntityDescriptorId;
    }

    public String getCustomSystemPage() {
        return customSystemPage;
    }

    public void setCustomSystemPage(String customSystemPage) {
        this.customSystemPage = customSystemPage;
    }
}
