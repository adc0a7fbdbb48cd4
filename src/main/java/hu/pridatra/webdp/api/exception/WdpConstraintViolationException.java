/*
 * Turns a violated constraint's name into a single validation message, and includes the name only
 * outside production mode.
 */
package hu.pridatra.webdp.api.exception;

import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.StringUtils;

public class WdpConstraintViolationException extends ValidationException {

    private static final long serialVersionUID = 1L;
    /**
     * This cause is set only by the two-argument constructor. getCause reads it instead of
     * Throwable's own cause, so the one-argument form reports null.
     */
    private Throwable cause;

    public WdpConstraintViolationException(String constraintName) {
        if (StringUtils.isEmpty(constraintName)) {
            addValidationMessage(null, null, "wdp/constraintViolationExceptionWithoutConstraintName");
        } else {
            // parseBoolean is true only for "true" in any case. A missing property or a value such
            // as "yes" therefore counts as non-production, and the constraint name is shown.
            if (!Boolean.parseBoolean(ApplicationProperties.getProperty("production_mode", "false"))) {
                addValidationMessage(null, null, "wdp/constraintViolationException", constraintName);
            } else {
                addValidationMessage(null, null, "wdp/constraintViolationExceptionWithoutConstraintName");
            }
        }
    }

    public WdpConstraintViolationException(String constraintName, Throwable cause) {
        this(constraintName);
        this.cause = cause;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }
}
