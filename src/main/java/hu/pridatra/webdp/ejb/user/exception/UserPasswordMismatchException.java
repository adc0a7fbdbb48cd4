package hu.pridatra.webdp.ejb.user.exception;

import hu.pridatra.webdp.api.exception.ValidationException;

import javax.ejb.ApplicationException;

/**
 * Throwed when change tryed user password in applied user data.
 */
@ApplicationException(rollback = true)
public class UserPasswordMismatchException extends ValidationException {

	/**
	 * Kept at 1 so serialized instances stay readable across builds.
	 */
	private static final long serialVersionUID = 1L;

}
