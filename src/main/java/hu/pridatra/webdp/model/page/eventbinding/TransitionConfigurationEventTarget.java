/*
 * An event destination bound to a state-machine transition, with an optional listener class name.
 * Both fields are final. All three constructors lead into the String constructor, which hands the
 * transition to Assert.notNull before storing it. Equality and hashing combine the listener name
 * with the transition's own equals and hashCode.
 */
package hu.pridatra.webdp.model.page.eventbinding;

import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.util.Assert;

public class TransitionConfigurationEventTarget implements EventTarget {
	private final String eventListenerClass;
	
	private final StateMachineTransition transition;

	/**
	 * A null class becomes a null listener name; the transition is still checked.
	 */
	public TransitionConfigurationEventTarget(final StateMachineTransition transition, final Class<?> eventListenerClass) {
		this(transition, eventListenerClass == null ? null : eventListenerClass.getName());
	}

	public TransitionConfigurationEventTarget(final StateMachineTransition transition, final String eventListenerClass) {
		super();
		Assert.notNull(transition,"transition must be not null!");
		this.transition = transition;
		this.eventListenerClass = eventListenerClass;
	}
	
	public TransitionConfigurationEventTarget(final StateMachineTransition transition) {
		// The cast selects the String overload, since a bare null would match both the Class and
		// the String constructors and fail to compile.
		this(transition, (String) null);
	}

	public String getEventListenerClass() {
		return eventListenerClass;
	}

	public StateMachineTransition getTransition() {
		return transition;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((eventListenerClass == null) ? 0 : eventListenerClass.hashCode());
		// Two targets with equal transitions but different listener names hash and compare as
		// different.
		result = prime * result + ((transition == null) ? 0 : transition.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		TransitionConfigurationEventTarget other = (TransitionConfigurationEventTarget) obj;
		if (eventListenerClass == null) {
			if (other.eventListenerClass != null) {
				return false;
			}
		} else if (!eventListenerClass.equals(other.eventListenerClass)) {
			return false;
		}
		if (transition == null) {
			if (other.transition != null) {
				return false;
			}
		} else if (!transition.equals(other.transition)) {
			return false;
		}
		return true;
	}
	

}
