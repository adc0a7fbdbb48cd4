/*
 * Carries the id of a failed rule and the log built during its run, alongside the usual message
 * and cause handed to the base exception.
 */
package hu.pridatra.webdp.model.rule.exception;

import hu.pridatra.webdp.util.BaseException;

public class RuleExecutionException extends BaseException {
	
	private StringBuilder log;
	private String ruleId;

    private static final long serialVersionUID = 1L;
    
    /**
     * Leaves both rule id and log null.
     */
    public RuleExecutionException() {
    }

    public RuleExecutionException(String ruleId, StringBuilder log, String message, Throwable cause) {
        super(message, cause);
        this.ruleId = ruleId;
		this.log = log;
    }

    public RuleExecutionException(String ruleId, StringBuilder log, String message) {
        super(message);
        this.ruleId = ruleId;
		this.log = log;
    }

    public RuleExecutionException(String ruleId, StringBuilder log, Throwable cause) {
        super(cause);
        this.ruleId = ruleId;
		this.log = log;
    }

    /**
     * The header is inserted into the stored builder itself, not into a copy. Each call therefore
     * adds another header line, and the change is seen by anyone else holding that builder; a null
     * log is returned as null.
     */
    public StringBuilder getLog() {
    	if(log != null) {
    		log.insert(0,"Rule Log:\n");
    	}
		return log;
	}

	public String getRuleId() {
		return ruleId;
	}

}
