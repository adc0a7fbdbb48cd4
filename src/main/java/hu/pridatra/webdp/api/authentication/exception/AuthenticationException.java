package hu.pridatra.webdp.api.authentication.exception;

import hu.pridatra.webdp.api.exception.CheckedBaseException;

import javax.ejb.ApplicationException;

/**
 * Thrown when a user cannot be authenticated. As an @ApplicationException it reaches EJB callers
 * unwrapped.
 */
@ApplicationException
public class AuthenticationException extends CheckedBaseException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message The detailed message
	 */
	public AuthenticationException(String message) {
		super(message);
	}

	/**
	 * @param message The detailed message
	 * @param cause The throwable resulting in this throwable
	 */
	public AuthenticationException(String message, Throwable cause) {
		super(message, cause);
	}
}
