package hu.pridatra.webdp.api.statemachine;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessEntityHolderReference;
import hu.pridatra.webdp.model.humantask.HumanTaskInstance;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.model.workflow.WebDPUserTask;
import hu.pridatra.webdp.util.ejb.Cacheable;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is used to execute the transition run time logic. Please, avoid to call the {@link hu.pridatra.webdp.dao.entity.StateMachineTransitionInstanceDao}
 * directly. Admins can list the transition instances and their related states. Normal users can use the {@link hu.pridatra.webdp.service.statemachine.HumanTaskService}
 * for their list on their pending transition. These human tasks only contains tasks with active transitions on them.
 */
public interface StateMachineManagerRemote {

    /**
     * Starts the transition that is represented with the given id. You can choose, to make an INCOME (after responding on the state) and an OUTGO operation on the
     * transition. INCOME transitions must define their target DataGrid page to specify the created new state.
     * The following features will be running in the background:
     * <p/>
     * 1. Checking if the executor (and optional the business entity) has the necessary permission to run this transition.
     * <p/>
     * 2. Applying the Authorizer and EntityAuthorizer on the transition income (toState). If the authorizer cannot authorize this action a Web dp exception will be thrown.
     * <p/>
     * 3. If the transition is INCOME type, the PreCondition will be filtered. If it returns false an info view will be displayed where the condition result can be set.
     * <p/>
     * 4. If the transition is an INCOME transition, then a INCOME typed transition will be created and the Exit actions (pre-function) will be fired.
     * <p/>
     * 5. If the transition is an OUTGO transition, then a INCOME and then an OUTGO typed transition will be created.
     * If the income and outgo states are equal, and all actions are the same, then the exit actions from the INCOME transition will be skipped.
     * If the exit actions has operations and some incorrect declaration were made please do not use this feature, the result will be unexpected.
     * In the most cases the user interface will be displayed for response processing, but this can be configured in modal dialog elements.
     * <p/>
     * If you have such a situation, which taken by third person and then the second person follows with a decline operation, then invoking this method with an
     * popupResponse set to <i>'true'</i>. You can force to the data even if you have configured some as outgo set not to view the UI.
     * <p/>
     * 6. If there is a validator on the transition (Validator Property of the transition), then it will be fired. If there is an invalid state at the end,
     * the user must recreate the dialog with the right data with the next startTransition.
     * <p/>
     * 7. If there is an OUTGO transition then the OUTGO Post-action (post-function) will be fired.
     * <p/>
     * 8. If there is an INCOME transition the the INCOME Post-action (post-function) will be fired.
     * <p/>
     * 9. If an Execution Context has been provided, the same transaction will continue with the current action.
     * If you do not want to have several invalid state please always create a context, commit the changes and call a second method by passing the created context.
     * <p/>
     * The manual fields will be saved if there is 'manual field property' defined in the {@link StateMachineTransition}.
     * <p/>
     * The code elements (<i>the check boxes</i>) from the ui builder will be saved if there are code element checkboxes defined in the {@link StateMachineTransition}.
     *
     * @param holder the transition related business entity
     * @param transitionId the id of the transition
     * @param stateMachineId the state machine where the transition belongs to
     * @param extensionContext the current execution content
     *
     * @return the created transitionInstance. Returns with null if the transition has some start function.
     */

    StateMachineTransitionInstance startTransition(BusinessEntityHolder holder, String transitionId, String stateMachineId, TransitionExecutionContext extensionContext,
                                                   boolean forceStartWithoutPrecondition);

    /**
     * Ends the transition after its user interface was processed. The transition will be closed after the running post
     * function. If there are operations with an error and exceptions has been thrown, then the existens of the entity
     * is checked. If the business entity looks a non-persistent bean (with NULL id for instance), then this transition
     * _and the current themporary data_ will be 'deleted' from the database. Be aware of a UI if it sends
     * non-success message, then this class will be started with finish transaction and will be return with null and
     * without any updates.
     * <p/>
     * The following features will be running in the background:
     * <p/>
     * 1. Applying the Authorizer and EntityAuthorizer on the transition income (toState). If the authorizer cannot authorize this action a Web dp exception will be thrown.
     * <p/>
     * 2. If there is a validator on the transition (Validator Property of the transition), then it will be fired. If there is an invalid state at the end,
     * an exception will be thrown and the whole tranasction will be goes to the rollback.
     * <p/>
     * 3. If there is an OUTGO transition then the OUTGO Post-action (post-function) will be fired.
     * <p/>
     * 4. If there is an INCOME transition the the INCOME Post-action (post-function) will be fired.
     * <p/>
     * 5. The current transitionInstance will be closed.
     * <p/>
     * 6. Run a check to see if any automatic INCOME at the target state exist. If yes, then it will be filled with a transition instance.
     *
     * @param transitionInstance the transitionInstance related to the transition instance
     * @param extensionContext the extension context
     *
     * @return the automatic (the only!) transitionInstance after the current state.
     */
    StateMachineTransitionInstance finishTransition(StateMachineTransitionInstance transitionInstance, TransitionExecutionContext extensionContext) throws ValidationException;


