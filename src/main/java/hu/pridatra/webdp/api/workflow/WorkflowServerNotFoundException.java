/*
 * Workflow exception built only from a plain message.
 */
package hu.pridatra.webdp.api.workflow;

public class WorkflowServerNotFoundException extends WebDPWorkflowException {

	public WorkflowServerNotFoundException(String message) {
		super(message);
	}
}
