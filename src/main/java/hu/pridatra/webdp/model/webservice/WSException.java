/*
 * Exception pairing a web-service error code with a message. As an EJB application exception with
 * rollback, it reaches callers unwrapped and rolls back the current transaction.
 */
package hu.pridatra.webdp.model.webservice;

import hu.pridatra.webdp.util.BaseException;

import javax.ejb.ApplicationException;

@ApplicationException(rollback = true)
public class WSException extends BaseException {

    private final String errorCode;

    public WSException(String errorCode) {
        // Both arguments are String-typed, so overload resolution picks the code-and-message
        // constructor and the message is null.
        this(errorCode, null);
    }

    public WSException(String errorCode, String messageUnivId, Object... messageUnivParams) {
        super(messageUnivId, messageUnivParams);
        this.errorCode = errorCode;
    }

    public WSException(String errorCode, String errorMessage) {
        super(errorMessage, (String)null);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }

}
