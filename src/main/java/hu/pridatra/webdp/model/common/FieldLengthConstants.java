/*
 * Shared column length limits. The private constructor blocks instantiation.
 */
package hu.pridatra.webdp.model.common;

/**
 * Osztály a hossz konstansoknak
 */
public class FieldLengthConstants {

	private FieldLengthConstants() {
	}

	public static final int MODULE_SPECIFIC_ID_LENGTH = 360;

	public static final int MODULE_SPECIFIC_REFERENCE_NAME_LENGTH = 255;

}
