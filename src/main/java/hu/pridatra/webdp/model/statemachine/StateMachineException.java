package hu.pridatra.webdp.model.statemachine;

import hu.pridatra.webdp.util.BaseException;

/**
 * Thrown when a state machine is not built as required. The message is a universal language id.
 */
public class StateMachineException extends BaseException {

	private static final long serialVersionUID = 1L;

	public StateMachineException(String messageUnivId) {
		super(messageUnivId, messageUnivId, new Object[0]);
	}
}
