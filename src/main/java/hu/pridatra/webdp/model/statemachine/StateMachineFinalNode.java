/*
 * End node of a state machine graph. Its id is built from a generated number, e.g. 3 gives "END3",
 * and StateMachineEditorUtil.getBiggestGeneratedId reads that number back. It cannot hold outgoing
 * transitions.
 */
package hu.pridatra.webdp.model.statemachine;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class StateMachineFinalNode extends StateMachineNode {

	public static String ID = "finalNode";

	private final int generatedId;

	public StateMachineFinalNode(int generatedId) {
		super("END" + generatedId, "wdp/EndNode", Lists.<StateMachineTransition>newArrayList(), new BigDecimal("0.0"), new BigDecimal("0.0"));
		this.generatedId = generatedId;
	}

	/**
	 * All three transition mutators are empty overrides, so the empty list given to the
	 * constructor can never change.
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
		params.put("type", "END");
		return params;
	}

	public int getGeneratedId() {
		return generatedId;
	}
}
