/*
 * Unchecked exception that carries a message identifier and parameters alongside the standard
 * message and cause.
 */
package hu.pridatra.webdp.util;

public class BaseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructors that take no identifier keep this generic default.
     */
    private String messageUnivId = "wdp/unexpectedError";
    /**
     * Only the constructor taking a cause plus identifier sets this field, so
     * getBaseExceptionCause returns null after the other cause-taking constructors.
     */
    private Throwable cause;
    private Object[] messageUnivParams;

    public BaseException() {
        super();
    }

    public BaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public BaseException(final String message) {
        super(message);
    }

    public BaseException(Throwable cause) {
        super(cause);
    }

    /**
     * A call with a String and a Throwable resolves to the non-varargs (String, Throwable)
     * constructor instead, since fixed-arity overloads are chosen first.
     */
    public BaseException(String messageUnivId, Object... messageUnivParams) {
        super();
        this.messageUnivId = messageUnivId;
        this.messageUnivParams = messageUnivParams;
    }

    public BaseException(String message, String messageUnivId, Object... messageUnivParams) {
        super(message);
        this.messageUnivId = messageUnivId;
        this.messageUnivParams = messageUnivParams;
    }

    public BaseException(Throwable cause, String messageUnivId, Object... messageUnivParams) {
        super(cause);
        this.cause = cause;
        this.messageUnivId = messageUnivId;
        this.messageUnivParams = messageUnivParams;
    }

    public String getMessageUnivId() {
        return messageUnivId;
    }

    public Object[] getMessageUnivParams() {
        return messageUnivParams;
    }

    public Throwable getBaseExceptionCause() {
        return cause;
    }
}
