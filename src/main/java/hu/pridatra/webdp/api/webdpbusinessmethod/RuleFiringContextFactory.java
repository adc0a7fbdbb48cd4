/*
 * Builds RuleFiringContextImpl objects, which rules are evaluated against, from four sources: a
 * state machine transition context, a business method execution context, a transition context
 * together with a transition instance, or an existing rule firing context. Every public overload
 * first calls the private helper, which sets the user id, the global parameters as custom
 * variables and the association modification info. Each overload then copies the extra fields its
 * source offers. The transition instance overload also looks up the state machine so that it can
 * disable entity copying for delete transitions.
 */
package hu.pridatra.webdp.api.webdpbusinessmethod;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.statemachine.TransitionExecutionContext;
import hu.pridatra.webdp.model.association.AssociationModificationInfo;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.EJBHelper;

import java.util.List;
import java.util.Map;

public class RuleFiringContextFactory {
    /**
     * The class is used only through its static factory methods, so no instances are created.
     */
    private RuleFiringContextFactory() {}

    /**
     * Szabály érték számítás kontextusának előállítása állapotátmenet végrehajtásához
     */
    public static RuleFiringContextImpl createRuleFiringContext(TransitionExecutionContext executionContext) {
        // Rejects a null context before any of its getters are called.
        Assert.notNull(executionContext, "executionContext must be not null!");

        RuleFiringContextImpl ruleContext = createRuleFiringContext(executionContext.getUserId(),
                executionContext.getGlobalParameters(),
                executionContext.getAssociationModificationInfo(),
                executionContext.getAssociationModificationInfoOfParent());

        // Of the overloads shown, only this one and the copy overload set the application URL, and
        // only this one sets the device type.
        ruleContext.setAppUrl(executionContext.getApplicationUrl());
        ruleContext.setDesktopView(executionContext.isDesktopView());
        ruleContext.setTransitionId(executionContext.getTransitionId());
        ruleContext.setDeviceType(executionContext.getDeviceType());

        return ruleContext;
    }

    /**
     * Szabály érték számítás kontextusának előállítása webdp műveletek végrehajtásához
     */
    public static RuleFiringContextImpl createRuleFiringContext(MethodExecutionContext executionContext) {
        Assert.notNull(executionContext, "executionContext must be not null!");

        // A method execution context may have no transition context, and then each
        // transition-derived argument is null. With a null parameter map the helper leaves the
        // custom variables unset, and it stores null for both association fields.
        RuleFiringContextImpl ruleContext = createRuleFiringContext(executionContext.getUserId(),
                executionContext.getTransitionExecutionContext() == null ?
                    null :
                    executionContext.getTransitionExecutionContext().getGlobalParameters(),
                executionContext.getTransitionExecutionContext() == null ?
                    null :
                    executionContext.getTransitionExecutionContext().getAssociationModificationInfo(),
                executionContext.getTransitionExecutionContext() == null ?
                    null :
                    executionContext.getTransitionExecutionContext().getAssociationModificationInfoOfParent());

        // Without a transition context, desktop view and transition id keep whatever defaults
        // RuleFiringContextImpl gives them.
        if (executionContext.getTransitionExecutionContext() != null) {
            ruleContext.setDesktopView(executionContext.getTransitionExecutionContext().isDesktopView());
            ruleContext.setTransitionId(executionContext.getTransitionExecutionContext().getTransitionId());
        }

        return ruleContext;
    }

