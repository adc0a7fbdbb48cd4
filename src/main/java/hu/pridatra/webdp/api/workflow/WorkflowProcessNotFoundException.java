/*
 * @ApplicationException(rollback = false) makes the EJB container hand this exception to callers
 * as is, without marking the transaction for rollback.
 */
package hu.pridatra.webdp.api.workflow;

import javax.ejb.ApplicationException;

@ApplicationException(rollback = false)
public class WorkflowProcessNotFoundException extends WebDPWorkflowException {

	public WorkflowProcessNotFoundException(String message) {
		super(message);
	}

	public WorkflowProcessNotFoundException(String messageUnivId, Object... messageUnivParams) {
		super(messageUnivId, messageUnivParams);
	}
}
