/*
 * Pairs each common label constant with a fixed universal string identifier; the constructor
 * stores it and getValue returns it unchanged.
 */
package hu.pridatra.webdp.api.univ;

/**
 * Repository for universal string identifiers of common labels.
 */
public enum LanguageConstansRepository {

	CANCEL("wdp/40"),
	SAVE("wdp/50"),
	ADD("wdp/60"),
	REFRESH("wdp/70"),
	DELETE("wdp/80"),
	PREVIEW("wdp/90"),
	EDIT("wdp/100"),
	/**
	 * Constant order does not follow the id numbers (NEW sits among lower ids), so ordinal()
	 * cannot be used in place of getValue.
	 */
	NEW("wdp/2140"),
	SELECT("wdp/190"),
	NORMAL_MODE("wdp/1530"),
	DESIGN_MODE("wdp/1540"),
	NEW_LIST_COMPONENT("wdp/1560"),
	NEW_EDIT_COMPONENT("wdp/1570"),
	ADMIN_HOME_SCREEN("wdp/270"),
	VALIDATE("wdp/1010"),
	YES("wdp/yes"),
	NO("wdp/no");

	private String value;

	LanguageConstansRepository(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}



}
