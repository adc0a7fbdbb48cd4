/*
 * Signals that authorization rules cannot run together, carrying the ids of those that could not
 * run.
 */
package hu.pridatra.webdp.api.authorization.exception;

import hu.pridatra.webdp.util.BaseException;

import javax.ejb.ApplicationException;

/**
 * As an EJB application exception it reaches the client as itself rather than wrapped by the
 * container.
 */
@ApplicationException
public class IncompatibleAuthorizationRuleException extends BaseException {
	private static final long serialVersionUID = 1L;

    /**
     * Hands BaseException an empty first argument, the message key and the ids string as its
     * parameter.
     */
    public IncompatibleAuthorizationRuleException(String notRunnableRuleIds) {
        super("","wdp/authorizationRuleIncompatibleError", notRunnableRuleIds);
    }
}
