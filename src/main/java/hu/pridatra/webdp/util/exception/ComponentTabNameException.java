/*
 * Exception type derived from BaseException, built either with no details or with a message passed
 * to the parent.
 */
package hu.pridatra.webdp.util.exception;

import hu.pridatra.webdp.util.BaseException;

public class ComponentTabNameException extends BaseException {

    private static final long serialVersionUID = 1L;

    public ComponentTabNameException() {
        super();
    }

    public ComponentTabNameException(String message) {
        super(message);
    }
}
