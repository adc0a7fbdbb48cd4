/*
 * Base checked type for workflow errors. Each constructor passes its arguments unchanged to
 * BaseException: either a plain message, or a message identifier with parameters, optionally with
 * a cause.
 */
package hu.pridatra.webdp.api.workflow;

import hu.pridatra.webdp.util.BaseException;

public class WebDPWorkflowException extends BaseException {

	public WebDPWorkflowException(String message) {
		super(message);
	}

	public WebDPWorkflowException(String messageUnivId, Object... messageUnivParams) {
		super(messageUnivId, messageUnivParams);
	}

	public WebDPWorkflowException(Throwable cause, String messageUnivId, Object... messageUnivParams) {
		super(cause, messageUnivId, messageUnivParams);
	}
}