    /**
     * This is the new-transaction counterpart of finishTransition. It returns the automatic
     * transition instance the same way and declares the same ValidationException, so callers
     * handle both alike.
     */
    StateMachineTransitionInstance finishTransitionInNewTransaction(StateMachineTransitionInstance transitionInstance, TransitionExecutionContext extensionContext) throws ValidationException;

    /**
     * This looks up the automatic transition following transitionInstance in a new transaction.
     * The holder bundles the transition, its instance and the context, so they can be processed
     * later.
     */
    AutoTransitionInstanceHolder getAutoTransitionInNewTransaction(StateMachineTransitionInstance transitionInstance, TransitionExecutionContext extensionContext);

    /**
     * Same lookup as getAutoTransitionInNewTransaction, but the transaction comes from the passed
     * context. Choosing between the two decides whether the lookup shares the caller's
     * transaction.
     */
    AutoTransitionInstanceHolder getAutoTransitionInContextDefinedTransaction(StateMachineTransitionInstance transitionInstance, TransitionExecutionContext transactionContext);

    /**
     * Executes all given post function at the current transition.
     *
     * @param transitionInstance which represents an INCOME transition
     *
     * @return the updated transitionInstance or null if already deleted (e.g.: print, but did not convert any PDF files)
     */
    StateMachineTransitionInstance executePostFunctions(StateMachineTransitionInstance transitionInstance, TransitionExecutionContext executionContext);

    /**
     * Returns with the valid transition instances that are related to the given business entity. This method avoids the
     * preliminary checking.
     *
     * @param rootEntity a valid sample POJO with id
     *
     * @return list of possible transtion instances
     */
    List<StateMachineTransition> getTransitions(BusinessEntityHolder rootEntity, Long userId);

    /**
     * Returns whether the statemachine of the given businessEntity uses code retrusterting.
     *
     * @param businessEntityDescriptorName entiy name
     *
     * @return whether the statemachine of the given entity name uses code restructurting
     */
    @Cacheable
    boolean useCodedStateMachine(String businessEntityDescriptorName);

    /**
     * Cached method load the fitted state machine with filtered rules and authorizations.
     *
     * @param descriptor               the entity descriptor
     * @param authorizedPrincipalId    to check. If one of the rules in the entities is not fulfiled, then this
     *                                 will be returns with null.
     *
     * @return the filtered StateMachine via the given argument; otherwise null.
     */
    @Cacheable
    StateMachine getStateMachine(BusinessEntityDescriptor descriptor, Long authorizedPrincipalId);

    /**
     * @param businessEntityHolder
     * @param authorizedPrincipalId
     *
     * @return the filtered StateMachine via the given argument; otherwise null.
     */
    StateMachine getStateMachine(BusinessEntityHolder businessEntityHolder, Long authorizedPrincipalId);


    /**
     * Retrieve the state machine with the given (descriptor)id and check the validation rules and the authorization.
     *
     * @param stateMachineId        the id of the state machine.
     * @param authorizedPrincipalId to check. If one of the rules in the entities is not fulfiled, then this
     *                              will be returns with null.
     *
     * @return the filtered StateMachine via the given argument; otherwise null.
     */
    @Cacheable
    StateMachine getStateMachine(String stateMachineId, Long authorizedPrincipalId);

    /**
     * Cached method load the fitted state machine without filtering.
     *
     * @param descriptor the entity descriptor
     *
     * @return the StateMachine via the given argument; otherwise null.
     */
    @Cacheable
    StateMachine getStateMachine(BusinessEntityDescriptor descriptor);

    /**
     * @param businessEntityHolder
     *
     * @return the StateMachine via the given argument; otherwise null.
     */
    StateMachine getStateMachine(BusinessEntityHolder businessEntityHolder);

    /**
     * Retrieve the state machine with the given (descriptor)id without checkig.
     *
     * @param stateMachineId the id of the state machine.
     *
     * @return the filtered StateMachine via the given argument; otherwise null.
     */
    @Cacheable
    StateMachine getStateMachine(String stateMachineId);

