package hu.pridatra.webdp.api.statemachine;

import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.pridatra.webdp.model.statemachine.config.Function;

import java.util.List;

/**
 * This class is represents the FunctionExecutor class that executes the function related to the state machine.
 */
public interface FunctionExecutorRemote {

    /**
     * Execute the given function. Use endTransitionOperation for creating INCOME type transitionInstances. In case of
     * OUTGO type transitionInstances use startTransitionOperation.
     *
     * @param function           the function to execute
     * @param transitionInstance the transitionInstance related to the executionContext
     * @param executionContext   the context related to the transition
     *
     * @return the result of the function or null
     */
    Object executeFunction(Function function, StateMachineTransitionInstance transitionInstance, TransitionExecutionContext executionContext);

    /**
     * Execute the given function inside a new transaction . Use endTransitionOperation for creating INCOME type
     * transitionInstances. In case of OUTGO type transitionInstances use startTransitionOperation.
     *
     * @param function           the function to execute
     * @param transitionInstance the transitionInstance related to the executionContext
     * @param executionContext   the context related to the transition
     *
     * @return the result of the function or null
     */
    Object executeFunctionInNewTransaction(Function function, StateMachineTransitionInstance transitionInstance, TransitionExecutionContext executionContext);

    /**
     * Execute the list of given function. Use endTransitionOperation for creating INCOME type transitionInstances. In
     * case of OUTGO type transitionInstances use startTransitionOperation.
     *
     * @param functions          the list of functions to execute
     * @param transitionInstance the transitionInstance related to the executionContext
     * @param executionContext   the context related to the transition
     *
     * @return the result of the function or null
     */
    Object executeFunctions(List<Function> functions, StateMachineTransitionInstance transitionInstance, TransitionExecutionContext executionContext);

    /**
     * Execute the list of given function inside a new transaction. Use endTransitionOperation for creating INCOME type
     * transitionInstances. In case of OUTGO type transitionInstances use startTransitionOperation.
     *
     * @param functions          the list of functions to execute
     * @param transitionInstance the transitionInstance related to the executionContext
     * @param executionContext   the context related to the transition
     *
     * @return the result of the function or null
     */
    Object executeFunctionsInNewTransaction(List<Function> functions, StateMachineTransitionInstance transitionInstance, TransitionExecutionContext executionContext);

    /**
     * Return with a list of StateMachine ids that has an automatic INCOME type transition from the given source state and given business entity.
     *
     * @param sourceEntity the target entity for the automatic transitions
     * @param stateMachine the target state machine
     * @param extensionContext
     * @return the transitions which has valid pre-condition and the current executor can start the transition based on the authorization.
     */
    AutoTransitionInstanceHolder getAutoTransition(BusinessEntityHolder<?> sourceEntity, StateMachine stateMachine, TransitionExecutionContext extensionContext);

}
