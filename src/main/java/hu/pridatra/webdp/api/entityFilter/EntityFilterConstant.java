/*
 * Holds string keys for the entity filter edit and list components and for the system property
 * list, edit, display and save methods and components. CACHEABLE_USERFILTER_SETTINGS_METHODNAME
 * matches the name of the @Cacheable getUserFilterSetting method in EntityFilterDataManagerRemote.
 */
package hu.pridatra.webdp.api.entityFilter;

public final class EntityFilterConstant {
    public static final String CACHEABLE_USERFILTER_SETTINGS_METHODNAME = "getUserFilterSetting";
    public static final String ENTITY_FILTER_EDIT_COMPONENT = "entityFilterEditPage";
    public static final String ENTITY_FILTER_LIST_COMPONENT = "entityFilterFilterPage";
    public static final String SYSPROP_LIST_METHOD = "systemPropertyListMethod";
    public static final String SYSPROP_EDIT_METHOD = "systemPropertyEditMethod";
    public static final String SYSPROP_DISPLAY_METHOD = "systemPropertyDisplayMethod";
    public static final String SYSPROP_SAVE_METHOD = "systemPropertySaveMethod";
    public static final String SYSPROP_LIST_COMPONENT = "systemPropertyListComponent";
    public static final String SYSPROP_EDIT_COMPONENT = "systemPropertyEditComponent";




}
