package hu.pridatra.webdp.api.configuration.transfer;

/**
 * Konstans értékek a konfiguráció betöltésével kapcsolatban.
 *
 */
public final class ConfigLoadConstants {
	
	/**
	 * A konfiguráció betöltés konfigurációjának beállítása
	 */
	public static final String APPL_PROPERTY_CONFIGLOADCONFIG = "configLoadConfiguration";
	/** A manfiesztumban tárolt konfiguráció verzió attribútumneve */
	public static final String MANIFEST_CONFIGVERSION_ATTRIBUTE = "ConfigVersion";
}
