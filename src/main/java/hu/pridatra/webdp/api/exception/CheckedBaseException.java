/*
 * Checked exception root whose four constructors only pass message and cause on to Exception, so
 * callers must catch or declare it.
 */
package hu.pridatra.webdp.api.exception;

public class CheckedBaseException extends Exception {

	public CheckedBaseException() {
	}

	public CheckedBaseException(String message, Throwable cause) {
		super(message, cause);
	}

	public CheckedBaseException(String message) {
		super(message);
	}

	public CheckedBaseException(Throwable cause) {
		super(cause);
	}

}
