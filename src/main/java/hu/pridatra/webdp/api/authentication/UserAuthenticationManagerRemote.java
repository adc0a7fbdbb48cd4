package hu.pridatra.webdp.api.authentication;

import hu.pridatra.webdp.api.authentication.exception.AuthenticationException;
import hu.pridatra.webdp.model.user.User;

import java.util.Map;

/**
 * Authentication operations; the context map is passed on to the implementation untyped.
 */
public interface UserAuthenticationManagerRemote {

	/**
	 * Authenticate a user by loginName and password.
	 * 
	 * @throws AuthenticationException
	 */
	public User authenticate(String loginName, String password,Map<?,?>  context) throws AuthenticationException;

	/**
	 * Log out a user.
	 */
	public void logout(User user);

	/**
	 * Check if a user profile status is active. 
	 */
	public boolean isUserActive(User user);
}
