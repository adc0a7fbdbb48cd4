/*
 * Serializable holder that bundles a transition definition, its transition instance and the
 * execution context, so that they can be prepared now and processed later.
 */
package hu.pridatra.webdp.api.statemachine;

import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.statemachine.StateMachineTransitionInstance;

import java.io.Serializable;

/**
 * Stores some state machine transition data to prepare and process them later.
 */
public class AutoTransitionInstanceHolder implements Serializable {

    /**
     * These fields are package-private and not final, so code in the same package can reassign
     * them after construction.
     */
    StateMachineTransition stateMachineTransition;
    StateMachineTransitionInstance stateMachineTransitionInstance;
    TransitionExecutionContext executionContext;

    /**
     * Stores the three arguments as given, with no null checks or copying.
     */
    public AutoTransitionInstanceHolder(StateMachineTransition stateMachineTransition, StateMachineTransitionInstance stateMachineTransitionInstance, TransitionExecutionContext executionContext) {
        this.stateMachineTransition = stateMachineTransition;
        this.stateMachineTransitionInstance = stateMachineTransitionInstance;
        this.executionContext = executionContext;
    }

    public StateMachineTransition getStateMachineTransition() {
        return stateMachineTransition;
    }

    public StateMachineTransitionInstance getStateMachineTransitionInstance() {
        return stateMachineTransitionInstance;
    }

    public TransitionExecutionContext getExecutionContext() {
        return executionContext;
    }
}
