package hu.pridatra.webdp.api.menu;

/**
 * This class contains the name of the pages used by the MenuItem feature
 */
public class MenuItemConstant {

	/**
	 * Compile-time constants are inlined into callers, so classes using them must be recompiled
	 * after a change.
	 */
	public static final String menuItemEditPageName = "MenuItem edit page";
	public static final String menuItemListPageName = "MenuItem list page";

}
