/*
 * Base class for every vertex in a state machine graph. It holds the node's outgoing transitions,
 * its editor coordinates, its region and its parent composite state. Readers get copies or
 * filtered lists, while changes go through addTransition, removeTransition and setTransitions.
 * Subclasses override these to limit or block changes, and getUIConfig to describe themselves to
 * the editor.
 */
package hu.pridatra.webdp.model.statemachine;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public abstract class StateMachineNode extends StateMachineElement {

	private List<StateMachineTransition> transitions = Lists.newArrayList();
	private BigDecimal posX;
	private BigDecimal posY;
	private String region;

	private StateMachineCompositeState parentState;

	StateMachineNode() {
	}

	StateMachineNode(String id, String nameUniv, List<StateMachineTransition> transitions,
					 BigDecimal posX, BigDecimal posY) {
		super(id, nameUniv);
		this.transitions = transitions;
		this.posX = posX;
		this.posY = posY;
	}

	/**
	 * Returns a new list each call, so callers may change it without touching the node.
	 */
	public List<StateMachineTransition> getTransitions() {
		return Lists.newArrayList(transitions);
	}

	public List<StateMachineTransition> getAutoTransitions() {
		return Lists.newArrayList(Iterables.filter(transitions, new Predicate<StateMachineTransition>() {
			@Override
			public boolean apply(StateMachineTransition transition) {
				return transition.isAuto();
			}
		}));
	}

	/**
	 * Returns null when no transition has the given id; a null transitionId throws when the list
	 * is not empty.
	 */
	public StateMachineTransition getTransition(final String transitionId) {
		return Iterables.find(transitions, new Predicate<StateMachineTransition>() {
			@Override
			public boolean apply(StateMachineTransition input) {
				return transitionId.equals(input.getId());
			}
		}, null);
	}

	/**
	 * Package-private here but widened to public by the subclasses shown, which add their own
	 * checks or ignore the call.
	 */
	void setTransitions(List<StateMachineTransition> transitions) {
		this.transitions = transitions;
	}

	/**
	 * Removes any transition with the same id before appending, so adding a changed copy replaces
	 * the old one and ids stay unique. The null check covers a list that was set to null.
	 */
	public void addTransition(StateMachineTransition transition) {
		if (transitions == null) {
			transitions = Lists.newArrayList();
		}
		removeTransition(transition);
		transitions.add(transition);
	}

	/**
	 * Transitions are matched by id; a transition that is not present changes nothing.
	 */
	public void removeTransition(StateMachineTransition transition) {
		if (transitions != null) {
			StateMachineTransition transitionToDelete = null;
			for (StateMachineTransition stateMachineTransition : transitions) {
				if (Objects.equal(stateMachineTransition.getId(), transition.getId())) {
					transitionToDelete = transition;
					break;
				}
			}
			if (transitionToDelete != null) {
				transitions.remove(transition);
			}
		}
	}

	public BigDecimal getPosX() {
		return posX;
	}

	public void setPosX(BigDecimal posX) {
		this.posX = posX;
	}

	public BigDecimal getPosY() {
		return posY;
	}

	public void setPosY(BigDecimal posY) {
		this.posY = posY;
	}

	public Map<String, Object> getUIConfig() {
		Map<String, Object> params = Maps.newHashMap();
		params.put("active", false);
		params.put("type", "COMMON");
		return params;
	}

	public StateMachineCompositeState getParentState() {
		return parentState;
	}

	public void setParentState(StateMachineCompositeState parentState) {
		this.parentState = parentState;
	}

	/**
	 * Self-loops with no web method id; getWebMethods returns the self-loops that have one, so
	 * together they split all self-loops.
	 */
	public List<StateMachineTransition> getSelfTransitions() {
		List<StateMachineTransition> selfTransitions = Lists.newArrayList();
		for (StateMachineTransition transition : transitions) {
			// Compares final and start node with equals, so a transition whose final node is null
			// throws here.
			if (transition.getFinalNode().equals(transition.getStartNode()) && transition.getWebMethodId() == null) {
				selfTransitions.add(transition);
			}
		}
		return selfTransitions;
	}

	public List<StateMachineTransition> getWebMethods() {
		List<StateMachineTransition> selfTransitions = Lists.newArrayList();
		for (StateMachineTransition transition : transitions) {
			if (transition.getFinalNode().equals(transition.getStartNode()) && transition.getWebMethodId() != null) {
				selfTransitions.add(transition);
			}
		}
		return selfTransitions;
	}

	public String getRegion() {
		return region;
	}

	public Boolean isUnivBased() {
		return true;
	}

	public Map<String, Object> getTooltipData() {
		return Maps.newHashMap();
	}
}
