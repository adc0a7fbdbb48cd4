/*
 * Builds the default state machine for an entity class: an initial node, one CREATED state shown
 * on the class's static view page, and an automatic create transition into it that opens the
 * static edit page and then saves. Optional modify and hidden redefine self-loops on CREATED reuse
 * that edit page and save function. An optional delete transition leads to a terminate node. The
 * shorter overloads fill in defaults and delegate to the full one, which collects node and
 * transition builders into a StateMachineBuilder.
 */
package hu.pridatra.webdp.model.statemachine;

import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.statemachine.StateMachineBuilder.StateMachineNodeBuilder;
import hu.pridatra.webdp.model.statemachine.StateMachineBuilder.StateMachineTransitionBuilder;
import hu.pridatra.webdp.model.statemachine.StateMachineBuilder.TerminateNodeBuilder;
import hu.pridatra.webdp.model.statemachine.config.Function;
import hu.pridatra.webdp.model.statemachine.config.FunctionType;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import static hu.pridatra.webdp.model.statemachine.StateMachineBuilder.InitialNodeBuilder.initialNode;
import static hu.pridatra.webdp.model.statemachine.StateMachineBuilder.StateMachineStateBuilder.state;
import static hu.pridatra.webdp.model.statemachine.StateMachineBuilder.StateMachineTransitionBuilder.autoTransition;
import static hu.pridatra.webdp.model.statemachine.StateMachineBuilder.StateMachineTransitionBuilder.transition;
import static hu.pridatra.webdp.model.statemachine.StateMachineBuilder.TerminateNodeBuilder.terminateNode;

public class DefaultStateMachine {
    public static final String TRANSITION_CREATE = "create";
    public static final String TRANSITION_MODIFY = "modify";
    public static final String TRANSITION_DELETE = "delete";
    public static final String TRANSITION_REDEFINE = "redefine";

    public static final String STATE_TERMINATING_PREFIX = "TERMINATE";
    /**
     * This is the number passed to terminateNode for the delete target; the resulting node id is
     * read back from that builder.
     */
    public static final int TERMINATE_NODE_GENERATED_ID = 1;

    /**
     * The constant's name serves as the state id, and the field holds the state's label key.
     */
    public enum Status {
        CREATED("wdp/status_Created");

        private final String universalLanguageId;

        Status(String universalLanguageId) {
            this.universalLanguageId = universalLanguageId;
        }

        public String getUniversalLanguageId() {
            return universalLanguageId;
        }
    }

    /**
     * Defaults are modify and delete on, redefine off.
     */
    public static StateMachineBuilder create(Class<?> sourceClass, String descriptorId) {
        return create(sourceClass, descriptorId, true, true);
    }

    /**
     * Redefine is always off in this overload.
     */
    public static StateMachineBuilder create(Class<?> sourceClass, String descriptorId, boolean withModifyTransition,
                                             boolean withDeleteTransition) {
        return create(sourceClass, descriptorId, withModifyTransition,withDeleteTransition, false);
    }

