package hu.pridatra.webdp.api.univ;

import hu.pridatra.webdp.util.Assert;

import java.io.Serializable;

/**
 * Contains all data that is defined for one available language in the localisation.xml file.
 */
public class UniversalLanguageProperties implements Serializable {

	/**
	 * The language that is described with this instance.
	 */
	private final String language;

	/**
	 * Construct the language properties holder instance. The language argument cannot be null.
	 *
	 * @param language One of the supported language.
	 */
	public UniversalLanguageProperties(String language) {
		// A null language is rejected, so the derived univ key, column name and icon path always
		// hold a real code.
		Assert.notNull(language, "language must be not null!");

		this.language = language;
	}

	/**
	 * Returns the language for the current language entity.
	 *
	 * @return The language of the current language entity instance.
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * Returns the univ keys concatenated with the language id.
	 */
	public String getUniv() {
		// For "en" this gives "wdp/lang_en".
		return "wdp/lang_" + language;
	}

	/**
	 * Returns the database (DataType).database column name for current language.
	 *
	 * @return String The corresponding database column name for the current language.
	 */
	public String getDbColumnName() {
		// The language code itself serves as the column name.
		return language;
	}

	/**
	 * @return the relative URL of flag icon.
	 */
	public String getIconUrl() {
		// For "en" this gives "images/flags/en.png".
		return "images/flags/" + language + ".png";
	}
}
