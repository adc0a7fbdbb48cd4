/*
 * Stateless session bean, reachable through a local and a remote interface, that converts between
 * a login name and its display text for UI fields. It delegates both directions to an injected
 * UsernameFieldValueGenerator and adds no logic of its own.
 */
package hu.pridatra.webdp.ejb.usernamefield;

import hu.pridatra.webdp.api.usernamefield.UsernameFieldManager;
import hu.pridatra.webdp.api.usernamefield.UsernameFieldManagerRemote;

import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.inject.Inject;

/**
 * Business methods for converting loginName with fullName for ui components.
 */
@Stateless
@Local(UsernameFieldManager.class)
@Remote(UsernameFieldManagerRemote.class)
public class UsernameFieldManagerBean implements UsernameFieldManager {

	
	/**
	 * Supplied by injection, so the display format comes from whichever generator implementation
	 * is active.
	 */
	@Inject
	private UsernameFieldValueGenerator usernameFieldValueGenerator;
	
	@Override
	public String getUsernameFieldValue(String loginName, String langCode) {
		return usernameFieldValueGenerator.generateUsernameFieldValue(loginName, langCode);
	}

	/**
	 * Inverse of getUsernameFieldValue; the generator decides how the login name is parsed back
	 * out of the display text.
	 */
	public String getLoginNameFromGeneratedValue(String generatedValue) {
		return usernameFieldValueGenerator.getLoginNameFromGeneratedValue(generatedValue);
	}
}
