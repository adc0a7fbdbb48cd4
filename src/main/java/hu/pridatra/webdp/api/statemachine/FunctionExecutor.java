package hu.pridatra.webdp.api.statemachine;

/**
 * This class is represents the FunctionExecutor class that executes the function related to the state machine.
 */
public interface FunctionExecutor extends FunctionExecutorRemote {
}
