/*
 * Validation exception that carries the generic EJB-failure key. The cause-only constructor adds
 * no message, so throwThis on such an instance never throws.
 */
package hu.pridatra.webdp.api.exception;

public class WdpEjbException extends ValidationException {

    private static final long serialVersionUID = 1L;

    public WdpEjbException() {
        addValidationMessage(null, null, "wdp/ejbException");
    }

    public WdpEjbException(Throwable cause) {
        super(cause);
    }
}
