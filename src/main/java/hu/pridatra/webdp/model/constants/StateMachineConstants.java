/*
 * Groups the string keys used when copying a state machine and the name of the graph editor
 * component; the class is final and cannot be instantiated.
 */
package hu.pridatra.webdp.model.constants;

/**
 * Statemachine konstansok
 */
public final class StateMachineConstants {
    
    /*
     * Másolás
     */
    public static final String COPY_PAGE_NAME = "stateMachineCopyPage";
    /**
     * Built from the module name, so the value reads "wdp/stateMachineCopy".
     */
    public static final String COPY_UNIV = WebdpModuleConstant.MODULENAME + "/stateMachineCopy";
    public static final String COPY_METHOD_KEY = "copyStateMachine";


    /**
     * A gráf szerkesztő komponens neve.
     */
    public static final String TRANSITION_GRAPH_EDIT = "graphEdit";
    
    private StateMachineConstants() {
        // private constructor
    }
}