    /**
     * Returns the state machines for the given entity name.
     */
    Set<StateMachine> getStateMachines(String businessEntityName);

    /**
     * Return with all possible target states from the given state. This map is builded for business method validation.
     */
    Set<StateMachineTransition> getAllPositiveCloserTransitions(final String stateId);

    /**
     * Search a not deleted and not hidden state machine with the given id and descriptor id.
     */
    @Cacheable
    StateMachine getStateMachineByIdOrDescriptorId(String stateMachineId, String descriptorId);

    /**
     * Return with the related transition definition of the nested transitionInstance.
     */
    StateMachineTransition getTransitionDefinition(StateMachineTransitionInstance transitionInstance);

    /**
     * Remove all state machines related to the given business entity. It will be physically removed from the DB.
     *
     * @param descriptor - entity descriptor
     * @param context    - the current method execution context
     */
    void deleteStateMachinesByDescriptor(final BusinessEntityDescriptor descriptor, final MethodExecutionContext context);

    void clearFromCache(String stateMachineId);

    /**
     * TODO It is so similar to the method RuleEngine.getAllAppliableRules(). Please merge the implementations.
     * We cannot merge these methods due to the rule set preparation for the fire method.
     *
     * @param preConditionId
     * @param entityBeanHolder
     * @param firingContext
     *
     * @return
     */
    boolean firePreCondition(String preConditionId, BusinessEntityHolder<?> entityBeanHolder, WebdpRule.RuleFiringContext firingContext);

    /**
     * TODO It is so similar to the method RuleEngine.getAllAppliableRules(). Please merge the implementations.
     * We cannot merge these methods due to the rule set preparation for the fire method.
     *
     * @param preConditionId
     * @param entityBeanHolder
     * @param firingContext
     *
     * @return
     */
    List<ValidationResult> firePreConditionWithValidationResults(String preConditionId, BusinessEntityHolder<?> entityBeanHolder, WebdpRule.RuleFiringContext firingContext);

    /**
     * Collects the enabled transitions for the given business entity.
     *
     * @param userId           given executor user id
     * @param entityId         business entity id to executor operation
     * @param firingContext    the given rule firing context
     *
     * @return the enabled transition definition ids
     */
    List<String> getEnabledTransitionIds(String userId, Serializable entityId, WebdpRule.RuleFiringContext firingContext);

    /**
     * This method checks whether the analyzed states has any transitions at the state machine.
     *
     * @param stateMachineId given stateMachine id
     * @param userId         given executor user id
     * @param entity         entity id to executor operation
     * @param firingContext  the given rule firing context
     *
     * @return the states which has at least one transition.
     */
    List<String> getEnabledTransitionIds(final String stateMachineId, final BusinessEntityHolder entity, final Long userId, final WebdpRule.RuleFiringContext firingContext);

    /**
     * This method checks whether the analyzed states has any transitions at the state machine.
     *
     * @param stateMachineId          given stateMachine id
     * @param userId                  given executor user id
     * @param businessEntityReference businessEntity reference to executor operation (Required when entity transitions has to be filtered - i.e. state machine modes i/o, async tasks etc.)
     * @param firingContext           the given rule firing context
     *
     * @return the states which has at least one transition.
     */
    List<String> getEnabledTransitionIds(final String stateMachineId, final BusinessEntityHolderReference businessEntityReference, final Long userId, final WebdpRule.RuleFiringContext firingContext);

    /**
     * Returns the enabled transitions for the user for the given state machine per state. These
     * transitions are filtered by the initialize context and the user rights. Checks user rights on the given entity using the 'operation right'. This method is used in the data grid.
     *
     * @param descriptor the requested business descriptor
     * @param entity     the business entity which has to be checked. (Required only if transitions has to be filtered - i.e. state machine modes i/o, async tasks etc.)
     * @param userId     the executor user ID
     * @param taskList   an existing task list to check the humantask related transitions
     *
     * @return the possible transitions fulfilled all states and rules related to the given business entity.
     */
    List<String> getEnabledTransitionIds(final BusinessEntityDescriptor descriptor, final BusinessEntityHolder entity, final Long userId, final WebdpRule.RuleFiringContext firingContext, final List<HumanTaskInstance> taskList);

