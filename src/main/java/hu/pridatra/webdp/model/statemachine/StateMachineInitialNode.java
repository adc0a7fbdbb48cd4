/*
 * Start node of every state machine graph. It accepts exactly one transition without a web method
 * id and marks that transition automatic; transitions that carry a web method id are not limited.
 */
package hu.pridatra.webdp.model.statemachine;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class StateMachineInitialNode extends StateMachineNode {

	public static final BigDecimal START_POS_X = new BigDecimal("0.0825");
	public static final BigDecimal START_POS_Y = new BigDecimal("0.0625");

	public StateMachineInitialNode() {
		super("INITIAL", "wdp/initialNode", Lists.<StateMachineTransition>newArrayList(), START_POS_X, START_POS_Y);
	}

	/**
	 * Throws when more than one transition lacks a web method id. The list is stored only when
	 * exactly one such transition exists, so an empty list or a list of web method transitions
	 * alone leaves the current transitions unchanged.
	 */
	@Override
	public void setTransitions(List<StateMachineTransition> transitions) {
		Assert.notNull(transitions);
		List<StateMachineTransition> transitionsWithoutWebMethod = Lists.newArrayList();
		for (StateMachineTransition stateMachineTransition : transitions) {
			if (StringUtils.isEmpty(stateMachineTransition.getWebMethodId())) {
				transitionsWithoutWebMethod.add(stateMachineTransition);
			}
		}
		if (transitionsWithoutWebMethod.size() > 1) {
			throw new IllegalStateException("Initial state must have only one transition");
		}
		if (!transitionsWithoutWebMethod.isEmpty()) {
			StateMachineTransition stateMachineTransition = transitionsWithoutWebMethod.get(0);
			stateMachineTransition.setAuto(true);
			super.setTransitions(transitions);
		}
	}
	
	/**
	 * Re-checks the single-transition rule at read time, because the base constructor and XStream
	 * fill the list without going through setTransitions. Zero or several plain transitions raise
	 * wdp/initialNodeError, and a plain transition that is not auto fails the assertion.
	 */
	public StateMachineTransition getTransition() {
		if (getTransitions().isEmpty()) {
			throw new StateMachineException("wdp/initialNodeError");
		}
		List<StateMachineTransition> transitions = Lists.newArrayList();
		
		for (StateMachineTransition transition : getTransitions()) {
			if (StringUtils.isEmpty(transition.getWebMethodId())) {
				transitions.add(transition);
			}
		}
		if (transitions.size() != 1) {
			throw new StateMachineException("wdp/initialNodeError");
		}
		StateMachineTransition transition = transitions.get(0);
		Assert.isTrue(transition.isAuto(), "Transition " + transition + " must be auto");
		return transition;
	}

	@Override
	public Map<String, Object> getUIConfig() {
		Map<String, Object> params = Maps.newHashMap();
		params.put("active", false);
		params.put("type", "START");
		return params;
	}
}
