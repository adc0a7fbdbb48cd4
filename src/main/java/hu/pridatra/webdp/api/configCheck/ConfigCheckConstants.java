package hu.pridatra.webdp.api.configCheck;

/**
 * Constans related to Config Check Manager
 *
 */
public class ConfigCheckConstants {
	/** Method Name: Start configuration check */	
	public static final String BUSINESS_METHOD_START_CONFIG_CHECK = "START_CONFIG_CHECK";
}
