/*
 * String keys naming the page, component and method identifiers for listing, editing, displaying
 * and saving system properties.
 */
package hu.pridatra.webdp.api.systemproperty;

public class SystemPropertyConstant {

    /**
     * Pages and components come in list and edit pairs; the methods add display and save.
     */
    public static final String SYSPROP_EDIT_PAGE = "systemPropertyEditPage";
    public static final String SYSPROP_LIST_PAGE = "systemPropertyListPage";
    public static final String SYSPROP_LIST_METHOD = "systemPropertyListMethod";
    public static final String SYSPROP_EDIT_METHOD = "systemPropertyEditMethod";
    public static final String SYSPROP_DISPLAY_METHOD = "systemPropertyDisplayMethod";
    public static final String SYSPROP_SAVE_METHOD = "systemPropertySaveMethod";
    public static final String SYSPROP_LIST_COMPONENT = "systemPropertyListComponent";
    public static final String SYSPROP_EDIT_COMPONENT = "systemPropertyEditComponent";


}
