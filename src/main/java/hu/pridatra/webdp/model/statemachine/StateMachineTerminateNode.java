/*
 * Terminate node of a state machine graph, e.g. generated id 2 gives id "TERMINATE2". It cannot
 * hold outgoing transitions, and StateMachineEditorUtil.getBiggestGeneratedId reads its generated
 * number.
 */
package hu.pridatra.webdp.model.statemachine;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class StateMachineTerminateNode extends StateMachineNode {

	private final int generatedId;

	/**
	 * The no-argument constructor skips the base constructor's id, name and positions but still
	 * fixes the generated id at 1.
	 */
	public StateMachineTerminateNode() {
		this.generatedId = 1;
	}

	public StateMachineTerminateNode(int generatedId) {
		super("TERMINATE" + generatedId, "wdp/TerminateNode", Lists.<StateMachineTransition>newArrayList(), new BigDecimal("0.0"), new BigDecimal("0.0"));
		this.generatedId = generatedId;
	}

	/**
	 * Empty overrides keep the node's transitions unchanged after construction.
	 */
	@Override
	public void setTransitions(List<StateMachineTransition> transitions) {
	}

	@Override
	public void addTransition(StateMachineTransition transition) {
	}

	@Override
	public void removeTransition(StateMachineTransition transition) {
	}

	@Override
	public Map<String, Object> getUIConfig() {
		Map<String, Object> params = Maps.newHashMap();
		params.put("active", false);
		params.put("type", "TERMINATE");
		return params;
	}


	public int getGeneratedId() {
		return generatedId;
	}
}
