package hu.pridatra.webdp.ejb.usernamefield;

import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.StringUtils;

import javax.ejb.EJB;

/**
 * Basic implementation of UsernameFieldValueGenerator.
 */
public class BasicUsernameFieldValueGenerator implements UsernameFieldValueGenerator {
	@EJB
	protected UserManager userManager;
	
	@EJB
	protected UniversalLanguageManager univManager;
	
	@Override
	public String generateUsernameFieldValue(String loginName, String langCode) {
		// Null or empty login names come back unchanged, with no user lookup.
		if(StringUtils.isEmpty(loginName)) {
			return loginName;
		}
		
		User user = getUser(loginName);

		if(user != null) {
			return generateIfUserExists(user);
		}
		
		return generateIfUserDoesNotExists(loginName, langCode);
	}
	
	@Override
	public String getLoginNameFromGeneratedValue(String generatedValue) {
		if(StringUtils.isNotEmpty(generatedValue) && generatedValue.contains("(")
				&& generatedValue.lastIndexOf(")") > generatedValue.lastIndexOf("(")) {
			// Takes the text between the last "(" and the last ")", so "X (abc)" gives "abc".
			return generatedValue.substring(generatedValue.lastIndexOf("(") + 1, generatedValue.lastIndexOf(")"));
		}
		
		return generatedValue;
	}
	
	/**
	 * Generates value if user exists 
	 * @param user the user
	 * @return the generated value
	 */
	protected String generateIfUserExists(User user) {
		// The "name (login)" format is what getLoginNameFromGeneratedValue parses back. With no
		// name, only the bare login is returned.
		return StringUtils.isNotEmpty(user.getName()) ? user.getName() + " (" + user.getLoginName() + ")" : user.getLoginName();
	}
	
	/**
	 * Generates value if user does not exists.
	 * @param loginName the loginName
	 * @param langCode the language code
	 * @return the generated value
	 */
	protected String generateIfUserDoesNotExists(String loginName, String langCode) {
		// Unknown logins still carry the login in parentheses, so they can be parsed back.
		return univManager.getValue("wdp/non-exist_user", langCode, new Object[0]) + " (" + loginName + ")";
	}
	
	/**
	 * Gets user belongs to loginName
	 * @param loginName the loginName
	 * @return the user
	 */
	protected User getUser(String loginName) {
		return userManager.findUserByLoginName(loginName);
	}
}
