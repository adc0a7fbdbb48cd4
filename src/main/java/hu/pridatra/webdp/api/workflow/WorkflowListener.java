/*
 * Callbacks for workflow events: a task modified, claimed, rejected or completed, and a process
 * started, with the same parameters as the engine manager operations. Only processStarted declares
 * WebDPWorkflowException, so it alone can report a checked failure.
 */
package hu.pridatra.webdp.api.workflow;

import hu.pridatra.webdp.model.workflow.BPMNProcessInstance;
import hu.pridatra.webdp.model.workflow.WebDPUserTask;

import java.util.Map;

public interface WorkflowListener {

	void taskModified(WebDPUserTask userTask, String sourceSystemId);

	void taskClaimed(WebDPUserTask userTask, String sourceSystemId);

	void taskRejected(WebDPUserTask userTask, String sourceSystemId);

	void taskCompleted(WebDPUserTask userTask, String sourceSystemId, Map<String, Object> variables);

	void processStarted(BPMNProcessInstance processInstance, String entityType, String entityId, String entityDescription,
	                    String sourceSystemId, Map<String, Object> variables)
			throws WebDPWorkflowException;

}