    /**
     * Decides whether the given user has a create type transition or not with the given economic organition and investment program parameters.
     * The following constraints will be checked during the operation:
     * <p/>
     * 1. The user whether authorized to run the transition.
     * <p/>
     * 2. The business entity authorization.
     * <p/>
     * 3. The state of the next business entity.
     * <p/>
     * 4. Transition's pre-condition.
     *
     * @param transitionRef          the reference of the transition definition
     * @param userId          the user id
     * @param saveInState     the state where this transition saves the state to the business entity
     * @param entityReference the context of the entity that need to be authorized
     *
     * @return whether the given user can start a transition based on the given parameters or not.
     */
    boolean isCreateTransitionEnabled(final String transitionRef, final Long userId, final String saveInState, final BusinessEntityHolderReference entityReference, final WebdpRule.RuleFiringContext firingContext);

    /**
     * Decides whether the given user has been enabled the given for the given entity or not. The method checks is there any not dead human task.
     * <p/>
     * The following constraints will be checked during the operation:
     * <p/>
     * 1. The user whether authorized to run the transition.
     * <p/>
     * 2. The business entity authorization.
     * <p/>
     * 3. The state of the business entity.
     * <p/>
     * 4. Transition's pre-condition.
     *
     * @param transitionRef        the reference of the transition definition
     * @param stateId              the given working state the user wants to enter
     * @param userId               the id of the user that wants to enter the state
     * @param entityId             the referenced entity's id
     *
     * @return whether the given user can enable a transition based on the given parameters or not.
     */
    boolean isTransitionEnabledOnEntity(final String transitionRef, final String stateId, final Serializable entityId, final Long userId, final WebdpRule.RuleFiringContext firingContext);

    /**
     * Execute an answered transition. The execution has three main steps:
     * <p/>
     * 1. Starting transition. The performed operation depends on the transition type. An INCOME transition just simply
     * start the transition, for an OUTGO transition a positive transition will be also fired due to closing the source
     * transitionInstance.
     * <p/>
     * 2. Filling in transition instance with the fresh decisions of UI. Checking the validation rules here.
     * <p/>
     * 3. Executing the transactional finishing operation of the current transitionInstance. Post-Functions will be fired.
     *
     * @param holder               the business entity
     * @param answeredTransition      the answered transition that item represents an INCOME transition current given context.
     * @param executionContext the opened up execution context that has be to reused. If null, then a new one will be started.
     *
     * @return the new opened valid transition instance or null if there is no new opened transition.
     */
    StateMachineTransitionInstance executeTransition(BusinessEntityHolder holder, StateMachineTransition answeredTransition, TransitionExecutionContext executionContext);


    /**
     * This method executes the manual choice printing for the given transition.
     *
     * @param transitionId the currently executed transitionId
     * @param stateId      the user last state id
     * @param entityId     the stateful business entity id
     *
     * @return whether this transition execution uses the manual choice printing feature.
     */
    Boolean isManualChoicePrinting(String transitionId, String stateId, String entityId, Long userId);

    /**
     * Checks whether the business entity has implemented an IPrintCallback interface, that handles the custom parameters for business entity type.
     * (Business entity type = for example: BondType has own business entity type handler but the Application entities does not.)
     * Also checks if this entity has any custom parameters that handled by custom parameter handler for a spacific print configuration or no. (Caching)
     *
     * @param transitionId the currently executed transitionId
     * @param stateId      the user last state id
     * @param entityId     the stateful business entity id
     *
     * @return whether the business entity has its own implementation for handling custom parameters or not.
     */
    Boolean isCustomParameterHandlingPrinting(String transitionId, String stateId, String entityId, Long userId);


    /**
     * This overload takes the holder's id; the next one takes the holder itself. userId is a
     * String here while most methods in this interface take a Long, so callers must convert.
     * includeTransitionRules chooses whether the transition's rules are evaluated in addition to
     * the authorization check.
     */
    boolean hasAuthorizationAccessToTransition(StateMachineTransition transitionEntity, boolean includeTransitionRules, Serializable holderId, WebdpRule.RuleFiringContext firingContext, String userId);

    /**
     * The argument order differs from the id-based overload: the holder comes last, after userId.
     */
    boolean hasAuthorizationAccessToTransition(StateMachineTransition transitionEntity, boolean includeTransitionRules, WebdpRule.RuleFiringContext firingContext, String userId, BusinessEntityHolder holder);

    /**
     * The entity type is identified by a plain String name, not by a BusinessEntityDescriptor.
     */
    boolean hasOwnStateMachine(String businessEntityType);

    /**
     * Returns the claimable (GROUP) user tasks for the given user.
     *
     * TODO This operation strictly dependent on the JbpmManager interface and should be moved to that in the future.
     *
     * @param userId
     *
     * @return the claimable (GROUP) user tasks for the given user.
     */
    Map<String, WebDPUserTask> getClaimableTaskForTransitionByUser(String userId);
}
