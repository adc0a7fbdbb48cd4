package hu.pridatra.webdp.ejb.user.exception;

import hu.pridatra.webdp.api.exception.ValidationException;

import javax.ejb.ApplicationException;

/**
 * Throwed when change tryed loginname in applied user data.
 */
@ApplicationException(rollback = true)
public class LoginNameNotChangeableException extends ValidationException {

	/**
	 * Fixed serial version; changing it breaks deserializing instances written with the old value.
	 */
	private static final long serialVersionUID = 1L;

}