    public static StateMachineBuilder create(Class<?> sourceClass, String descriptorId, boolean withModifyTransition,
                                             boolean withDeleteTransition, boolean withRedefineTransition) {
        // Supplies the page ids for the CREATED state and for every transition that opens a page.
        StaticViewConfigurations staticViewConfigs = StateMachineUtil.getStaticViewConfigurations(sourceClass);
        // create page transition
        TransitionConfiguration createTransition = new TransitionConfiguration();
        // Each transition configuration gets its own id (staticEdit, staticEdit2, staticEdit3),
        // even though all three open the same edit page.
        createTransition.setId("staticEdit");
        createTransition.setBusinessEntityDescriptorId(descriptorId);
        createTransition.setPageId(staticViewConfigs.edit());
        // The save is attached as a post function, so it belongs to the transition after its edit
        // page.
        createTransition.getPostFunctions().add(getSaveFunction(sourceClass));

        // The enum constant name is the state id that the create transition ends at and every
        // other transition leaves from.
        String createdState = Status.CREATED.toString();
        List<StateMachineNodeBuilder> nodeBuilders = new ArrayList<>();
        List<StateMachineTransitionBuilder> transitionBuilders = new ArrayList<>();
        nodeBuilders.add(initialNode(StateMachineInitialNode.START_POS_X, StateMachineInitialNode.START_POS_Y));
        nodeBuilders.add(state(createdState, Status.CREATED.getUniversalLanguageId(), new BigDecimal("0.2"), new BigDecimal("0.2"))
                .withPageId(staticViewConfigs.view()));
        // This is the only autoTransition here; its source string must match the id of the initial
        // node added above.
        transitionBuilders.add(autoTransition(TRANSITION_CREATE, "wdp/transition_Create")
                .from("INITIAL")
                .to(createdState)
                .withConfiguration(createTransition));

        if (withModifyTransition) {
            // modify page transition
            TransitionConfiguration modifyTransition = new TransitionConfiguration();
            modifyTransition.setId("staticEdit2");
            modifyTransition.setBusinessEntityDescriptorId(descriptorId);
            modifyTransition.setPageId(staticViewConfigs.edit());
            modifyTransition.getPostFunctions().add(getSaveFunction(sourceClass));

            transitionBuilders.add(transition(TRANSITION_MODIFY, "wdp/transition_Modify")
                    .from(createdState)
                    .to(createdState)
                    .withConfiguration(modifyTransition));
        }

        if (withDeleteTransition) {
            // The terminate node is added only when delete is requested, so without delete the
            // machine has no terminal node.
            TerminateNodeBuilder terminateNode = terminateNode(TERMINATE_NODE_GENERATED_ID)
                    .withPosX(new BigDecimal("0.55"))
                    .withPosY(new BigDecimal("0.28"));
            nodeBuilders.add(terminateNode);

            // Unlike the other transitions, delete carries no TransitionConfiguration, so it has
            // no page id and no save function.
            transitionBuilders.add(transition(TRANSITION_DELETE, "wdp/transition_Delete")
                    .from(createdState)
                    .to(terminateNode.getId()));
        }

        if (withRedefineTransition) {
            // redefine page transition
            TransitionConfiguration redefineTransition = new TransitionConfiguration();
            redefineTransition.setId("staticEdit3");
            redefineTransition.setBusinessEntityDescriptorId(descriptorId);
            redefineTransition.setPageId(staticViewConfigs.edit());
            redefineTransition.getPostFunctions().add(getSaveFunction(sourceClass));

            // Configured like modify but marked visible(false); it uses its own label key.
            transitionBuilders.add(transition(TRANSITION_REDEFINE, "wdp/redefiniation")
                    .from(createdState)
                    .to(createdState)
                    .withConfiguration(redefineTransition)
                    .visible(false));
        }

        // Builders are passed in insertion order: initial, CREATED, then terminate if present;
        // transitions follow the same order as the flags.
        StateMachineBuilder stateMachineBuilder = new StateMachineBuilder()
                .withNodes(nodeBuilders.toArray(new StateMachineNodeBuilder[0]))
                .withTransitions(transitionBuilders.toArray(new StateMachineTransitionBuilder[0]));
        return stateMachineBuilder;
    }

    public static Function getSaveFunction(Class<?> entityClass) {
        // The id is module/SimpleName/saveBusinessEntityMethod; for example, class Foo annotated
        // @WebdpModule("wdp") gives "wdp/Foo/saveBusinessEntityMethod". A class without
        // WebdpModule makes getAnnotation return null, which throws NullPointerException.
        Function save = new Function(entityClass.getAnnotation(WebdpModule.class).value()
                +"/"+entityClass.getSimpleName()
                +"/saveBusinessEntityMethod",
                FunctionType.OPERATION, "wdp/50", -1);
        save.setTransactionBoundary(true);
        return save;
    }
}
