package hu.pridatra.webdp.api.authentication.exception;

import hu.pridatra.webdp.api.exception.CheckedBaseException;

import javax.ejb.ApplicationException;

/**
 * If the password is not valid.
 */
@ApplicationException
public class UserPasswordValidityException extends CheckedBaseException {
	/**
	 * @param message The detailed message
	 */
	public UserPasswordValidityException(String message) {
		// As an @ApplicationException it reaches EJB callers unwrapped and by default does not
		// roll back the transaction.
		super(message);
	}

	/**
	 * @param message The detailed message
	 * @param th The throwable resulting in this throwable
	 */
	public UserPasswordValidityException(String message, Throwable th) {
		super(message, th);
	}
}
