package hu.pridatra.webdp.api.mobile.exception;

import hu.pridatra.webdp.util.BaseException;

import javax.ejb.ApplicationException;

/**
 * A filter sent by a mobile client cannot be read. Unchecked, and as an EJB application exception
 * it reaches the caller unwrapped.
 */
@ApplicationException
public class InvalidFilterException extends BaseException {

    private static final long serialVersionUID = 1L;

    /**
     * The field of the faulty filter; null when the filter list as a whole is malformed.
     */
    private final String field;

    public InvalidFilterException(String field, String message, Throwable cause) {
        super(message, cause);
        this.field = field;
    }

    public String getField() {
        return field;
    }

}
