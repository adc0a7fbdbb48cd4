package hu.pridatra.webdp.ejb.usernamefield;

/**
 * Interface for generating user display. 
 */
public interface UsernameFieldValueGenerator {
	
	/**
	 * Generates UsernameFieldValue by loginName.
	 * @param loginName the loginName
	 * @param langCode the language code
	 * @return the generated value
	 */
	String generateUsernameFieldValue(String loginName, String langCode);
	
	/**
	 * Get loginName from generated value.
	 * @param generatedValue the generated value for field
	 * @return the loginName
	 */
	String getLoginNameFromGeneratedValue(String generatedValue);
}
