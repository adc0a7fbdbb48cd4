package hu.pridatra.webdp.api.icon;

/** Az ikonokhoz kapcsolódó konstansok
 *
 */
public class IconConstant {
	
	/** Elem hozzáadása */
	public static final String ICON_ADD_PAGE = "iconAddPage"; 
	
	/**
	 * List page icon key; callers match on the string value, so changing the value changes the key
	 * they look up.
	 */
	public static final String ICON_LIST_PAGE = "iconListPage";
	
	/**
	 * List method icon key.
	 */
	public static final String ICON_LIST_METHOD = "iconListMethod";
	
	/** Hozzáadás ikon */
	public static final String ICON_ADD_METHOD = "iconAddMethod";
	
	/** Megjelenítés ikon */
	public static final String ICON_DISPLAY_METHOD = "iconDisplayMethod";
	
	/** Zip fájl mentése ikon*/
	public static final String ICON_SAVE_ZIP_METHOD = "iconSaveZipMethod";

	/** lista komponens */
	public static final String ICON_LIST_COMPONENT = "iconListComponent";
	
	/** szerkesztő komponens */
	public static final String ICON_EDIT_COMPONENT = "iconEditComponent";

}
