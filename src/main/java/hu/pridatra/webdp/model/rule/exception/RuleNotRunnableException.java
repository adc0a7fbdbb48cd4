/*
 * Signals that a rule could not be run, carrying only that rule's id; no message or cause reaches
 * the base exception.
 */
package hu.pridatra.webdp.model.rule.exception;

import hu.pridatra.webdp.util.BaseException;

public class RuleNotRunnableException extends BaseException {
    
	private final String ruleId;
	
    private static final long serialVersionUID = 1L;

    public RuleNotRunnableException(String ruleId) {
        this.ruleId = ruleId;
    }

	public String getRuleId() {
		return ruleId;
	}
}
