package hu.pridatra.webdp.api.pagetemplatemanagement;

/**
 * This class contains constants for PageEntity.
 * <p>
 */
public class PageEntityConstant {
    /**
     * Page template create.
     */
    public static final String METHOD_PAGE_TEMPLATE_CREATE = "pageTemplateCreate";

    /**
     * Page template edit.
     */
    public static final String METHOD_PAGE_TEMPLATE_EDIT = "pageTemplateEdit";

    /**
     * Page entity editor.
     */
    public static final String METHOD_PAGE_ENTITY_EDITOR = "pageEntityEditor";

    /**
     * Page entity editor.
     */
    public static final String METHOD_PAGE_ENTITY_DND_EDITOR = "pageEntityDnDEditor";

    /**
     * Save page entity.
     */
    public static final String METHOD_PAGE_ENTITY_SAVE = "savePageEntity";

    /**
     * Page template page.
     */
    public static final String PAGE_TEMPLATE_EDIT = "PageTemplate-page";

    /**
     * Page entity editor page.
     */
    public static final String PAGE_ENTITY_EDITOR = "PageEntity-Editor-page";

    /**
     * Page entity editor page.
     */
    public static final String PAGE_ENTITY_DND_EDITOR = "PageEntityDnD-Editor-page";

}