    /**
     * A null transition instance yields the same context as the single-argument transition
     * overload.
     */
    public static RuleFiringContextImpl createRuleFiringContext(TransitionExecutionContext executionContext, StateMachineTransitionInstance transitionInstance) {
        RuleFiringContextImpl context = createRuleFiringContext(executionContext);
        if (transitionInstance != null) {
            context.setEntityInfo(transitionInstance.getEntityInfo());
            context.setEventEntity(transitionInstance.getEventEntity());
            context.setEventId(transitionInstance.getEventId());
            // The process instance id is offered to rules as the custom variable
            // "processInstanceId", alongside any global parameters set by the helper.
            context.addCustomVariable("processInstanceId", transitionInstance.getProcessInstanceId());

            // The factory is static, so the state machine manager is fetched through EJBHelper on
            // each call rather than injected.
            StateMachineManager stateMachineManager = EJBHelper.getInstance().getEjb(StateMachineManager.class);
            // The state machine is resolved by the instance's state machine entity id, or by the
            // business entity descriptor id of the instance's entity.
            StateMachine stateMachine = stateMachineManager.getStateMachineByIdOrDescriptorId(transitionInstance.getStateMachineEntityId(), transitionInstance.getEntity().getBusinessEntityDescriptorId());

            StateMachineTransition transitionDef = stateMachine.getTransition(transitionInstance.getTransitionId());
            // Entity copying is disabled exactly when the transition definition is a delete
            // transition, and enabled for every other transition.
            context.setEntityCopyDisabled(transitionDef.isDeleteTransition());
        }
        return context;
    }

    /**
     * Copies an existing context field by field: its custom variables take the place of global
     * parameters, and the listed flags, ids, entity info and comment are carried over. Device type
     * is not among the copied fields.
     */
    public static RuleFiringContextImpl createRuleFiringContext(WebdpRule.RuleFiringContext fromRuleFiringContext) {
        RuleFiringContextImpl ruleFiringContext =  createRuleFiringContext(
                fromRuleFiringContext.getUserId(),
                fromRuleFiringContext.getCustomVariables(),
                fromRuleFiringContext.getAssociationModificationInfo(),
                fromRuleFiringContext.getAssociationModificationInfoOfParent());

        ruleFiringContext.setDocumentListHolder(fromRuleFiringContext.getDocumentListHolder());
        ruleFiringContext.setClearEntityManager(fromRuleFiringContext.clearEntityManager());
        ruleFiringContext.setDesktopView(fromRuleFiringContext.isDesktopView());
        ruleFiringContext.setPropertyIdsToFetch(fromRuleFiringContext.getPropertyIdsToFetch());
        ruleFiringContext.setEntityInfo(fromRuleFiringContext.getEntityInfo());
        ruleFiringContext.setCopyEntityWithoutId(fromRuleFiringContext.isCopyEntityWithoutId());
        ruleFiringContext.setEntityOnlyAsCalculationResult(fromRuleFiringContext.isEntityOnlyAsCalculationResult());
        ruleFiringContext.setFetchEntityBeforeRule(fromRuleFiringContext.isFetchEntityBeforeRule());
        ruleFiringContext.setEntityCopyDisabled(fromRuleFiringContext.isEntityCopyDisabled());
        ruleFiringContext.setUIRuleInInfo(fromRuleFiringContext.getUIRuleInInfo());
        ruleFiringContext.setTransitionId(fromRuleFiringContext.getTransitionId());
        ruleFiringContext.setEventId(fromRuleFiringContext.getEventId());
        ruleFiringContext.setEventEntity(fromRuleFiringContext.getEventEntity());
        ruleFiringContext.setAppUrl(fromRuleFiringContext.getAppUrl());
        ruleFiringContext.setComment(fromRuleFiringContext.getComment());

        return ruleFiringContext;
    }

    /**
     * Shared base of every overload: it creates the context for the given user and fills the
     * parameter and association fields.
     */
    private static RuleFiringContextImpl createRuleFiringContext(Long userId, Map<String, Object> globalParameters, List<AssociationModificationInfo> associationModificationInfo, AssociationModificationInfo associationModificationInfoOfParent) {
        RuleFiringContextImpl firingContext = new RuleFiringContextImpl(userId);
        // Only a non-empty map is stored, so an empty parameter map leaves the custom variables as
        // the constructor made them.
        if (CollectionUtils.isNotEmpty(globalParameters)) {
            firingContext.setCustomVariables(globalParameters);
        }
        // Both association values are stored even when null, so a null in the source also becomes
        // null here.
        firingContext.setAssociationModificationInfo(associationModificationInfo);
        firingContext.setAssociationModificationInfoOfParent(associationModificationInfoOfParent);
        return firingContext;
    }


}
