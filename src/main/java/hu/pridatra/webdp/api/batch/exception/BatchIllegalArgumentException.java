/*
 * Unchecked exception that carries an error code and, when built with the four-argument
 * constructor, a cause and the affected item; rollback false tells the EJB container not to roll
 * back the transaction when it is thrown.
 */
package hu.pridatra.webdp.api.batch.exception;

import javax.ejb.ApplicationException;

/**
 * Batch feldolgozás során dobott kivétel, amely hibakódot és az érintett elemet is hordozza.
 */
@ApplicationException(rollback = false)
public class BatchIllegalArgumentException extends IllegalArgumentException {
    private String errorCode;

    /**
     * Stays null when the two-argument constructor is used.
     */
    private Object item;

    public BatchIllegalArgumentException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public BatchIllegalArgumentException(String message, String errorCode, Throwable cause, Object item) {
        super(message, cause);
        this.errorCode = errorCode;
        this.item = item;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Object getItem() {
        return item;
    }
}
