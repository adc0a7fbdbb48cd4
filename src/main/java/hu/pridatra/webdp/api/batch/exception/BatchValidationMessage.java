/*
 * Value holder for one batch validation finding: an error code, a message, the item the finding
 * concerns and a severity of ERROR or WARNING.
 */
package hu.pridatra.webdp.api.batch.exception;

public class BatchValidationMessage {

    private String errorCode;

    private String errorMessage;

    /**
     * Typed as Object so any batch element can be attached; no type is enforced here.
     */
    private Object item;

    private ValidationSeverity severity;

    public static enum ValidationSeverity {

        ERROR,
        WARNING;
    }

    /**
     * Severity is set to ERROR here, so findings built with three arguments always count as
     * errors.
     */
    public BatchValidationMessage(String errorCode, String errorMessage, Object item) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.item = item;
        setSeverity(ValidationSeverity.ERROR);
    }

    /**
     * Stores the given severity as is, with no default, so passing null leaves the severity null.
     */
    public BatchValidationMessage(String errorCode, String errorMessage, Object item, ValidationSeverity severity) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.item = item;
        this.severity = severity;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Object getItem() {
        return item;
    }

    public void setItem(Object item) {
        this.item = item;
    }

    public ValidationSeverity getSeverity() {
        return severity;
    }

    public void setSeverity(ValidationSeverity severity) {
        this.severity = severity;
    }
}
