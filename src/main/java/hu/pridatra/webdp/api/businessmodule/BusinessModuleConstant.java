/*
 * Holds the string names of the business module manager's actions and of its list, edit and editor
 * pages, so callers refer to them by constant.
 */
package hu.pridatra.webdp.api.businessmodule;

/**
 * Ez az osztály tartalmazza a business modul manager JSF-ben definiált action-eit.
 */
public class BusinessModuleConstant {

    /**
     * Action names; getAllBusinessModules is spelled the same as the method in
     * BusinessModuleManagerRemote.
     */
    public static final String METHOD_BUSINESS_MODULE_LIST = "businessModuleList";
    public static final String METHOD_BUSINESS_MODULE_EDIT = "businessModuleEdit";
    public static final String METHOD_BUSINESS_MODULE_EDITOR = "businessModuleEditor";
    public static final String METHOD_BUSINESS_MODULE_SAVE = "businessModuleSave";
    public static final String METHOD_BUSINESS_MODULE_SYNCHRONIZE = "businessSynchronizeModels";
    public static final String METHOD_GET_ALL_BUSINESS_MODULES = "getAllBusinessModules";

    /**
     * Page names, kept separate from the action names above.
     */
    public static final String PAGE_LIST = "BusinessModuleListPage";
    public static final String PAGE_EDIT = "BusinessModuleEditPage";
    public static final String PAGE_EDITOR = "BusinessModuleEditorPage";
}
