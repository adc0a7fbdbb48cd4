package hu.pridatra.webdp.ejb.rule.exception;

import javax.ejb.ApplicationException;

/**
 * This exception is thrown from a rule to roll back an active transaction
 */
@ApplicationException(rollback = true)
public class RuleValidationException extends Exception {

    /**
     * The rollback flag is set because checked application exceptions otherwise leave the active
     * transaction uncommitted but not rolled back.
     */
    public RuleValidationException(String message) {
        super(message);
    }
}
