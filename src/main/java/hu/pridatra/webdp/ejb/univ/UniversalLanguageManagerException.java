/*
 * Exception type for this package that adds no state and passes each constructor's arguments
 * straight to BaseException.
 */
package hu.pridatra.webdp.ejb.univ;

import hu.pridatra.webdp.util.BaseException;

public class UniversalLanguageManagerException extends BaseException {

	private static final long serialVersionUID = 1L;

	public UniversalLanguageManagerException() {
		super();
	}

	public UniversalLanguageManagerException(String message, Throwable cause) {
		super(message, cause);
	}

	public UniversalLanguageManagerException(String message) {
		super(message);
	}

	public UniversalLanguageManagerException(Throwable cause) {
		super(cause);
	}
	
}
