/*
 * Holds the string constants that name screen component operations and their pages. The METHOD_
 * and METHDO_ values name the create, drag-and-drop, edit, save, delete, admin and configuration
 * edit and save actions, and the PAGE_ values name the pages.
 */
package hu.pridatra.webdp.api.screencomponentmanagement;

public class ScreenComponentConstant {

    /**
     * Each value is a compile-time constant, so classes that reference it copy the string in;
     * changing a value needs those classes recompiled.
     */
    public static final String METHOD_SCREEN_COMPONENT_CREATE = "screenComponentCreate";
    public static final String METHOD_SCREEN_COMPONENT_DRAGANDDROP = "screenComponentDragAndDrop";
    public static final String METHOD_SCREEN_COMPONENT_EDIT = "screenComponentEdit";
    public static final String METHOD_SCREEN_COMPONENT_SAVE = "screenComponentSave";
    public static final String METHOD_SCREEN_COMPONENT_DELETE = "screenComponentDelete";
    public static final String METHOD_SCREEN_COMPONENT_ADMIN = "screenComponentAdmin";
    public static final String METHOD_EDIT_COMP_CONFIG_EDIT = "editComponentConfigurationEdit";
    public static final String METHDO_EDIT_COMP_CONFIG_SAVE = "editComponentConfigurationSave";
    public static final String METHDO_EDIT_COMP_CONFIG_ITEM_EDIT = "editComponentConfigurationItemEdit";
    public static final String METHDO_EDIT_COMP_CONFIG_ITEM_SAVE = "editComponentConfigurationItemSave";

    public static final String PAGE_EDIT = "ScreenComponentEditPage";
    public static final String PAGE_CREATE = "ScreenComponentCreatePage";
    public static final String PAGE_ADMIN = "ScreenComponentAdminPage";
    public static final String PAGE_DRAGANDDROP = "ScreenComponentDragAndDroPage";
    public static final String PAGE_SCREEN_COMP_CONFIG = "ScreenComponentConfigurationPage";

}
