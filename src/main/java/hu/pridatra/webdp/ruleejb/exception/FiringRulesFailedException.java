package hu.pridatra.webdp.ruleejb.exception;

import hu.pridatra.webdp.util.BaseException;

/**
 * Thrown if a problem occurs while firing rules
 */
public class FiringRulesFailedException extends BaseException {

    /**
     * Only message constructor
     *
     * @see BaseException#BaseException(String)
     */
    public FiringRulesFailedException(final String message) {
        // Message only, with no cause attached.
        super(message);
    }

    /**
     * Cause and message constructor
     *
     * @see BaseException#BaseException(String, Throwable)
     */
    public FiringRulesFailedException(final String message, final Throwable throwable) {
        // Keeps the underlying failure as the cause.
        super(message, throwable);
    }

}
