package hu.pridatra.webdp.ejb.user.exception;

import hu.pridatra.webdp.util.BaseException;

/**
 * This exception is throwed if user not find.
 */
public class UserNotFoundException extends BaseException {
	
	/**
	 * Fixed serial version; changing it breaks deserializing previously serialized instances.
	 */
	private static final long serialVersionUID = 1L;
	
}
