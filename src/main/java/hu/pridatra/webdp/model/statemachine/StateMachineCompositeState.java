/*
 * Represents a state that contains a nested StateMachine and is constructed as a normal state with
 * no transitions of its own. Its constructor links each node of the sub machine back to this state
 * as parent, and its human tasks and UI config are computed rather than stored.
 */
package hu.pridatra.webdp.model.statemachine;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import hu.pridatra.webdp.model.humantask.HumanTask;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class StateMachineCompositeState extends StateMachineNormalState {
	
	private StateMachine stateMachine;

	public StateMachineCompositeState() {
	}

	public StateMachineCompositeState(String id, String nameUniv, String pageId, String pageRuleId, BigDecimal posX, BigDecimal posY, Set<HumanTask> humanTasks, StateMachine subStateMachine) {
		super(id, nameUniv, Collections.<StateMachineTransition> emptyList(), pageId, pageRuleId, posX, posY, humanTasks);
		this.stateMachine = subStateMachine;
		// The sub machine must be non-null, since its nodes are walked here; a null one throws
		// NullPointerException.
		for (StateMachineNode state : stateMachine.getNodes()) {
			state.setParentState(this);
		}
	}

	/**
	 * Returns the first outgoing transition flagged subOut, or null when there is none, using the
	 * default argument of Iterables.find.
	 */
	public StateMachineTransition getSubOutTransition() {
		return Iterables.find(getTransitions(), new Predicate<StateMachineTransition>() {
			@Override
			public boolean apply(StateMachineTransition input) {
				if (input.isSubOut()) {
					return true;
				}
				return false;
			}
		}, null);
	}

	/**
	 * Ignores the human task set given to the constructor and returns a new set on each call,
	 * holding the tasks of every state in the sub machine; the set is empty when there is no sub
	 * machine.
	 */
	@Override
	public Set<HumanTask> getHumanTasks() {
		Set<HumanTask> humanTasks = Sets.newHashSet();
		if (stateMachine != null) {
			for (StateMachineState state : stateMachine.getStates()) {
				humanTasks.addAll(state.getHumanTasks());
			}
		}
		return humanTasks;
	}

	public StateMachine getStateMachine() {
		return stateMachine;
	}
	
	public void setStateMachine(StateMachine stateMachine) {
		this.stateMachine = stateMachine;
	}
	
	@Override
	public Map<String, Object> getUIConfig() {
		Map<String, Object> params = Maps.newHashMap();
        params.put("active",active);
        params.put("type","COMPOSITE");
        return params;
	}
}
