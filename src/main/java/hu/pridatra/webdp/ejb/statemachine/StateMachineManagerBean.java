/*
 * Runs the state machines of business entities: it resolves an entity's machine, executes
 * transitions and reports which transitions a user may run. startTransition runs preconditions and
 * state checks and follows decision nodes. finishTransition saves in a transaction chosen by the
 * context, runs post functions grouped into transactions at boundary functions, then loops through
 * auto transitions. Event transitions also drive the event entity's own machine, and a positive
 * closer replays the event starter's functions on the main entity. Workflow effects go to the
 * human task manager or to an external engine, depending on the workflow type, and calls that need
 * a new transaction go through the self reference.
 */
package hu.pridatra.webdp.ejb.statemachine;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import hu.pridatra.webdp.api.auditlog.AuditLogManager;
import hu.pridatra.webdp.api.auditlog.EntityRelatedAuditLogParameters;
import hu.pridatra.webdp.api.authorization.AuthorizationData;
import hu.pridatra.webdp.api.authorization.UserAuthorizationManager;
import hu.pridatra.webdp.api.authorization.exception.UnauthorizedAccessException;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessentity.BusinessEntityUtils;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.cache.WebdpCache;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSource;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSourceManager;
import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.api.document.DocumentManager;
import hu.pridatra.webdp.api.evententity.EventEntityManager;
import hu.pridatra.webdp.api.evententity.EventEntityUtil;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.api.humantask.HumanTaskManager;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutor;
import hu.pridatra.webdp.api.spreadsheet.SpreadsheetTemplateManager;
import hu.pridatra.webdp.api.statemachine.AutoTransitionInstanceHolder;
import hu.pridatra.webdp.api.statemachine.FunctionExecutor;
import hu.pridatra.webdp.api.statemachine.IncorrectFieldsException;
import hu.pridatra.webdp.api.statemachine.StateMachineEntityDataManager;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.statemachine.StateMachineManagerRemote;
import hu.pridatra.webdp.api.statemachine.TransitionExecutionContext;
import hu.pridatra.webdp.api.statemachine.config.TransitionConfigurationDataManager;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.api.webdpbusinessmethod.RuleFiringContextFactory;
import hu.pridatra.webdp.api.workflow.WebDPWorkflowException;
import hu.pridatra.webdp.api.workflow.WorkflowEngineManager;
import hu.pridatra.webdp.api.workflow.WorkflowUtils;
import hu.pridatra.webdp.ejb.businessmethod.BaseSaveMethod;
import hu.pridatra.webdp.ejb.businessmethod.DefaultBaseSaveMethod;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.AdditionalEntity;
import hu.pridatra.webdp.model.annotation.ModuleUtils;
import hu.pridatra.webdp.model.association.AssociationModificationInfo;
import hu.pridatra.webdp.model.authorization.AdditionalTransitionAccessAuthorizable;
import hu.pridatra.webdp.model.authorization.Authorizable;
import hu.pridatra.webdp.model.authorization.BusinessEntityAccessAuthorizable;
import hu.pridatra.webdp.model.authorization.EventStateMachineTransitionAccessAuthorizable;
import hu.pridatra.webdp.model.authorization.TransitionAccessAuthorizable;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.comment.CommentEntity;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BaseEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessEntityHolderReference;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.common.ModuleSpecificEntityWithGenId;
import hu.pridatra.webdp.model.component.spreadsheet.SpreadsheetContent;
import hu.pridatra.webdp.model.event.EventDescriptor;
import hu.pridatra.webdp.model.event.EventEntity;
import hu.pridatra.webdp.model.event.IndirectEventInfo;
import hu.pridatra.webdp.model.filter.FilterUtil;
import hu.pridatra.webdp.model.filter.Join;
import hu.pridatra.webdp.model.humantask.HumanTask;
import hu.pridatra.webdp.model.humantask.HumanTaskInstance;
import hu.pridatra.webdp.model.humantask.HumanTaskState;
import hu.pridatra.webdp.model.humantask.HumanTaskTransition;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.model.statemachine.EntityWithInfo;
import hu.pridatra.webdp.model.statemachine.FieldValueToVerify;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineCompositeState;
import hu.pridatra.webdp.model.statemachine.StateMachineDecisionNode;
import hu.pridatra.webdp.model.statemachine.StateMachineEntity;
import hu.pridatra.webdp.model.statemachine.StateMachineFinalNode;
import hu.pridatra.webdp.model.statemachine.StateMachineNode;
import hu.pridatra.webdp.model.statemachine.StateMachineState;
import hu.pridatra.webdp.model.statemachine.StateMachineTerminateNode;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.pridatra.webdp.model.statemachine.TransitionBlockMethod;
import hu.pridatra.webdp.model.statemachine.TransitionType;
import hu.pridatra.webdp.model.statemachine.config.Function;
import hu.pridatra.webdp.model.statemachine.config.FunctionType;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;
import hu.pridatra.webdp.model.statemachine.transexecution.TransitionExecutionRequest;
import hu.pridatra.webdp.model.statemachine.transexecution.TransitionExecutionRequestFactory;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.validation.PreconditionException;
import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.model.workflow.BPMNProcessDefinition;
import hu.pridatra.webdp.model.workflow.BPMNProcessInstance;
import hu.pridatra.webdp.model.workflow.UserTaskInfo;
import hu.pridatra.webdp.model.workflow.WebDPUserTask;
import hu.pridatra.webdp.model.workflow.WorkflowType;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.BeanUtils;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.CommonCodebaseReflectionUtils;
import hu.pridatra.webdp.util.CompareUtils;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.EntityUtils;
import hu.pridatra.webdp.util.ReflectionUtils;
import hu.pridatra.webdp.util.StringUtils;
import hu.pridatra.webdp.util.context.WebdpConversionContext;
import hu.pridatra.webdp.util.ejb.Cacheable;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.FlushModeType;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

/**
 * Stateless session bean with both a local and a remote view. Apart from the cache handle fetched
 * in init, it keeps no state between calls. Every method works only from its arguments, the
 * injected managers and the database, so any pooled instance can serve any call.
 */
@Stateless
@Local(StateMachineManager.class)
@Remote(StateMachineManagerRemote.class)
public class StateMachineManagerBean implements StateMachineManager {

    /**
     * Besides debug and error output, finishTransition logs the elapsed time of every finished
     * transition with the PERF marker.
     */
    private static final Logger logger = LoggerFactory.getLogger(StateMachineManagerBean.class);

    /**
     * Supplies the state machines that are stored as entities, by machine id or by descriptor, and
     * keeps their cache. Descriptors whose machine is coded in the Java class do not go through it
     * (see findStateMachine).
     */
    @EJB
    StateMachineEntityDataManager stateMachineEntityService;

    /**
     * Resolves descriptors by id or by entity, descriptor items by property path, and loads
     * entities by descriptor and id. It is used in nearly every method here.
     */
    @EJB
    BusinessEntityManager businessEntityManager;

    @EJB
    FieldTypeProviderManager fieldTypeProviderManager;

    /**
     * Gives access to the JPA entity manager and to save, merge, delete and JPQL helpers. Several
     * steps clear its persistence context on purpose, to detach entities between the save and the
     * event handling.
     */
    @EJB
    CrudManager crudManager;

    /**
     * Used only in init, to look up the cache of claimable tasks by name.
     */
    @EJB
    private WebdpCacheManager cacheManager;

    /**
     * Fires rules by id: transition preconditions, event preconditions, decision node rules and
     * event data setters. Callers interpret the returned object themselves.
     */
    @EJB
    RuleExecutor ruleExecutor;

    /**
     * Runs configured post functions, and the generated save and delete functions, against a
     * transition instance, either in the current transaction or in a new one.
     */
    @EJB
    FunctionExecutor functionExecutor;

    /**
     * Gives the configured workflow type, which decides between human tasks and an external
     * engine. In the human-task mode it also finds, starts, finishes and cancels human task
     * instances.
     */
    @EJB
    HumanTaskManager humanTaskManager;

    @EJB
    DocumentManager documentManager;

    @EJB
    SpreadsheetTemplateManager spreadsheetTemplateManager;

    @EJB
    UserManager userManager;

    /**
     * Records the start and finish of transitions. Every call to it here catches and logs
     * failures, so auditing never stops a transition.
     */
    @EJB
    AuditLogManager auditLogManager;

    @EJB
    BusinessEntityDataSourceManager businessEntityDataSourceManager;

    /**
     * This bean as seen through the container. finishTransitionInNewTransaction and
     * getAutoTransitionInNewTransaction are called through it, because only a call through the
     * container applies their REQUIRES_NEW attribute; a plain call on this would stay in the
     * caller's transaction.
     */
    @EJB
    StateMachineManager self;

    @EJB
    UserAuthorizationManager authorizationManager;

    @EJB
    EventEntityManager eventEntityManager;

    @EJB
    private TransitionConfigurationDataManager transitionConfigurationDataManager;

    /**
     * Merges the transition's entity tree into the persistence context, and puts new composite
     * entities back in their earlier form when validation fails after the merge.
     */
    @Inject
    MergeHelper mergeHelper;

    /**
     * Per-instance handle to a named cache. It is fetched in init() because injected beans such as
     * cacheManager are not available in the constructor. Per user login name, it maps a transition
     * cache key to the task that user could auto-claim for that transition. Written by
     * isTaskEnabledTransition and read by getClaimableTaskForTransitionByUser.
     */
    private WebdpCache<String, HashMap<String, WebDPUserTask>> claimableTaskForTransitionByUser;

    @PostConstruct
    private void init() {
        // Each bean instance looks the cache up under the same fixed name, so
        // isTaskEnabledTransition and claimWorkflowTask read and write the entries stored under
        // that name.
        claimableTaskForTransitionByUser = cacheManager.getCache("Claimable task for transition by user");
    }

    /**
     * Fetches the user on every call. Several log lines call it only for the login name, so each
     * of them costs one user lookup.
     */
    private User getUser(Long userId) {
        return userManager.findUserById(userId);
    }

    /**
     * Builds the transition instance and runs every check that must pass before anything is saved:
     * the event precondition of a direct event starter, the transition precondition, and whether
     * the entity's current state allows the transition. For a transition into a decision node, it
     * evaluates the node and recursively starts the chosen outgoing transition, returning that
     * instance instead. A failing precondition throws PreconditionException with the transition
     * id. The event entity prepared here is only attached to the instance, and its reference is
     * put on the context for the later steps.
     */
    private StateMachineTransitionInstance startTransition(BusinessEntityHolder entity, StateMachineTransition transition, TransitionExecutionContext context,
                                                   boolean clearPersistentContext) {
        Assert.notNull(entity, "The entity must be not null");
        Assert.notNull(transition, "The transition must be not null");
        Assert.notNull(context, "The transitionExecutionContext must be not null");

        // The state machine id comes from the transition definition and the user id from the
        // context, so later steps can resolve the definition through getTransitionDefinition from
        // the instance alone.
        StateMachineTransitionInstance transitionInstance = new StateMachineTransitionInstance(entity, transition.getStateMachineEntityId(),
                transition.getId(), context.getUserId());

        // Event preparation is considered only when the context carries no event yet and the
        // transition has an event starter type. A context that already refers to an event skips
        // the whole block.
        if (context.getEventRef() == null && EventEntityUtil.hasEventStarterType(transition)) {
            EventDescriptor eventDescriptor = eventEntityManager.findEventDescriptor(transition.getConfiguration().getEventDescriptorId());
            // Only direct events are prepared here. Indirect events are handled in
            // finishTransition, which starts the related entity's initial transition.
            if (EventDescriptor.EventType.DIRECT.equals(eventDescriptor.getType())) {
                // Composite executions never start an event. Otherwise starting is allowed by
                // default, unless an event precondition rule is configured. That rule then
                // decides, except in post-function-only mode, where it is not fired.
                boolean eventStartingAllowed = !context.isComposite();
                if(eventStartingAllowed && transition.getConfiguration() != null && transition.getConfiguration().getEventPreconditionId() != null && !context.isExecuteOnlyPostFunctions()) {
                    Object eventPreconditionResult = ruleExecutor.fireRule(transition.getConfiguration().getEventPreconditionId(), transitionInstance.getEntity(),
                            createRuleFiringContext(transitionInstance, context, clearPersistentContext));
                    // The rule may return null or a Boolean. Null counts as false through the
                    // Boolean.TRUE.equals check below, and any other type is rejected with a
                    // BaseException naming the rule.
                    if (eventPreconditionResult != null && !(eventPreconditionResult instanceof Boolean)) {
                        throw new BaseException("Boolean value expected as the " +
                                "execution result of mvel rule " + transition.getConfiguration().getEventPreconditionId());
                    }
                    eventStartingAllowed = Boolean.TRUE.equals(eventPreconditionResult);
                }
                // Recorded on the instance even when it is false, so later steps can tell that the
                // starter ran without opening an event.
                transitionInstance.setEventStartingAllowed(eventStartingAllowed);
                if (eventStartingAllowed) {
                    // The new event entity carries the main entity's id and descriptor, the event
                    // descriptor and the starter transition id. The context then holds a reference
                    // to it, so nested steps and later rules see the event.
                    EventEntity eventEntity = EventEntityUtil.createEventEntity(entity.getId(), entity.getBusinessEntityDescriptorId(), eventDescriptor, transition.getId());
                    context.setEventRef(new BusinessEntityHolderReference(eventEntity.getBusinessEntityDescriptorId(), eventEntity.getId()));
                    transitionInstance.setEventEntity(eventEntity);
                }
            }
        }

        // Copies the event reference, the indirect event info and the composite flag from the
        // context, so later steps can read them from the instance without the context.
        transitionInstance.setEventRef(context.getEventRef());
        transitionInstance.setIndirectEventInfo(context.getIndirectEventInfo());
        transitionInstance.setComposite(context.isComposite());
        // The precondition is skipped in post-function-only mode. That is the mode
        // executeEventStarterTransitionPostFunctions uses to replay an event starter after its
        // event closed.
        if (transition.getConfiguration() != null && transition.getConfiguration().getPreConditionId() != null && !context.isExecuteOnlyPostFunctions()) {
            // firePreCondition treats a null result as false, and a collection containing any
            // ValidationResult as false as well.
            boolean preconditionResult = firePreCondition(transition.getConfiguration().getPreConditionId(), transitionInstance.getEntity(),
                    createRuleFiringContext(transitionInstance, context, clearPersistentContext));
            if (!preconditionResult) {
                PreconditionException preconditionException = new PreconditionException();
                preconditionException.setTransitionId(transition.getId());
                throw preconditionException;
            }
        }
        // A transition leaving a decision node is reached only through the recursion below, after
        // the preceding transition already passed the state check. The entity's stored state is
        // still the state before the decision, so the check would fail for the node. In
        // post-function-only mode checkTransitionExistenceOnState returns at once.
        if (!((Object) transition.getStartNode() instanceof StateMachineDecisionNode) || context.isExecuteOnlyPostFunctions()) {
            checkTransitionExistenceOnState(transitionInstance, context);
        }

        logger.debug("Transition '{}' started", transitionInstance);
        // The arguments are evaluated before the logger decides whether debug output is on, so the
        // user lookup here runs for every started transition.
        logger.debug("{} [id={}] started the {} transition on the {} entity [id={}]", getUser(transitionInstance.getUserId()).getLoginName(),
                transitionInstance.getUserId(), transitionInstance.toString(), entity.getBusinessEntityDescriptorId(), entity.getId());

        // With auto-claim on, claimWorkflowTask claims the entity's single unassigned workflow
        // task, provided isTaskEnabledTransition recorded that same task as claimable for this
        // transition.
        if (WorkflowUtils.isWorkflowTaskAutoClaimEnabled()) {
            claimWorkflowTask(transition, context);
        }

        // A transition into a decision node is not finished itself. The decision rule picks the
        // outgoing transition, which is started with the same context. evaluateDecisionNode
        // already follows chains of decision nodes, so the transition it returns ends in a state
        // or a final node, and the recursive call does not come back to this branch.
        if ((Object) transition.getFinalNode() instanceof StateMachineDecisionNode) {
            StateMachineTransition transitionDefinition = getTransitionDefinition(transitionInstance);
            StateMachineDecisionNode decisionNode = (StateMachineDecisionNode) (Object) transitionDefinition.getFinalNode();
            StateMachineTransition transitionFromDecisionNode = evaluateDecisionNode(decisionNode, transitionInstance.getEntity(), context);
            if (transitionFromDecisionNode != null) {
                StateMachineTransitionInstance transitionInstanceAfterDecisionNode = startTransition(transitionInstance.getEntity(), transitionFromDecisionNode, context, clearPersistentContext);
                // Later steps use the previous transition id to find the real start state:
                // doFinishTransition restores that state after a failure, and finishHumanTasks
                // chooses the node whose tasks are finished.
                transitionInstanceAfterDecisionNode.setPreviousTransitionId(transitionInstance.getTransitionId());
                return transitionInstanceAfterDecisionNode;
            } else {
                throw new IllegalStateException("Rule of decision node " + decisionNode.getId() + " refers to missing state.");
            }
        }
        // The start is audited only for an existing entity, that is a non-empty entity id on the
        // context. A failing audit is logged and swallowed.
        if (StringUtils.isNotEmpty(context.getEntityId())) {
            try {
                auditLogManager.logTransitionStartedEvent(context);
            } catch (Exception e) {
                logger.error("Cannot create AuditLog for TransitionStarted event (entity descriptor id='" +
                        context.getBusinessEntityDescriptorId() + "', entity id='" + context.getEntityId() + "')!", e);
            }
        }
        return transitionInstance;
    }

    /**
     * Rejects stale or misplaced requests. For an entity with a state and no event, the state in
     * memory must match the database, and the transition must start from that state or from a
     * composite state containing it. For an entity without state and without event, the transition
     * must start at the machine's initial node. Event-bound instances and post-function-only runs
     * skip both checks. The state errors throw ValidationException with the key
     * wdp/entityStateError, and a wrong creation transition throws IllegalStateException.
     */
    private void checkTransitionExistenceOnState(StateMachineTransitionInstance transitionInstance, TransitionExecutionContext transitionExecutionContext) {
        BusinessEntityHolder entity = transitionInstance.getEntity();
        StateMachineTransition transition = getTransitionDefinition(transitionInstance);
        if (transitionExecutionContext.isExecuteOnlyPostFunctions()) {
            return;
        }
        if (entity.getState() != null && transitionInstance.getEventId() == null) {
            // Reads the stored row to catch changes made since the entity was loaded.
            String entityStateFromDb = getEntityStateFromDb(transitionInstance);
            // A null stored state (unsaved entity or no row found) is not treated as a mismatch.
            // Only a different non-null value is: for example, state 'A' in memory and 'B' in the
            // database throws.
            if (entityStateFromDb != null && !Objects.equal(entity.getState(), entityStateFromDb)) {
                throw new ValidationException("wdp/entityStateError", false);
            }
            // Passes when the start node is the entity's state itself, or when it is a composite
            // state whose inner machine contains that state. For example, a composite start node
            // 'C' with inner state 'C1' accepts an entity in 'C1', while a plain start node 'X'
            // rejects it.
            if (!transition.getStartNode().getId().equals(entity.getState()) &&
                    ((Object) transition.getStartNode() instanceof StateMachineCompositeState &&
                            (((StateMachineCompositeState) (Object) transition.getStartNode()).getStateMachine().getState(entity.getState()) == null) || !((Object) transition.getStartNode() instanceof StateMachineCompositeState))) { // i.e. The transition cannot be started from this state
                throw new ValidationException("wdp/entityStateError", false);
            }
        } else if (entity.getState() == null && transitionInstance.getEventId() == null) { // it is the first transition used only for creation
            // Compared against the initial node of the machine found by the instance's machine id,
            // or by the entity's descriptor when there is no id.
            if (!transition.getStartNode().equals(getStateMachineByIdOrDescriptorId(transitionInstance.getStateMachineEntityId(),
                    transitionInstance.getEntity().getBusinessEntityDescriptorId()).getInitialNode())) {
                throw new IllegalStateException("The transition '" + transition + "' cannot be started from initial state");
            }
        }
    }

    /**
     * Returns the state stored in the database, or null. Null comes back for event-bound
     * instances, for unsaved entities (null id, or a negative Long id, which is treated the same
     * way), for entities without state or descriptor, and when no row matches.
     */
    private String getEntityStateFromDb(StateMachineTransitionInstance transitionInstance) {
        if (transitionInstance.getEventId() != null) {
            return null;
        }
        BusinessEntityHolder entity = transitionInstance.getEntity();
        if (entity == null || entity.getId() == null || ((entity.getId() instanceof Long) && (Long) entity.getId() < 0L)
                || entity.getState() == null || entity.getBusinessEntityDescriptorId() == null) {
            return null;
        } else {
            BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(entity.getBusinessEntityDescriptorId());
            String stateInDb = null;
            // The JPQL query names the entity by the simple class name of the descriptor's Java
            // class, which is the JPA default entity name, and binds the id as parameter 1.
            List<String> result = (List<String>) crudManager.runJPQLQuery("select state from " + businessEntityDescriptor.getJavaClass()
                    .getSimpleName() + " where id = ?1", new Object[]{entity.getId()});
            if (!CollectionUtils.isEmpty(result)) {
                stateInDb = result.get(0);
            }
            return stateInDb;
        }
    }

    /**
     * Public entry point of the start step. It looks the transition up by id in the machine named
     * by stateMachineEntityId, or in the descriptor's machine when that id is null, then runs the
     * checks of the private overload. The clearPersistentContext flag is also handed to the rule
     * firing contexts.
     */
    @Override
    public StateMachineTransitionInstance startTransition(BusinessEntityHolder entity, String stateMachineEntityId, String transitionId,
                                                          TransitionExecutionContext context, boolean clearPersistentContext) {
        StateMachineTransition transition = getStateMachineByIdOrDescriptorId(stateMachineEntityId, entity.getBusinessEntityDescriptorId())
                .getTransition(transitionId);
        // A transition id unknown in the machine fails here with a clear message, instead of
        // failing later inside the checks.
        Assert.notNull(transition, "Cannot find transition " + transitionId + " in state machine!");
        StateMachineTransitionInstance transitionInstance = startTransition(entity, transition, context, clearPersistentContext);
        // Clearing after the start detaches whatever the precondition and decision rules loaded,
        // before the caller continues with its own entity copies.
        if (clearPersistentContext) {
            crudManager.getEntityManager().clear();
        }
        return transitionInstance;
    }

    /**
     * Finishes a started transition, then follows auto transitions. Each loop pass saves in the
     * transaction chosen by the context, runs post functions and workflow operations, and asks for
     * a follow-up auto transition, until none is returned. Indirect event starters are redirected
     * first to the related entity's initial transition. The method returns the last instance
     * processed, so callers see the state reached after all auto transitions.
     */
    @Override
    public StateMachineTransitionInstance finishTransition(StateMachineTransitionInstance transitionInstance, TransitionExecutionContext context)
            throws ValidationException {
        // In COMMIT flush mode, queries run by the functions do not flush pending changes first;
        // changes are written at commit or on an explicit flush.
        crudManager.getEntityManager().setFlushMode(FlushModeType.COMMIT);

        User user = getUser(context.getUserId());
        // Later steps read field verifications, custom parameters and spreadsheet contents from
        // the entity info, so an empty info object is supplied when the caller sent none.
        if (transitionInstance.getEntityInfo() == null) {
            transitionInstance.setEntityInfo(new EntityInfo());
        }

        // Start time for the PERF log line written in the finally block below.
        Date perfTransitionStartTime = new Date();
        StateMachineTransition transition = getTransitionDefinition(transitionInstance);

        // Indirect event starters are diverted here, before the normal loop. Post-function-only
        // replays do not enter this branch.
        if (EventEntityUtil.hasEventStarterType(transition) && transition.getConfiguration() != null &&
                transition.getConfiguration().getEventDescriptorId() != null && !context.isExecuteOnlyPostFunctions()) {
            EventDescriptor eventDescriptor = eventEntityManager.findEventDescriptor(transition.getConfiguration().getEventDescriptorId());
            if (eventDescriptor.getType() == EventDescriptor.EventType.INDIRECT) {
                BusinessEntityHolder entity = transitionInstance.getEntity();
                // The event descriptor's relation name is resolved to a relation field of the main
                // entity. Its targetMappedBy, if set, is the field of the related entity that
                // points back to the main entity.
                BusinessEntityDescriptorItem relationField = businessEntityManager.getBusinessEntityItemByPath(businessEntityManager.getBusinessEntity(entity),
                        eventDescriptor.getRelationName());
                RelationFieldDescriptor relationFieldDescriptor = (RelationFieldDescriptor) relationField.getDescriptor();
                String relationBusinessEntityDescriptorId = eventDescriptor.getRelationBusinessEntityDescriptor().getId();
                StateMachine relationStateMachine = getStateMachine(relationBusinessEntityDescriptorId, null);
                StateMachineTransition relationInitialTransition = relationStateMachine.getInitialTransition();

                IndirectEventInfo indirectEventInfo = new IndirectEventInfo(eventDescriptor.getId(),
                        new BusinessEntityHolderReference(entity.getBusinessEntityDescriptorId(), entity.getId()),
                        transition.getId());
                // If the related entity's initial transition has a page or a page rule, it needs
                // the web side. A create-entity request is queued and the current instance
                // returned, without running the save loop for the current transition.
                if (relationInitialTransition.getConfiguration() != null &&
                        (relationInitialTransition.getConfiguration().getPageId() != null || relationInitialTransition.getConfiguration().getPageRuleId() != null)) {
                    TransitionExecutionRequest.CreateEntityTransitionExecutionRequest createEntityTransition = TransitionExecutionRequestFactory
                            .createForCreateEntityTransition(relationBusinessEntityDescriptorId, entity.getId(), entity.getBusinessEntityDescriptorId(),
                                    relationInitialTransition.getId(), relationField.getReferenceName(), relationFieldDescriptor.getTargetMappedBy(), false,
                                    indirectEventInfo, null);
                    transitionInstance.getTransitionExecutionRequests().add(createEntityTransition);
                    return transitionInstance;
                } else {
                    // Otherwise the related entity is created with the user's language and its
                    // initial transition executed at once. The indirect event info travels on the
                    // context, and handleInDirectEvent later turns it into an event entity.
                    BusinessEntityHolder relationEntity = businessEntityManager.createNewEntity(businessEntityManager.getBusinessEntityById(relationBusinessEntityDescriptorId),
                            new WebdpConversionContext(user.getLanguageCode()));
                    if (relationFieldDescriptor.getTargetMappedBy() != null) {
                        setRelation(relationEntity, relationFieldDescriptor.getTargetMappedBy(), entity);
                    }
                    // The fresh context keeps only the user, the new-transaction and job flags,
                    // the indirect event info and the transition id from the caller's context.
                    TransitionExecutionContext relationInitialTransitionContext = new TransitionExecutionContext(context.getUserId());
                    relationInitialTransitionContext.setNewTransactionEnabled(context.isNewTransactionEnabled());
                    relationInitialTransitionContext.setIndirectEventInfo(indirectEventInfo);
                    relationInitialTransitionContext.setTransitionId(relationInitialTransition.getId());
                    relationInitialTransitionContext.setExecutedFromJob(context.isExecutedFromJob());
                    // The instance returned belongs to the related entity, not to the transition
                    // the caller started.
                    return executeTransition(relationEntity, relationInitialTransition, relationInitialTransitionContext);
                }
            }
        }
        // Holds the transition instance being processed. It and currentContext move on to each
        // auto transition in turn.
        StateMachineTransitionInstance currentTransaction = transitionInstance;
        TransitionExecutionContext currentContext = context;
        // Status text for the PERF log line. It changes only after the loop finishes without an
        // exception.
        String transitionStatus = "failed finish";
        try {
            do {
                // In post-function-only mode the save step is skipped, and the loop goes straight
                // to the post functions of an already saved transition.
                if (!currentContext.isExecuteOnlyPostFunctions()) {
                    currentTransaction = finishTransitionInContextDefinedTransaction(currentTransaction, currentContext);
                    // Composite, document-only, direct event starter and closer transitions stop
                    // right after the save. Their post functions and auto transitions are not run
                    // here; only the event starter's functions are replayed when a positive closer
                    // finished an event.
                    if (currentTransaction.isComposite() || currentTransaction.isDocumentOnTransition() ||
                            EventEntityUtil.isDirectEventStarter(currentTransaction) || (EventEntityUtil.isEventCloser(currentTransaction)
                            && !EventEntityUtil.isEventStarterDeleteTransition(currentTransaction))) {
                        executeEventStarterTransitionPostFunctions(currentTransaction, currentContext);
                        break;
                    }
                }
                // Post functions run only for instances without an event id. Event starters have
                // their functions replayed through the event handling instead.
                if (currentTransaction.getEventId() == null) {
                    currentTransaction = executePostFunctions(currentTransaction, currentContext);
                }
                // Called on every pass, even when post functions were skipped; it acts only for
                // external-workflow entities.
                executeWorkflowOperations(currentTransaction);
                // A null holder ends the loop. Otherwise the prepared auto transition instance,
                // with its own copied context, becomes the input of the next pass.
                AutoTransitionInstanceHolder autoTransitionInstanceHolder = getAutoTransitionInContextDefinedTransaction(currentTransaction, currentContext);
                if (autoTransitionInstanceHolder == null) {
                    break;
                }
                currentTransaction = autoTransitionInstanceHolder.getStateMachineTransitionInstance();
                currentContext = autoTransitionInstanceHolder.getExecutionContext();
            } while (currentTransaction != null);
            // The suggestion cache is refreshed once, with the entity as it stands after the last
            // auto transition.
            businessEntityManager.updateEntityItemSuggestionCache(currentTransaction.getEntity());
            transitionStatus = "successfully finished";
            return currentTransaction;
        } finally {
            // Logs the final instance, so the line names the last auto transition. The login name
            // is null when the instance has no user.
            logger.info(MarkerFactory.getMarker("PERF"), String.format("%s [id=%s] %s the %s transition on the %s entity [id=%s] elapsed time %s ms",
                    currentTransaction.getUserId() == null ? null : user.getLoginName(), currentTransaction.getUserId(),
                    transitionStatus, currentTransaction.toString(),
                    currentTransaction.getEntity().getBusinessEntityDescriptorId(), currentTransaction.getEntity().getId(),
                    (new Date().getTime() - perfTransitionStartTime.getTime())));
        }
    }


    /**
     * Acts only for entities marked as workflow entities, and only when the workflow is external.
     * In this order, it completes the user task closed by the transition, pushes the transition's
     * custom process variables, and sends the configured message event.
     */
    private void executeWorkflowOperations(StateMachineTransitionInstance transitionInstance) {
        BusinessEntityHolder businessEntity = transitionInstance.getEntity();
        boolean workflowEntity = businessEntityManager.getBusinessEntity(businessEntity).getWorkflowEntity();
        if (WorkflowUtils.isExternalWorkflow() && workflowEntity) {
            closeWorkflowUserTask(transitionInstance);
            setCustomWorkflowProcessParameters(transitionInstance);
            sendWorkflowMessage(transitionInstance);
        }
    }


    /**
     * Pushes the transition's custom process variables, grouped by process id, into the running
     * process instance found for that definition and this entity. Empty variable maps and
     * processes without a running instance are skipped. Engine failures are logged and do not fail
     * the transition.
     */
    private void setCustomWorkflowProcessParameters(StateMachineTransitionInstance transitionInstance) {
        WorkflowEngineManager workflowEngineManager = getWorkflowEngineManager();
        if (workflowEngineManager != null) {
            // The user's login name is the identity under which every engine call below is made.
            String userName = userManager.findUserById(transitionInstance.getUserId()).getLoginName();
            StateMachineTransition transitionDefinition = getTransitionDefinition(transitionInstance);
            BusinessEntityHolder businessEntity = transitionInstance.getEntity();

            Map<String, Map<String, Object>> transitionProcessVariables = WorkflowUtils.getTransitionSetTypeProcessVariables(transitionDefinition,
                    businessEntity, userName);
            for (String processId : transitionProcessVariables.keySet()) {
                Map<String, Object> variables = transitionProcessVariables.get(processId);
                if (!variables.isEmpty()) {
                    try {
                        String processInstanceId = workflowEngineManager.getProcessInstanceIdByProcessDefinitionAndEntity(
                                processId, businessEntity.getBusinessEntityDescriptorId(), businessEntity.getId().toString(), userName);
                        if (StringUtils.isNotEmpty(processInstanceId)) {
                            workflowEngineManager.setAllVariablesByProcessInstance(
                                    processInstanceId,
                                    variables, userName);
                        }
                    } catch (WebDPWorkflowException e) {
                        logger.error("Setting custom workflow parameters has failed");
                    }
                }
            }
        }
    }

    /**
     * Sends a message event to the process configured on the transition. processMessageIds is
     * either a single id used as both node id and message reference, or 'nodeId:messageReference'.
     * For example, 'catch1:approved' finds the execution waiting at node catch1 of the entity's
     * process and sends the message approved with the SEND variables. Engine failures are logged
     * only.
     */
    private void sendWorkflowMessage(StateMachineTransitionInstance transitionInstance) {
        Assert.notNull(transitionInstance, "transitionInstance must be not null!");

        WorkflowEngineManager workflowEngineManager = getWorkflowEngineManager();
        StateMachineTransition transitionDefinition = getTransitionDefinition(transitionInstance);

        String processId = transitionDefinition.getProcessToSendMessage();
        if (workflowEngineManager != null && StringUtils.isNotEmpty(processId)) {

            // A process to message without message ids is a configuration error and fails here,
            // before any engine call.
            Assert.hasText(transitionDefinition.getProcessMessageIds());

            String userName = userManager.findUserById(transitionInstance.getUserId()).getLoginName();
            BusinessEntityHolder businessEntity = transitionInstance.getEntity();

            String messageInfo = transitionDefinition.getProcessMessageIds();
            String messageId = messageInfo;
            String messageReference = messageInfo;
            if (messageInfo.contains(":")) {
                // The limit -1 keeps a trailing empty part, so 'node:' gives an empty message
                // reference rather than an index error. Only the first two parts are used.
                String[] messageData = messageInfo.split(":", -1);
                messageId = messageData[0];
                messageReference = messageData[1];
            }

            try {
                String processInstanceId = workflowEngineManager.getExecutionIdByProcessDefinitionAndNodeIdAndEntity(
                        processId, messageId, businessEntity.getBusinessEntityDescriptorId(),
                        businessEntity.getId().toString(), userName);

                workflowEngineManager.messageEvent(processInstanceId, messageReference,
                        WorkflowUtils.getTransitionProcessVariables(StateMachineTransition.CustomWorkflowParameter.RunType.SEND,
                                transitionDefinition, businessEntity, userName), userName);
            } catch (WebDPWorkflowException e) {
                logger.error("Sending workflow message has failed");
            }
        }
    }

    /**
     * When a positive closer has finished an event, this reloads the main entity and executes its
     * event-starter transition again in post-function-only mode, so the starter's own functions
     * run now. The requests and generated reports of that run are appended to the current
     * instance, so the caller still receives them.
     */
    private final void executeEventStarterTransitionPostFunctions(
            StateMachineTransitionInstance currentTransaction,
            TransitionExecutionContext parentContext) {
        if (EventEntityUtil.isEventPositiveCloser(getTransitionDefinition(currentTransaction))
                && currentTransaction.getEventId() != null) {
            EventEntity eventEntity = eventEntityManager.findEventEntity(currentTransaction.getEventId());
            // The main entity is read fresh by descriptor and id as stored on the event, not taken
            // from the current instance, which holds the event entity.
            AuditedEntity mainEntity = businessEntityManager.getEntityByDescriptorAndId(eventEntity.getMainEntityDescrId(), eventEntity.getMainEntityId());
            StateMachineTransition eventStarterTransition = getStateMachine(eventEntity.getMainEntityDescrId(), null).getTransition(eventEntity.getEventStarterTransition());

            // The new context copies the addresses, global parameters, pre-save snapshot and job
            // flag of the parent. Entity id, descriptor and transition id point at the main entity
            // and its starter.
            TransitionExecutionContext transitionExecutionContext = new TransitionExecutionContext(currentTransaction.getUserId());
            transitionExecutionContext.setEntityId(mainEntity.getId().toString());
            transitionExecutionContext.setBusinessEntityDescriptorId(mainEntity.getBusinessEntityDescriptorId());
            transitionExecutionContext.setNewTransactionEnabled(parentContext.isNewTransactionEnabled());
            // Post-function-only mode skips the preconditions, the state check and the save, so
            // only the starter's post functions, workflow operations and auto transitions run.
            transitionExecutionContext.setExecuteOnlyPostFunctions(true);
            transitionExecutionContext.setWorkstationIpAddress(parentContext.getWorkstationIpAddress());
            transitionExecutionContext.setServerIpAddress(parentContext.getServerIpAddress());
            transitionExecutionContext.setGlobalParameters(parentContext.getGlobalParameters());
            transitionExecutionContext.setTransitionId(eventStarterTransition.getId());
            transitionExecutionContext.setEntityBeforeSave(parentContext.getEntityBeforeSave());
            transitionExecutionContext.setExecutedFromJob(parentContext.isExecutedFromJob());

            StateMachineTransitionInstance eventStarterTransitionInstance = executeTransition(mainEntity, eventStarterTransition, transitionExecutionContext);
            currentTransaction.getTransitionExecutionRequests().addAll(eventStarterTransitionInstance.getTransitionExecutionRequests());
            currentTransaction.getGeneratedReports().addAll(eventStarterTransitionInstance.getGeneratedReports());
        }
    }

    /**
     * Chooses the transaction of the save step: a new transaction through self when the context
     * enables new transactions, otherwise the caller's transaction.
     */
    public StateMachineTransitionInstance finishTransitionInContextDefinedTransaction(
            StateMachineTransitionInstance transitionInstance, TransitionExecutionContext context)
            throws ValidationException {
        if (context.isNewTransactionEnabled()) {
            return self.finishTransitionInNewTransaction(transitionInstance, context);
        } else {
            return finishTransitionInTransaction(transitionInstance, context);
        }
    }

    /**
     * Container-managed REQUIRES_NEW transaction for the save step. The COMMIT flush mode is set
     * once more inside this transaction before saving.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public StateMachineTransitionInstance finishTransitionInNewTransaction(
            StateMachineTransitionInstance transitionInstance, TransitionExecutionContext context)
            throws ValidationException {
        crudManager.getEntityManager().setFlushMode(FlushModeType.COMMIT);
        return finishTransitionInTransaction(transitionInstance, context);
    }

    /**
     * Save step of a transition. It snapshots the stored entity for audited existing entities,
     * merges the instance's entity tree, stamps the users on new audited entities, applies wizard
     * info and composite siblings, then calls doFinishTransition. Afterwards it restores the owner
     * for composite and document-only runs, hands event transitions and direct event starters to
     * handleDirectEvent, and lets any other transition create or advance an indirect event.
     */
    private StateMachineTransitionInstance finishTransitionInTransaction(
            StateMachineTransitionInstance transitionInstance, TransitionExecutionContext context) {
        Assert.notNull(transitionInstance, "transitionInstance must be not null!");

        // Keeps the unmerged entity, so new composite children can be put back in their earlier
        // form if validation fails after the merge.
        BusinessEntityHolder entityBeforeMerge = transitionInstance.getEntity();
        if (transitionInstance.getEntity() instanceof AuditedEntity && transitionInstance.getEntity().getId() != null) {
            AuditedEntity entityBeforeSave;
            // getOldEntity reads through a data source with its own entity manager, so the
            // snapshot reflects the database and not the instance about to be merged. It becomes
            // the before side of event data and later comparisons.
            entityBeforeSave = getOldEntity(transitionInstance.getEntity().getId(), transitionInstance.getEntity()
                    .getBusinessEntityDescriptorId(), transitionInstance.getEntityInfo(), context.getUserId());
            context.setEntityBeforeSave(entityBeforeSave);
        }
        mergeHelper.mergeEntity(transitionInstance, context.getAssociationModificationInfo(), false, false);
        try {
            // Only a new audited entity (null id) is stamped. Its create user is filled only if
            // still empty, and its last user only when the instance has a user.
            if (((transitionInstance.getEntity().getId() == null) && (transitionInstance.getEntity() instanceof AuditedEntity))) {
                if (((AuditedEntity) transitionInstance.getEntity()).getCreateUser() == null) {
                    ((AuditedEntity) transitionInstance.getEntity()).setCreateUser(getUser(transitionInstance.getUserId()).getLoginName());
                }
                if (transitionInstance.getEntity() instanceof AuditedEntity) {
                    if (transitionInstance.getUserId() != null) {
                        ((AuditedEntity) transitionInstance.getEntity()).setLastUser(getUser(transitionInstance.getUserId()).getLoginName());
                    }
                }
            }

            if (context.getWizardEntityInfo() != null) {
                businessEntityManager.processWizardEntityInfo(transitionInstance.getEntity(), context.getWizardEntityInfo(), transitionInstance.getUserId());
            }

            // For a composition child, puts the entity into its owner's collection before the
            // save, so the save sees the current set of siblings.
            prepareSiblings(transitionInstance.getEntity(), transitionInstance.getEntityInfo(), context, transitionInstance.isComposite());

            // The state change, verification and save happen here; the branches below only decide
            // what follows the save.
            StateMachineTransitionInstance inst = doFinishTransition(transitionInstance, context);

            // Composite and document-only runs only save. The persistence context is cleared,
            // removeSiblings reloads the saved owner onto the entity, and the context is cleared
            // again before the instance is returned.
            if (transitionInstance.isComposite() || transitionInstance.isDocumentOnTransition()) {
                crudManager.clear();
                removeSiblings(transitionInstance.getEntity(), context);
                crudManager.clear();
                return inst;
            } else if (isEventTransition(transitionInstance)
                    || EventEntityUtil.isDirectEventStarter(transitionInstance)) {
                // Event-machine transitions and direct event starters continue in
                // handleDirectEvent. Its result may be a different instance; for a starter it is
                // the new instance bound to the event.
                beforeHandleDirectEvent(transitionInstance, context);
                // detach all managed entities before handling the event
                crudManager.clear();
                return handleDirectEvent(transitionInstance, context);
            } else {
                // Any other transition may create an indirect event, when it carries indirect
                // event info, or advance an open indirect event of the entity.
                handleInDirectEvent(transitionInstance, context);

                return inst;
            }
        } catch (ValidationException e) {
            // restore new entities
            mergeHelper.restoreNewCompositeEntities(transitionInstance.getEntity(), entityBeforeMerge, transitionInstance.getEntityInfo());

            // The validation error is rethrown unchanged after the restore, so callers see the
            // original messages.
            throw e;
        } catch (Exception e) {
            // Anything else, checked or unchecked, is wrapped in BaseException with the original
            // as cause.
            throw new BaseException("Transition execution failed!", e);
        } finally {
            if (transitionInstance.isComposite()) {
            }
        }
    }

    /**
     * True only when the descriptor names a client definition field that is a to-one reference
     * relation. Then handleDirectEvent stores the referenced entity on the event as its primary
     * entity.
     */
    private boolean mustSaveClientDefinitionValuesIntoEvent(BusinessEntityDescriptor mainEntityDescr) {
        if (mainEntityDescr.getClientDefinition() != null) {
            BusinessEntityDescriptorItem item = businessEntityManager.getBusinessEntityItemByPath(mainEntityDescr.getId(), mainEntityDescr.getClientDefinition());
            if (FieldType.RelationField.name().equals(item.getFieldType())
                    && item.getDescriptor() instanceof RelationFieldDescriptor
                    && RelationFieldDescriptor.BusinessEntityRelationKind.REFERENCE.equals(((RelationFieldDescriptor) item.getDescriptor()).getRelationKind())
                    && RelationFieldDescriptor.BusinessEntityRelationType.isToOneRelationType(((RelationFieldDescriptor) item.getDescriptor()).getRelationType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs only when mustSaveClientDefinitionValuesIntoEvent holds, the same condition under which
     * handleDirectEvent later reads that relation after the context has been cleared.
     */
    private void beforeHandleDirectEvent(StateMachineTransitionInstance mainTransInstance,
                                         TransitionExecutionContext mainTec) {
        BusinessEntityDescriptor mainEntityDescr = businessEntityManager.getBusinessEntityById(mainTransInstance.getEntity().getBusinessEntityDescriptorId());

        if (mustSaveClientDefinitionValuesIntoEvent(mainEntityDescr)) {
            // resolve the client definition relation before the persistence context is cleared
            BusinessEntityUtils.callRelationGetterMethodsOfEntity(mainTransInstance.getEntity(),
                    Arrays.asList(mainEntityDescr.getClientDefinition()));
        }
    }

    /**
     * Drives the event entity's own machine for a main-entity transition. A starter creates the
     * event entity if needed and sets it, and the main entity, to the event machine's first state.
     * A transition inside an event picks the event transition 'reject', 'approve' or 'modify' from
     * its closer type. Both record the modified data and the primary entity on the event and run
     * the event transition. A positive closer then replays the starter on the main entity and, in
     * the human-task mode, finishes and starts tasks.
     */
    private StateMachineTransitionInstance handleDirectEvent(StateMachineTransitionInstance mainTransInstance,
                                                       TransitionExecutionContext mainTec) {
        User user = userManager.findUserById(mainTransInstance.getUserId());
        StateMachineTransition transition = getTransitionDefinition(mainTransInstance);
        // A transition that neither starts an event nor runs inside one is returned unchanged.
        if (!EventEntityUtil.hasEventStarterType(transition)
                && mainTransInstance.getEventId() == null) {
            return mainTransInstance;
        }

        EventEntity eventEntity = mainTransInstance.getEventEntity();
        // For an existing event the in-memory copy is merged back, because the caller cleared the
        // persistence context. Without a copy, the event is loaded by id.
        if (mainTransInstance.getEventId() != null) {
            // refresh
            if (eventEntity != null) {
                eventEntity = crudManager.merge(eventEntity);
            } else {
                eventEntity = eventEntityManager.findEventEntity(mainTransInstance.getEventId());
            }
        }
        // The descriptor comes from the event when there is one, otherwise from the transition
        // configuration of the starter.
        EventDescriptor eventDescriptor = null;
        if (eventEntity != null) {
            eventDescriptor = eventEntity.getEventDescriptor();
        } else {
            eventDescriptor = eventEntityManager.findEventDescriptor(transition.getConfiguration().getEventDescriptorId());
        }
        BusinessEntityDescriptor mainEntityDescr = businessEntityManager.getBusinessEntityById(mainTransInstance.getEntity().getBusinessEntityDescriptorId());
        // The snapshot taken before the merge is the before side of the modified data. For an
        // initial event on a new entity there is no snapshot, so a fresh instance of the
        // descriptor's class stands in.
        BusinessEntityHolder<?> originalEntity = mainTec.getEntityBeforeSave();
        if (originalEntity == null
                && EventEntityUtil.isInitialEvent(eventEntity)) {
            // this can be occur on new entity where the entityOld not set
            originalEntity = BusinessEntityUtils.instantiateEntity(mainEntityDescr);
        }

        Assert.notNull(eventDescriptor, "EventDescriptor must be not null");
        Assert.notNull(eventDescriptor.getStateMachineEntity(), "The stateMachine must be set on EventDescriptor(" + eventDescriptor.getId() + ")");

        // The machine of the event descriptor, resolved by id; its initial transition defines the
        // event's first state.
        StateMachine eventStateMachine = getStateMachineByIdOrDescriptorId(eventDescriptor.getStateMachineEntity().getId(), null);
        StateMachineTransition eventEntityTransition;
        if (EventEntityUtil.hasEventStarterType(transition)) {
            if (eventEntity == null) {
                Serializable id = mainTransInstance.getEntity().getId();
                eventEntity = EventEntityUtil.createEventEntity(id != null ? id.toString() : null,
                        mainEntityDescr.getId(), eventDescriptor, transition.getId());
            }
            // Direct event handling
            eventEntityTransition = getStateMachine(eventEntity.getBusinessEntityDescriptorId(), null).getInitialTransition();
            // The final node of the event machine's initial transition is the state both the event
            // and the main entity take while the event is open; the main entity's state is
            // overwritten with it below.
            String finalState = eventStateMachine.getInitialTransition().getFinalNode().getId();
            eventEntity.setEventState(finalState);

            // When the starter blocks itself under its own block method, for example with
            // ALL_TRANSITIONS or no method at all, the main entity's last modification time is
            // recorded on the event.
            if (originalEntity instanceof BaseEntity
                    && isBlockedTransition(transition, Lists.newArrayList(transition))) {
                eventEntity.setMainEntityLastTime(((BaseEntity) originalEntity).getLastTime());
            }

            mainTransInstance.getEntity().setState(finalState);
        } else {
            // Inside an event, the event's state follows the main transition's final node. The
            // event transition name comes from the closer type: a negative closer gives reject, a
            // positive closer approve, and any other transition modify.
            eventEntity.setEventState(getTransitionDefinition(mainTransInstance).getFinalNode().getId());
            String transitionName;
            if (EventEntityUtil.isEventNegativeCLoser(transition))
                transitionName = "reject";
            else if (EventEntityUtil.isEventPositiveCloser(transition))
                transitionName = "approve";
            else
                transitionName = "modify";
            eventEntityTransition = getStateMachine(eventEntity.getBusinessEntityDescriptorId(), null).getTransition(transitionName);
        }
        // refreshing modifiedData...
        Map<String, AssociationModificationInfo> assocInfoMap = null;
        // Association changes are keyed by the owner's association field name, so
        // createModifiedData can match them to the fields it compares.
        if (CollectionUtils.isNotEmpty(mainTec.getAssociationModificationInfo())) {
            assocInfoMap = new HashMap<>();
            for (AssociationModificationInfo assocInfo : mainTec.getAssociationModificationInfo()) {
                assocInfoMap.put(assocInfo.getReferenceNameOfAssociationFieldDescriptorOfOwnerEntity(), assocInfo);
            }
        }
        // The difference between the snapshot and the current entity is stored both as an object
        // and as XML.
        eventEntity.setModifiedData(eventEntityManager.createModifiedData(originalEntity,
                mainTransInstance.getEntity(), mainTransInstance.getEntityInfo(), assocInfoMap));
        eventEntity.setModifiedDataXml(EntityUtils.toXml(eventEntity.getModifiedData()));

        BusinessEntityHolder<?> primaryEntity = null;
        // Primary entity id, descriptor and association are filled only for a to-one client
        // definition reference. Without a referenced entity all three stay null.
        if (mustSaveClientDefinitionValuesIntoEvent(mainEntityDescr)) {
            primaryEntity = (BusinessEntityHolder<?>) ReflectionUtils.invokeGetterByFieldName(
                    mainEntityDescr.getClientDefinition(), mainTransInstance.getEntity());
        }
        Object primaryId = primaryEntity == null ? null : BusinessEntityUtils.getIdFromEntity(primaryEntity);
        eventEntity.setPrimaryEntityId(primaryId == null ? null : primaryId.toString());
        eventEntity.setPrimaryEntityDescrId(primaryEntity == null ? null : primaryEntity.getBusinessEntityDescriptorId());
        eventEntity.setPrimaryAssociation(primaryId == null ? null : mainEntityDescr.getClientDefinition());

        // Context copied from the main one but aimed at the event entity and its chosen
        // transition, with new transactions off and the job flag kept. The entity id is null for
        // an event not yet saved.
        TransitionExecutionContext tec = mainTec.copy(eventEntity.getBusinessEntityDescriptorId(), eventEntity.getId() == null ? null : eventEntity.getId().toString(), eventEntityTransition.getId(), null, null, false, true, false, mainTec.isExecutedFromJob());
        // Started and finished in two calls rather than through executeTransition, so the comment,
        // its description and the navigation request can be copied onto the event instance in
        // between.
        StateMachineTransitionInstance eventEntityTransitionInstance = startTransition(eventEntity, eventEntityTransition, tec, false);
        eventEntityTransitionInstance.setComment(mainTransInstance.getComment());
        eventEntityTransitionInstance.setCommentDescription(mainTransInstance.getCommentDescription());
        eventEntityTransitionInstance.setNavigationRequest(mainTransInstance.getNavigationRequest());
        eventEntityTransitionInstance = finishTransition(eventEntityTransitionInstance, tec);
        // A navigation request set by the event transition's functions is passed back to the main
        // instance.
        mainTransInstance.setNavigationRequest(eventEntityTransitionInstance.getNavigationRequest());


        eventEntity = (EventEntity) eventEntityTransitionInstance.getEntity();
        // For a starter, the returned instance stands for the open event. It carries the main
        // entity, the event machine's id and initial transition, and the event reference, which is
        // also written to the main context along with the machine id.
        if (EventEntityUtil.hasEventStarterType(transition)) {
            Long eventId = eventEntity.getId();
            StateMachineTransitionInstance eventStateMachineStartTransitionInstance = new StateMachineTransitionInstance(mainTransInstance.getEntity(),
                    eventStateMachine.getStatMachineEntityId(),
                    eventStateMachine.getInitialTransition().getId(),
                    mainTec.getUserId());
            eventStateMachineStartTransitionInstance.setEntityInfo(new EntityInfo());
            eventStateMachineStartTransitionInstance.setEventRef(new BusinessEntityHolderReference(eventEntity.getBusinessEntityDescriptorId(), eventId));
            eventStateMachineStartTransitionInstance.setEventEntity(eventEntity);
            mainTec.setEventRef(eventStateMachineStartTransitionInstance.getEventRef());
            mainTec.setStateMachineId(eventStateMachine.getStatMachineEntityId());

            // If the starter closed a user task and is marked nextTaskOnEvent, that task's process
            // receives the event id and the event type as variables.
            WebDPUserTask userTask = closeWorkflowUserTask(mainTransInstance);
            if (userTask != null && transition.isNextTaskOnEvent()) {
                Map<String, Object> eventIdVariable = new HashMap<>();
                eventIdVariable.put("eventId", eventId);
                eventIdVariable.put("eventType", eventDescriptor.getType().name());
                getWorkflowEngineManager().addVariables(userTask.getProcessInstanceId(), eventIdVariable, user.getLoginName());
            }

            // send workflow event
            startWorkflowProcess(mainTransInstance, mainTec);

            // Clears the persistence context, so nothing from this run stays managed when the
            // event-bound instance is returned.
            crudManager.getEntityManager().clear();
            return eventStateMachineStartTransitionInstance;
        } else if (EventEntityUtil.isEventPositiveCloser(transition)) {
            // executing post-function of eventStarter initial transaction..
            finishEventStarterTransition(eventEntity, mainTransInstance, mainTec);

            // In the human-task mode the main entity is reloaded after the replay. Tasks tied to
            // the closer transition are finished, and tasks of the starter's final state are
            // started.
            if (WorkflowType.PRIDATRA.equals(humanTaskManager.getWorkflowType())) {
                StateMachineTransition eventStarterTransition = getStateMachine(eventEntity.getMainEntityDescrId(), null).getTransition(eventEntity.getEventStarterTransition());
                // reload the main entity after the event
                AuditedEntity entityAfterEvent = businessEntityManager.getEntityByDescriptorAndId(eventEntity.getMainEntityDescrId(), eventEntity.getMainEntityId());
                finishHumanTasks(transition.getId(), null, transition.getStartNode(),
                        transition.getFinalNode(), entityAfterEvent,
                        mainTransInstance.getUserId(), mainTec);
                startHumanTasks(eventStarterTransition,
                        (StateMachineState) eventStarterTransition.getFinalNode(),
                        entityAfterEvent, mainTransInstance.getUserId());
            }
        }

        // Under external workflow, every closer completes the user task it closes and removes the
        // event id and event type variables from that task's process.
        if (EventEntityUtil.isEventCloser(transition)
                && WorkflowType.EXTERNAL.equals(humanTaskManager.getWorkflowType())) {
            WebDPUserTask userTask = closeWorkflowUserTask(mainTransInstance);
            if (userTask != null) {
                getWorkflowEngineManager().deleteVariable(userTask.getProcessInstanceId(),
                        "eventId", user.getLoginName());
                getWorkflowEngineManager().deleteVariable(userTask.getProcessInstanceId(),
                        "eventType", user.getLoginName());
            }
        }
        return mainTransInstance;
    }

    /**
     * Replays the event starter on the main entity after its event closed positively. The main
     * entity is loaded, or instantiated when an initial event created it. For a direct event the
     * event's modified data is applied, state and last transition are set, and the entity is
     * merged. Then a delete starter deletes the entity and runs the functions after the delete; a
     * starter without configuration saves through a default save method; any other runs its first
     * transaction from the save function on. Generated reports go to the parent instance.
     */
    private void finishEventStarterTransition(EventEntity eventEntity, StateMachineTransitionInstance parentTransInstance, TransitionExecutionContext parentContext) {
        // kikeressuk az event starter allapotgepet
        StateMachine eventStarterSM = getStateMachine(eventEntity.getMainEntityDescrId(), null);
        // The starter is looked up by the transition id the event stored when it was started.
        StateMachineTransition eventStarterTransition = eventStarterSM.getTransition(eventEntity.getEventStarterTransition());
        Long userId = parentContext.getUserId();

        // Set when the event itself creates the main entity. That entity then gets an id only
        // through the merge below.
        boolean isInitialEvent = false;
        AuditedEntity mainEntity;                        // az esemenyentitassal relaciban levo fo entitas
        if (eventEntity.getMainEntityId() != null) {     // ha letezik az entitas
            // betoltjuk
            mainEntity = businessEntityManager.getEntityByDescriptorAndId(eventEntity.getMainEntityDescrId(), eventEntity.getMainEntityId());
        } else if (EventEntityUtil.isInitialEvent(eventEntity)) { // ha letrehozo esemenyunk van (initial event), de meg nem jott letre az erintett entitas, akkor ideiglenes objektumot hozunk letre
                    isInitialEvent = true;
                    mainEntity = (AuditedEntity) BusinessEntityUtils.instantiateEntity(businessEntityManager.getBusinessEntityById(eventEntity.getMainEntityDescrId()));
        } else {
            throw new IllegalStateException("eventEntity.getMainEntityId() must be not null!");
        }

        // Only a direct event carries changed data for the main entity; an indirect event changes
        // only state and last transition further down.
        if (EventDescriptor.EventType.DIRECT == eventEntity.getEventDescriptor().getType()) { // direkt esemenynel frissitjuk az entitast
            // frissitjuk az entitast
            EntityWithInfo<?> updatedData = eventEntityManager.updateWithEvent(mainEntity, null, eventEntity);
            // updateWithEvent returns the main entity with the event's modified data applied,
            // together with matching entity info.
            mainEntity = (AuditedEntity) updatedData.getEntity();
            // beallitjuk az allapotot
            mainEntity.setState(eventStarterTransition.getFinalNode().getId());
            // The state becomes the starter's final node, the state the starter would have set had
            // it completed at once.
            mainEntity.setLastTransition(eventStarterTransition.getId());

            EntityInfo mainEntityInfo = updatedData.getEntityInfo();
            // The database snapshot is taken only when the main entity already exists. An initial
            // event has none, so the starter runs without a before copy.
            final AuditedEntity entityBeforeSave = (eventEntity.getMainEntityId() != null) ? getOldEntity(mainEntity.getId(), mainEntity.getBusinessEntityDescriptorId(), mainEntityInfo, userId) : null;
            // Merged with the event id. The merged entity and info replace the working copies for
            // all later steps.
            EntityWithInfo merged = mergeHelper.mergeEntity(mainEntity, mainEntityInfo, eventEntity.getId());
            mainEntity = (AuditedEntity) merged.getEntity();
            mainEntityInfo = merged.getEntityInfo();

            // The new main entity's id is written back to the event and the event saved, so it
            // points at the entity it created.
            if (isInitialEvent) {
                eventEntity.setMainEntityId(mainEntity.getId().toString());
                MethodExecutionContext mec = new MethodExecutionContext(userId);
                eventEntity = crudManager.save(eventEntity, mec);
            }

            // Context for the replay on the main entity, aimed at the starter transition; the
            // new-transaction and job flags come from the parent.
            TransitionExecutionContext tec = parentContext.copy(mainEntity.getBusinessEntityDescriptorId(),
                    mainEntity.getId().toString(), eventStarterTransition.getId(), null, null, true, true, parentContext.isNewTransactionEnabled(), parentContext.isExecutedFromJob());
            tec.setEntityBeforeSave(entityBeforeSave);
            // Delete starter: deleteEntityAndAssociatedEntities removes comments, documents,
            // spreadsheet contents and then the entity itself. With a configuration, the first
            // transaction's functions after the save function run next, then every later
            // transaction.
            if (eventStarterTransition.isDeleteTransition()) {
                StateMachineTransitionInstance ti = new StateMachineTransitionInstance(mainEntity, eventStarterSM.getStatMachineEntityId(),
                        eventStarterTransition.getId(), userId);
                ti.setEntityInfo(mainEntityInfo);
                deleteEntityAndAssociatedEntities(ti, tec);

                if (eventStarterTransition.getConfiguration() != null) {
                    // a delete tranzakcio fuggvenyei:
                    executeTransaction(getFunctionsAfterDeleteInFirstTransaction(ti), ti, tec, false);
                    // delete-hez kapcsolodo kovetkezo tranzakciok:
                    List<List<Function>> transactionsAfterFirstTransaction = getTransactionsAfterFirstTransaction(
                            eventStarterTransition.getConfiguration().getPostFunctions());
                    executeTransactions(transactionsAfterFirstTransaction, ti, tec);
                }
                // Reports generated during the replay are handed to the caller's instance.
                parentTransInstance.getGeneratedReports().addAll(ti.getGeneratedReports());
            } else if (eventStarterTransition.getConfiguration() == null) { // ha nincs configuration, akkor sima save-vel mentjuk az entitast
                // The default save method runs with the replay context and the merged entity info,
                // so it sees the entity as updated from the event.
                MethodExecutionContext mec = new MethodExecutionContext(userId, tec);
                mec.setEntityInfo(mainEntityInfo);
                BaseSaveMethod<AuditedEntity<Serializable>, AuditedEntity<Serializable>> saveMethod
                        = new DefaultBaseSaveMethod<AuditedEntity<Serializable>, AuditedEntity<Serializable>>("");
                saveMethod.setExecutionContext(mec);
                saveMethod.execute(mainEntity);
            } else {
                StateMachineTransitionInstance ti = new StateMachineTransitionInstance(mainEntity, eventStarterSM.getStatMachineEntityId(),
                        eventStarterTransition.getId(), userId);
                ti.setEntityInfo(mainEntityInfo);
                // Only the first transaction, from the save function on, runs here; later
                // transactions of the starter do not run in this branch.
                executeTransaction(getSaveAndRemainingFunctionsInFirstTransaction(ti), ti, tec, false);

                parentTransInstance.getGeneratedReports().addAll(ti.getGeneratedReports());
            }
        } else {
            // Indirect event: nothing from the event is applied to the main entity, only the
            // delete or the state change below.
            if (eventStarterTransition.isDeleteTransition()) {
                StateMachineTransitionInstance ti = new StateMachineTransitionInstance(mainEntity, eventStarterSM.getStatMachineEntityId(),
                        eventStarterTransition.getId(), userId);
                TransitionExecutionContext tec = parentContext.copy(mainEntity.getBusinessEntityDescriptorId(),
                        mainEntity.getId().toString(), eventStarterTransition.getId(), null, null, true, true, parentContext.isNewTransactionEnabled(), parentContext.isExecutedFromJob());
                // Same delete path as for a direct event, but without entity info and without a
                // pre-save snapshot.
                deleteEntityAndAssociatedEntities(ti, tec);

                if (eventStarterTransition.getConfiguration() != null) {
                    // a delete tranzakcio fuggvenyei:
                    executeTransaction(getFunctionsAfterDeleteInFirstTransaction(ti), ti, tec, false);
                    // delete-hez kapcsolodo kovetkezo tranzakciok:
                    List<List<Function>> transactionsAfterFirstTransaction = getTransactionsAfterFirstTransaction(
                            eventStarterTransition.getConfiguration().getPostFunctions());
                    executeTransactions(transactionsAfterFirstTransaction, ti, tec);
                }
                parentTransInstance.getGeneratedReports().addAll(ti.getGeneratedReports());
            } else {
                // beallitjuk az allapotot
                mainEntity.setState(eventStarterTransition.getFinalNode().getId());
                mainEntity.setLastTransition(eventStarterTransition.getId());
                
                // az event starter allapotgep vegere erve lefuttatjuk az allapotgeppel egyutt kapott post functiokat
                TransitionExecutionContext tec = parentContext.copy(mainEntity.getBusinessEntityDescriptorId(),
                        mainEntity.getId().toString(), eventStarterTransition.getId(), null, null, true, true, parentContext.isNewTransactionEnabled(), parentContext.isExecutedFromJob());
                StateMachineTransitionInstance ti = new StateMachineTransitionInstance(mainEntity, eventStarterSM.getStatMachineEntityId(),
                        eventStarterTransition.getId(), userId);
                // An indirect event carries no modified data for the main entity, so the replay
                // starts with empty entity info.
                ti.setEntityInfo(new EntityInfo());
                // a 0. tranzakció fuggvenyei:
                executeTransaction(getSaveAndRemainingFunctionsInFirstTransaction(ti), ti, tec, false);

                parentTransInstance.getGeneratedReports().addAll(ti.getGeneratedReports());
            }
        }
    }

    /**
     * Drops the first element of the save-and-remaining list, normally the save function itself.
     * For example, priorities [10 save, 20, 30] give [20, 30].
     */
    private List<Function> getFunctionsAfterDeleteInFirstTransaction(StateMachineTransitionInstance transitionInstance) {
        return Lists.newArrayList(Iterables.skip(getSaveAndRemainingFunctionsInFirstTransaction(transitionInstance), 1));
    }

    /**
     * Skips the first partition, leaving the transactions after the first boundary. For example,
     * three partitions give the last two; zero or one partition gives an empty list.
     */
    private List<List<Function>> getTransactionsAfterFirstTransaction(List<Function> postFunctions) {
        return Lists.newArrayList(Iterables.skip(partitionByTransactionBoundary(postFunctions), 1));
    }

    /**
     * A post function-oket tranzakcios hatarok szerint particionalja, es az elso tranzakcio
     * fuggvenyeit adja vissza a mento fuggvenytol kezdve.
     * Ures listat ad, ha nincs konfiguracio, post function vagy mento fuggveny.
     *
     * @param transitionInstance az allapotvaltas peldany.
     * @return az elso tranzakcio fuggvenyei.
     */
    private List<Function> getSaveAndRemainingFunctionsInFirstTransaction(StateMachineTransitionInstance transitionInstance) {
        StateMachineTransition transitionDefinition = getTransitionDefinition(transitionInstance);
        if (!(transitionDefinition.getConfiguration() == null
                || CollectionUtils.isEmpty(transitionDefinition.getConfiguration().getPostFunctions()))) {
            // The configured list is copied before sorting, so the transition configuration keeps
            // its own order.
            List<Function> postFunctions = Lists.newArrayList(transitionDefinition.getConfiguration().getPostFunctions());
            Collections.sort(postFunctions);
            // getSaveFunction throws IllegalStateException when the configuration has no save
            // function.
            Function saveFunction = getSaveFunction(transitionInstance);
            if (saveFunction != null) {
                // Keeps only the first partition, then removes the functions whose priority is
                // below the save's. For example, [5, 10 save, 20 boundary | 30] gives [10, 20].
                List<Function> firstTransaction = Iterables.getFirst(partitionByTransactionBoundary(postFunctions), null);
                Iterables.removeIf(firstTransaction, new Predicate<Function>() {
                    @Override
                    public boolean apply(Function function) {
                        return function.getPriority() < saveFunction.getPriority();
                    }
                });
                return firstTransaction;
            }
        }
        return Collections.<Function>emptyList();
    }

    /**
     * For a composition child, rebuilds the owner's child collection so that it holds the current
     * siblings and this entity. An owner that is loaded but unsaved gets a new empty set;
     * otherwise the owner is reloaded with the collection fetched and set back on the entity. Then
     * removed ids are dropped, new and modified composites added, and the entity placed in the set
     * as its current instance.
     */
    private void prepareSiblings(BusinessEntityHolder<?> entity, EntityInfo entityInfo, 
            TransitionExecutionContext context, boolean isCompositeExecution) {
        
        if (context.getAssociationModificationInfoOfParent() != null) {
                AssociationModificationInfo info = context.getAssociationModificationInfoOfParent();
                
                // composition eseten a tulajdonos gyujtemenyeben frissitjuk a testvereket es az entitast
                BusinessEntityDescriptorItem assocFieldDescrOfOwnerEntity = businessEntityManager
                        .getBusinessEntityDescriptorItemById(info.getAssociationFieldDescriptorOfOwnerEntity());
                
                // Only composition associations are rebuilt; other associations are left to the
                // save.
                if (assocFieldDescrOfOwnerEntity.isComposition()) {
                    RelationFieldDescriptor fieldDescr = (RelationFieldDescriptor) assocFieldDescrOfOwnerEntity.getDescriptor();
                    // The owner is read through the child's targetMappedBy field, the child's
                    // reference back to its owner.
                    BusinessEntityHolder assocOwner = (BusinessEntityHolder) ReflectionUtils.invokeGetterByFieldName(fieldDescr.getTargetMappedBy(), entity);
                    if (assocOwner != null) {
                        Set<BusinessEntityHolder> entitites = new HashSet<BusinessEntityHolder>();
                        // A lazy proxy (not loaded) or an owner with an id is reloaded from the
                        // database; only a loaded owner without id keeps its in-memory form.
                        if (!BusinessEntityUtils.isLoaded(assocOwner) || assocOwner.getId() != null) {
                            BusinessEntityDescriptor ownerEntityDescriptor = businessEntityManager
                                    .getBusinessEntityById(assocFieldDescrOfOwnerEntity.getBusinessEntityDescriptor().getId());
                            // Fetch-joins the child collection so that it is loaded before the
                            // siblings are edited; the owner id comes from the association info.
                            assocOwner = (BusinessEntityHolder) crudManager.runJPQLQueryWithSingleResult("select e from "
                                    + ownerEntityDescriptor.getJavaType() + " e left join fetch e." + assocFieldDescrOfOwnerEntity.getReferenceName() + " where e.id = ?",
                                    new Object[]{info.getIdOfOwnerEntity()});
                            CommonCodebaseReflectionUtils.invokeSetterByFieldName(fieldDescr.getTargetMappedBy(), entity,
                                            fieldTypeProviderManager.getFieldJavaType(businessEntityManager.getBusinessEntityItemByPath(
                                            businessEntityManager.getBusinessEntityById(fieldDescr.getTargetBusinessEntityId()),
                                            fieldDescr.getTargetMappedBy())), assocOwner);

                            entitites = (Set<BusinessEntityHolder>) ReflectionUtils.invokeGetterByFieldName(assocFieldDescrOfOwnerEntity.getReferenceName(), assocOwner);
                        } else {
                            // For a new owner, the new set becomes its collection, so the
                            // additions below land directly on the owner.
                            ReflectionUtils.invokeSetterByFieldName(assocFieldDescrOfOwnerEntity.getReferenceName(), assocOwner, Set.class, entitites);
                        }
                        
                        // Siblings whose id is listed as removed are dropped. They are collected
                        // first, because the loop must not change the set it iterates over.
                        if (CollectionUtils.isNotEmpty(info.getRemovedEntityIds())) {
                            Set<BusinessEntityHolder> removedEntities = new HashSet<BusinessEntityHolder>();
                            for (BusinessEntityHolder e : entitites) {
                                if (info.getRemovedEntityIds().contains(e.getId())) {
                                    removedEntities.add(e);
                                }
                            }
                            entitites.removeAll(removedEntities);
                        }
                        
                        if (CollectionUtils.isNotEmpty(info.getNewCompositeEntities())) {
                            for (BusinessEntityHolder e : info.getNewCompositeEntities()) {
                                entitites.add(e);
                            }
                        }
                        
                        // removeAll followed by addAll replaces the stored copies with the
                        // modified instances, relying on equals to match them.
                        if (CollectionUtils.isNotEmpty(info.getModifiedCompositeEntities())) {
                            // a modositott peldanyokat lecsereljuk
                            entitites.removeAll(info.getModifiedCompositeEntities());
                            entitites.addAll(info.getModifiedCompositeEntities());
                        }

                        // az entitas aktualis peldanya keruljon a halmazba
                        if (entitites.contains(entity)) {
                            entitites.remove(entity);
                        }
                        // Added last, so the set always ends with the instance being saved, even
                        // when an equal copy was there before.
                        entitites.add(entity);
                    }                    
                }
        }
    }

    private void removeSiblings(BusinessEntityHolder<?> entity, TransitionExecutionContext context) {
        // a mar mentett tulajdonost ujratoltjuk es visszaallitjuk az entitasra
        if (context.getAssociationModificationInfoOfParent() != null) {
                
                // Undoes the effect of prepareSiblings on the entity after a composite save; a new
                // owner without id is left as it is.
                AssociationModificationInfo info = context.getAssociationModificationInfoOfParent();
                
                BusinessEntityDescriptorItem assocFieldDescrOfOwnerEntity = businessEntityManager
                        .getBusinessEntityDescriptorItemById(info.getAssociationFieldDescriptorOfOwnerEntity());
                RelationFieldDescriptor fieldDescr = (RelationFieldDescriptor) assocFieldDescrOfOwnerEntity.getDescriptor();
                BusinessEntityHolder assocOwner = (BusinessEntityHolder) ReflectionUtils.invokeGetterByFieldName(fieldDescr.getTargetMappedBy(), entity);
                
                // Only a saved owner is reloaded; the fresh copy is set on the entity through the
                // same back-reference field.
                if (assocOwner != null && assocOwner.getId() != null) {
                    BusinessEntityDescriptor ownerEntityDescriptor = businessEntityManager
                            .getBusinessEntityById(assocFieldDescrOfOwnerEntity.getBusinessEntityDescriptor().getId());
                    assocOwner = businessEntityManager.find(ownerEntityDescriptor.getJavaClass(), (Serializable) info.getIdOfOwnerEntity());
                    
                    CommonCodebaseReflectionUtils.invokeSetterByFieldName(fieldDescr.getTargetMappedBy(), entity,
                            fieldTypeProviderManager.getFieldJavaType(businessEntityManager.getBusinessEntityItemByPath(
                            businessEntityManager.getBusinessEntityById(fieldDescr.getTargetBusinessEntityId()),
                            fieldDescr.getTargetMappedBy())), assocOwner);
                }
        }
    
    }

    /**
     * Sorts the list in place and splits it after every function whose transactionBoundary is
     * TRUE. For example, sorted A, B(boundary), C, D(boundary), E gives [A, B], [C, D], [E]. A
     * list ending with a boundary has no trailing empty group, and an empty list gives no groups
     * at all.
     */
    private List<List<Function>> partitionByTransactionBoundary(List<Function> functions) {
        Collections.sort(functions);
        List<List<Function>> transactions = new ArrayList<List<Function>>();
        List<Function> transaction = null;
        for (Function function : functions) {
            if (transaction == null) {
                transaction = new ArrayList<Function>();
                transactions.add(transaction);
            }

            // A null or false boundary flag both mean that the function does not close its group.
            if (function.getTransactionBoundary() == Boolean.TRUE) {
                transaction.add(function);
                transaction = null;
            } else {
                transaction.add(function);
            }
        }
        return transactions;
    }

    /**
     * Has two roles. If the instance carries indirect event info, which is the case when it
     * belongs to a related entity created by an indirect starter, it creates the event entity
     * linking the main and the related entity and runs the event machine's initial transition.
     * Otherwise, for a saved entity with an open indirect event, it advances the event by reject,
     * approve or modify according to the closer type. Both paths update the variables of the
     * external workflow process.
     */
    private void handleInDirectEvent(StateMachineTransitionInstance mainTransInstance, TransitionExecutionContext mainTec){
    	
    	User user = userManager.findUserById(mainTransInstance.getUserId());
    	
    	IndirectEventInfo indirectEventInfo = mainTransInstance.getIndirectEventInfo();
		BusinessEntityHolder<?> mainEntity = mainTransInstance.getEntity();
		
		// Indirect event info is present only on the related entity's creating transition, as set
		// by finishTransition's indirect branch.
		if(indirectEventInfo != null){
			//create indirect event
            EventDescriptor eventDescriptor = eventEntityManager.findEventDescriptor(indirectEventInfo.getEventDescriptorId());
            
            // The event's main entity is the starter's entity, taken from the info; its relation
            // entity is this transition's entity.
            EventEntity eventEntity = (EventEntity) BeanUtils.instantiate(eventDescriptor.getEventBusinessEntityDescriptor().getJavaClass());
            eventEntity.setEventDescriptor(eventDescriptor);
            eventEntity.setBusinessEntityDescriptorId(eventDescriptor.getEventBusinessEntityDescriptor().getId());
            eventEntity.setMainEntityId(indirectEventInfo.getBusinessEntityReference().getId().toString());
            eventEntity.setMainEntityDescrId(indirectEventInfo.getBusinessEntityReference().getBusinessEntityDescriptorId());
            eventEntity.setRelationEntityId(mainEntity.getId().toString());
            eventEntity.setRelationEntityDescrId(mainEntity.getBusinessEntityDescriptorId());
            
            // The event's creating transition is the initial transition of the machine of its own
            // descriptor.
            StateMachineTransition eventEntityCreateTransition = getStateMachine(eventEntity.getBusinessEntityDescriptorId(), null).getInitialTransition();

            // event states are same as the main entities states
            eventEntity.setEventState(mainEntity.getState());
            // remember the starter transition
            eventEntity.setEventStarterTransition(indirectEventInfo.getEventStarterTransition());
			
            // The event's creating transition always runs in the current transaction, with the job
            // flag of the caller.
            TransitionExecutionContext executionContext = new TransitionExecutionContext(mainTec.getUserId());
            executionContext.setNewTransactionEnabled(false);
            executionContext.setBusinessEntityDescriptorId(eventEntity.getBusinessEntityDescriptorId());
            executionContext.setTransitionId(eventEntityCreateTransition.getId());
            executionContext.setExecutedFromJob(mainTec.isExecutedFromJob());
            executionContext.setExecutedFromJob(mainTec.isExecutedFromJob());
            StateMachineTransitionInstance eventTransitionInstance = executeTransition((BusinessEntityHolder) eventEntity, eventEntityCreateTransition, executionContext);
            
            StateMachineTransition mainEntityCreateTransition = getStateMachine(mainEntity.getBusinessEntityDescriptorId()).getInitialTransition();
            
            // mainEntity workflowEntity
            boolean workflowEntity = businessEntityManager.getBusinessEntity(mainEntity).getWorkflowEntity();
            
            // setup variable to event entity
            if (StringUtils.isNotEmpty(mainEntityCreateTransition.getProcessToStart()) && getWorkflowEngineManager() != null  && workflowEntity){
            	
            	// Runs only when the related entity's own initial transition starts a process and
            	// it is a workflow entity. With exactly one task on the related entity, the event
            	// id and type go to that task's process; with zero or several tasks an error is
            	// logged instead.
            	List<WebDPUserTask> taskListByEntityInstance = getWorkflowEngineManager()
            			                                          .getTaskListByEntityInstance(mainEntity.getBusinessEntityDescriptorId(), 
            			                                        		                       mainEntity.getId().toString(), user.getLoginName());
            	
            	if(taskListByEntityInstance.size() == 1){
            		Map<String, Object> eventIdVariable = new HashMap<>();
            		eventIdVariable.put("eventId", eventTransitionInstance.getEntity().getId());
            		eventIdVariable.put("eventType", ((EventEntity) eventTransitionInstance.getEntity()).getEventDescriptor().getType().name());
            		getWorkflowEngineManager().setAllVariablesByProcessInstance(taskListByEntityInstance.get(0).getProcessInstanceId(), eventIdVariable, user.getLoginName());
            		
            	}else{
            		logger.error(String.format("Cannot set event entity id (%s) to entity (%s, %s) of indirect event!",
                                    		       eventTransitionInstance.getEntity().getId(), 
                                    		       mainEntity.getBusinessEntityDescriptorId(), 
                                    		       mainEntity.getId()));
            	}
            }
            
            // The starter is looked up in the machine of the descriptor the event is defined on,
            // by the transition id stored in the info.
            StateMachineTransition indirectEventStarterTransition = getStateMachine(eventDescriptor.getBusinessEntityDescriptor()).getTransition(indirectEventInfo.getEventStarterTransition());
            // With nextTaskOnEvent, the related entity's task is completed. Its process then
            // receives the related entity's type and id together with the event id and type.
            if (indirectEventStarterTransition.isNextTaskOnEvent()) {
                WebDPUserTask userTask = closeWorkflowUserTask(mainTransInstance);
                if (userTask != null) {
                    Map<String, Object> eventIdVariable = new HashMap<>();
                    eventIdVariable.put("entityType", mainEntity.getBusinessEntityDescriptorId());
                    eventIdVariable.put("entityId", mainEntity.getId().toString());
                    eventIdVariable.put("eventId", eventTransitionInstance.getEntity().getId());
                    eventIdVariable.put("eventType", ((EventEntity) eventTransitionInstance.getEntity()).getEventDescriptor().getType().name());
                    getWorkflowEngineManager().setAllVariablesByProcessInstance(userTask.getProcessInstanceId(), eventIdVariable, user.getLoginName());
                }
            }
			
		}else if(mainEntity.getId() != null) {
            //find indirect event
			EventEntity indirectEvent = eventEntityManager.findIndirectEvent(mainEntity.getBusinessEntityDescriptorId(), mainEntity.getId());
			// Without an open indirect event there is nothing to advance.
			if(indirectEvent != null){
				StateMachineTransition transitionDefinition = getTransitionDefinition(mainTransInstance);
				String transitionName;
                RuleEntity eventDataSetter;
                // The closer type of this transition selects the event transition, the same
                // mapping as for direct events: negative gives reject, positive gives approve, any
                // other gives modify.
                if(EventEntityUtil.isEventNegativeCLoser(transitionDefinition)){
					transitionName = "reject";
				}else if(EventEntityUtil.isEventPositiveCloser(transitionDefinition)) {
                    // run rule to complete event with data
                    transitionName = "approve";
                    // On approval the event descriptor's data setter rule runs on the main entity,
                    // loaded fresh. The related entity is available to the rule as the custom
                    // variable indirectEntity.
                    eventDataSetter = indirectEvent.getEventDescriptor().getEventDataSetter();
                    if (eventDataSetter != null) {
                        BusinessEntityDescriptor entityDescr = businessEntityManager.getBusinessEntityById(indirectEvent.getMainEntityDescrId());
                        Serializable id = businessEntityManager.getCastedId(entityDescr, indirectEvent.getMainEntityId());
                        BusinessEntityHolder entity = businessEntityManager.getEntityByClassAndId(entityDescr.getJavaClass(), id);
                        WebdpRule.RuleFiringContext rulefiringContext = new RuleFiringContextImpl(mainTec.getUserId());
                        rulefiringContext.setAppUrl(mainTec.getApplicationUrl());
                        rulefiringContext.addCustomVariable("indirectEntity", mainEntity);
                        ruleExecutor.fireRule(eventDataSetter.getReferenceName(), entity, rulefiringContext);
                    }
                    // The instance gets a reference to the event, and thereby an event id, which
                    // later event checks read.
                    mainTransInstance.setEventRef(new BusinessEntityHolderReference(indirectEvent.getBusinessEntityDescriptorId(), indirectEvent.getId()));
                }else{
					transitionName = "modify";
				}
                // The event state mirrors the related entity's new state.
                indirectEvent.setEventState(mainEntity.getState());
                StateMachineTransition indirectEventTransition = getStateMachine(indirectEvent.getBusinessEntityDescriptorId(), null).getTransition(transitionName);
                // The event transition runs in the current transaction with the caller's job flag.
                TransitionExecutionContext tec = mainTec.copy(indirectEvent.getBusinessEntityDescriptorId(),
                        indirectEvent.getId() == null ? null : indirectEvent.getId().toString(), indirectEventTransition.getId(),
                        null, null, false, false, false, mainTec.isExecutedFromJob());
				executeTransition((BusinessEntityHolder) indirectEvent, indirectEventTransition, tec);
                // After any closer, the instance carries indirect event info pointing at the main
                // entity and its starter.
                if(EventEntityUtil.isEventCloser(transitionDefinition)){
                    mainTransInstance.setIndirectEventInfo(new IndirectEventInfo(
                            indirectEvent.getEventDescriptor().getId(),
                            new BusinessEntityHolderReference(indirectEvent.getMainEntityDescrId(), indirectEvent.getMainEntityId()),
                            indirectEvent.getEventStarterTransition()));
                }

                // A positive closer replays the starter on the main entity through
                // finishEventStarterTransition.
                if(EventEntityUtil.isEventPositiveCloser(mainTransInstance)){
                    finishEventStarterTransition(indirectEvent, mainTransInstance, mainTec);
                }

				// A closer completes the user task it closes, sets the main entity's type and id
				// on that task's process, and deletes the event id and type variables there.
				if(EventEntityUtil.isEventCloser(mainTransInstance)){
                    WebDPUserTask userTask = closeWorkflowUserTask(mainTransInstance);
                    if (userTask != null) {
                        Map<String, Object> processVariables = new HashMap<>();
                        processVariables.put("entityType", indirectEvent.getMainEntityDescrId());
                        processVariables.put("entityId", indirectEvent.getMainEntityId());
                        getWorkflowEngineManager().setAllVariablesByProcessInstance(userTask.getProcessInstanceId(), processVariables, user.getLoginName());
                        getWorkflowEngineManager().deleteVariable(userTask.getProcessInstanceId(),"eventId",user.getLoginName());
                        getWorkflowEngineManager().deleteVariable(userTask.getProcessInstanceId(),"eventType",user.getLoginName());
                    }
                }
			}
		}

	}

    /**
     * An explicit machine id wins. With a null id the descriptor's machine is searched through the
     * descriptor's parents, without regard to events.
     */
    @Override
    public StateMachine getStateMachineByIdOrDescriptorId(String stateMachineId, String businessEntityDescriptorId) {
        if ( stateMachineId == null ) {
            return getStateMachine(businessEntityDescriptorId, null);
        }
        return stateMachineEntityService.getStateMachineById(stateMachineId);
    }

	/**
	 * Start and finish in one call, without clearing the persistence context. The transition id is
	 * written to the context first, so audit logging and later steps see it.
	 */
	public StateMachineTransitionInstance executeTransition(BusinessEntityHolder entity,
	                                                        StateMachineTransition transition,
	                                                        TransitionExecutionContext context) {
	    context.setTransitionId(transition.getId());
		StateMachineTransitionInstance transitionInstance = startTransition(entity, transition, context, false);
		return finishTransition(transitionInstance, context);
	}

	/**
	 * True when the first post function whose reference id ends with generateReport has a reportId
	 * parameter and manual_choice set to true. For a positive transition of an event machine with
	 * an event id, the check is made on the main machine's starter, the transition whose functions
	 * run on approval. For example, reportId 'r1,r2' with manual_choice 'true' gives true, while a
	 * transition without such a function gives false.
	 */
	@Override
	public Boolean isManualChoicePrinting(String stateMachineEntityId, String businessEntityDescriptorId, String transitionId, Long eventId) {
	    StateMachine stateMachine = getStateMachineByIdOrDescriptorId(stateMachineEntityId, businessEntityDescriptorId);
	    StateMachineTransition transition = stateMachine.getTransition(transitionId);
	    // If we are in a transition from an event we need to change the state machine to main entity.
	    if (!stateMachine.isMain()
                && TransitionType.EVENT_POSITIVE == transition.getTransitionType()
                && eventId != null) {
	        // The event tells which starter transition to use; it is looked up in the main machine
	        // of the given descriptor.
	        EventEntity eventEntity = eventEntityManager.findEventEntity(eventId);
	        StateMachine mainEntityStateMachine = getStateMachine(businessEntityDescriptorId);
	        transition = mainEntityStateMachine.getTransition(eventEntity.getEventStarterTransition());
        }
		// A missing transition or configuration means no report functions, so the answer is false.
		if (null != transition && null != transition.getConfiguration()) {
			boolean isManualChoice = false;
			List<Function> postFunctions = new ArrayList<>(transition.getConfiguration().getPostFunctions());
			if(CollectionUtils.isNotEmpty(postFunctions)){
				Map<String, String> parameters = Maps.newHashMap();
	        	for(Function postFunction : postFunctions){
	        		// Only the first matching function is read; its parameters replace the empty
	        		// default map.
	        		if(FunctionType.OPERATION.equals(postFunction.getType()) && postFunction.getReferenceId().endsWith("generateReport")){
	        			parameters = postFunction.getParameters();
                        break;
	        		}
	        	}
	        	// split returns at least one element for any non-null string, so in practice only
	        	// a missing reportId makes the length test fail.
	        	String[] reportIds = parameters.get("reportId") != null ? parameters.get("reportId").split(",") : null;
	        	isManualChoice =  reportIds != null  && reportIds.length > 0 && Boolean.parseBoolean(parameters.get("manual_choice"));
        	}
			return isManualChoice;
		}
		return false;
	}

	/**
	 * Same lookup as isManualChoicePrinting, but it reads the custom_parameter_handling parameter
	 * instead of manual_choice.
	 */
	@Override
    public Boolean isCustomParameterHandlingPrinting(String stateMachineEntityId, String businessEntityDescriptorId, String transitionId, Long eventId) {
        StateMachine stateMachine = getStateMachineByIdOrDescriptorId(stateMachineEntityId, businessEntityDescriptorId);
        StateMachineTransition transition = stateMachine.getTransition(transitionId);
        // If we are in a transition from an event we need to change the state machine to main entity.
        if (!stateMachine.isMain()
                && TransitionType.EVENT_POSITIVE == transition.getTransitionType()
                && eventId != null) {
            EventEntity eventEntity = eventEntityManager.findEventEntity(eventId);
            StateMachine mainEntityStateMachine = getStateMachine(businessEntityDescriptorId);
            transition = mainEntityStateMachine.getTransition(eventEntity.getEventStarterTransition());
        }
        // The post function list is iterated directly here, without a copy.
        if (null != transition && null != transition.getConfiguration()) {
            boolean isCustomHandling = false;
            List<Function> postFunctions = transition.getConfiguration().getPostFunctions();
            if(CollectionUtils.isNotEmpty(postFunctions)) {
                Map<String, String> parameters = Maps.newHashMap();
                for (Function postFunction : postFunctions) {
                    if (FunctionType.OPERATION.equals(postFunction.getType()) && postFunction.getReferenceId().endsWith("generateReport")) {
                        parameters = postFunction.getParameters();
                        break;
                    }
                }
                String[] reportIds = parameters.get("reportId") != null ? parameters.get("reportId").split(",") : null;
                isCustomHandling = reportIds != null && reportIds.length > 0 && Boolean.parseBoolean(parameters.get("custom_parameter_handling"));
            }
            return isCustomHandling;
        }
        return false;
    }

    /**
	 * Does the bulk of the transition operations required when entering or exiting a state.
	 */
	private StateMachineTransitionInstance doFinishTransition(StateMachineTransitionInstance transitionInstance, TransitionExecutionContext context) {

	    // Both the definition and the final node are resolved from the instance; getFinalNode may
	    // step through composite and nested states.
	    StateMachineTransition transitionDefinition = getTransitionDefinition(transitionInstance);
        StateMachineNode finalNode = getFinalNode(transitionInstance);
        // The last transition is recorded on audited entities before anything can fail, and it is
        // not reset if a step below fails.
        if ( transitionInstance.getEntity() instanceof AuditedEntity) {
            ((AuditedEntity)transitionInstance.getEntity()).setLastTransition(transitionInstance.getTransitionId());
        }
		// Into a state: sets the new state, except for a direct event starter, whose state
		// handleDirectEvent sets later. It then verifies the expected field values and saves. On
		// failure the state is put back to the start node of this transition, or of the transition
		// before the decision node, and the error is rethrown.
		if (finalNode instanceof StateMachineState) {
            // NOTE: if creating an event from the main entity set state only when not (DIRECT) EVENT_STARTER
            if (!EventEntityUtil.isDirectEventStarter(transitionInstance)) {
                transitionInstance.getEntity().setState(finalNode.getId());
            }
            // Looked up before the try so the catch can read its start node; it is used only when
            // a previous transition id is set.
            StateMachineTransition previousTransition = getStateMachineByIdOrDescriptorId(
                    transitionInstance.getStateMachineEntityId()
                    , transitionInstance.getEntity().getBusinessEntityDescriptorId()
            ).getTransition(transitionInstance.getPreviousTransitionId());
			try {
				verifyFieldValues(transitionInstance, context);
				executeOperations(transitionInstance, context, (StateMachineState) finalNode);
			} catch (Exception e) {
			    String previousState;
                if (transitionInstance.getPreviousTransitionId() == null) {
                    previousState = transitionDefinition.getStartNode().getId();
                } else {
                    previousState = previousTransition.getStartNode().getId();
                }
                transitionInstance.getEntity().setState( previousState );
                // Workflow engine failures arrive as the cause and are turned into a
                // ValidationException with the engine's message key and parameters; other
                // validation errors pass through unchanged, and anything else is wrapped.
                if ( e.getCause() instanceof WebDPWorkflowException) {
                    WebDPWorkflowException cause = (WebDPWorkflowException) e.getCause();
                    ValidationException ex = new ValidationException( new ValidationResult(cause.getMessageUnivId(), false, cause.getMessageUnivParams() ));
                    throw ex;
                } else if ( e instanceof ValidationException) {
                    throw (ValidationException)e;
                } else if ( e instanceof hu.pridatra.webdp.api.exception.ValidationException) {
                    throw (hu.pridatra.webdp.api.exception.ValidationException)e;
                }
                throw new BaseException(e);
			}
		} else if (finalNode instanceof StateMachineTerminateNode) {
			// Into a terminate node: every finishable human task is cancelled first.
			finishHumanTasks ( transitionInstance, context );
            // Functions sorted before the save function run in the current transaction. A
            // configured terminate transition must therefore still contain a save function,
            // because getSaveFunction throws otherwise.
            if (transitionDefinition.getConfiguration() != null && !transitionDefinition.getConfiguration().getPostFunctions().isEmpty()) {
            	List<Function> allFunctions = new ArrayList<>(transitionDefinition.getConfiguration().getPostFunctions());
            	List<Function> functionsBeforeSave = getFunctionsBeforeOperation(allFunctions, getSaveFunction(transitionInstance));
            	executeTransaction(functionsBeforeSave, transitionInstance, context, false);
			}
            // The entity is deleted except for a direct event starter, and except for a
            // document-only run on an unsaved entity.
            if (!EventEntityUtil.isDirectEventStarter(transitionInstance)
                    && (!transitionInstance.isDocumentOnTransition() || transitionInstance.getEntity().getId() != null)) {
                deleteEntityAndAssociatedEntities(transitionInstance, context);
            }
            // The finish is audited as a delete.
            logTransitionFinishedEvent(context, true);
		} else if (!(finalNode instanceof StateMachineDecisionNode)){
		    // NOTE: decision nodes do not have any entity state
			throw new IllegalStateException("Invalid transition end node:" + finalNode);
		}

        logger.debug("Transition '{}' finished", transitionInstance);
        logger.debug("{} [id={}] finished the {} transition on the {} entity [id={}]",
            transitionInstance.getUserId() == null ? null : getUser(transitionInstance.getUserId()).getLoginName(),
            transitionInstance.getUserId(), transitionInstance.toString(),
            transitionInstance.getEntity().getBusinessEntityDescriptorId(), transitionInstance.getEntity().getId());

		return transitionInstance;
	}

	/**
	 * Loads the stored copy of the entity with left-join fetches for every composite one-to-one
	 * relation of the descriptor, plus nested ones named in the entity info. A separate entity
	 * manager and separate fetch queries are used, so the snapshot is not affected by the merge
	 * that follows.
	 */
	private AuditedEntity getOldEntity(Serializable id, String entityDescriptorId, EntityInfo entityInfo, Long userId) {
	    BusinessEntityDescriptor entityDescriptor = businessEntityManager.getBusinessEntityById(entityDescriptorId);
	    Set<String> joins = new HashSet<String>();
	    for (BusinessEntityDescriptorItem item : businessEntityManager.getRelationFields(entityDescriptor.getId())) {
	        if ( item.getDescriptor() instanceof RelationFieldDescriptor) {
	            RelationFieldDescriptor fieldDescriptor = (RelationFieldDescriptor) item.getDescriptor();
	            if ( fieldDescriptor.isComposite()
                    && RelationFieldDescriptor.BusinessEntityRelationType.ONE_TO_ONE.equals(fieldDescriptor.getRelationType()) ) {
	                joins.add(item.getReferenceName());
                }
            }
        }
        // Adds the nested paths that occur in the entity info, for example 'address' together with
        // 'address.geo'.
        getCompositeOneToOneJoinsForOldEntity(joins, entityInfo, null, entityDescriptor);
		List<Join> oneToOneJoins = Lists.newArrayList();
		for ( String join:joins) {
			// LEFT joins keep the row even when a related entity is missing.
			oneToOneJoins.add (new Join(join,Join.JoinType.LEFT,true));
		}
		// The data source context uses the user's language and asks for a new entity manager.
		DataSourceContext dataSourceContext = new DataSourceContext(userId, getUser(userId).getLanguageCode());
		dataSourceContext.setCreateNewEntityManager(true);
		AuditedEntity entityBeforeSave = (AuditedEntity) businessEntityDataSourceManager.findById(entityDescriptor.getId(),
				oneToOneJoins, dataSourceContext,
                id, BusinessEntityDataSource.JoinFetchMode.SEPARATE_QUERIES);
		return entityBeforeSave;
	}

    /**
     * Collects the property paths of the composite one-to-one relations recursively.
     */
    private void getCompositeOneToOneJoinsForOldEntity(Set<String> propertiesToJoin, EntityInfo entityInfo,
            String propertyPrefix, BusinessEntityDescriptor entityDescr) {
        for (String assocName : entityInfo.getCompositeEntityInfosAssociationNames()) {
            // Paths are joined with dots to the prefix, for example prefix 'address' and name
            // 'geo' give 'address.geo', and they are always resolved against the root descriptor.
            String propertyId = StringUtils.isEmpty(propertyPrefix) ? assocName : propertyPrefix + "." + assocName;
            BusinessEntityDescriptorItem item = businessEntityManager.getBusinessEntityItemByPath(entityDescr,
                    propertyId);
            if (item.getDescriptor() instanceof RelationFieldDescriptor) {
                RelationFieldDescriptor fieldDescriptor = (RelationFieldDescriptor) item.getDescriptor();
                if (fieldDescriptor.isComposite()
                        && RelationFieldDescriptor.BusinessEntityRelationType.ONE_TO_ONE.equals(fieldDescriptor
                                .getRelationType())) {
                    propertiesToJoin.add(propertyId);
                    // Recursion goes only below composite one-to-one relations, into the entity
                    // info of each child of that association.
                    for (EntityInfo info : entityInfo.getCompositeEntityInfo(assocName).values()) {
                        getCompositeOneToOneJoinsForOldEntity(propertiesToJoin, info, propertyId, entityDescr);
                    }
                }
            }
        }
    }

    /**
     * Determines the auto transition that could be executed after the current transition.
     * @param transitionInstance - current transition instance
     * @param context - the context instance
     * @return in case of next auto transition exists, it will be returned, else null
     */
    public AutoTransitionInstanceHolder getAutoTransitionInContextDefinedTransaction(
            StateMachineTransitionInstance transitionInstance, TransitionExecutionContext context) {
        if (context.isNewTransactionEnabled()) {
            return self.getAutoTransitionInNewTransaction(transitionInstance, context);
        } else {
            return getAutoTransitionInTransaction(transitionInstance, context);
        }
    }

    /**
     * Determines the auto transition that could be executed after the current transition, in a new transaction.
     * 
     * @param transitionInstance
     *            - current transition instance
     * @param context
     *            - the context of the transition
     * @return in case of last transition step is auto, new transition will be returned, else {@code null}
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @Override
    public AutoTransitionInstanceHolder getAutoTransitionInNewTransaction(
            StateMachineTransitionInstance transitionInstance, TransitionExecutionContext context) {
        return getAutoTransitionInTransaction(transitionInstance, context);
    }

    /**
     * If the transition instance has an entity, get the underlying entity from DB and overwrite transitionInstance's
     * entity with it. The transient fields are copied, too.
     * 
     * @param transitionInstance
     *            - the transition instance whose entity is refreshed
     */
    private void fetchTransitionEntityFromDb(StateMachineTransitionInstance transitionInstance) {
        if (transitionInstance.getEntity().getId() != null) {
            // The find goes through the current persistence context, so an entity still managed
            // there comes back as that managed instance.
            AuditedEntity fetchedEntity = crudManager.find((Class) transitionInstance.getEntity().getClass(), transitionInstance
                    .getEntity().getId());
            BusinessEntityUtils.copyTransientFields(transitionInstance.getEntity(), fetchedEntity);
            transitionInstance.setEntity(fetchedEntity);
        }
    }

    /**
     * Getting the auto transition in the current transaction.
     * @param transitionInstance - transition instance
     * @param context - the context
     * @return auto transitions
     */
    private AutoTransitionInstanceHolder getAutoTransitionInTransaction(
            StateMachineTransitionInstance transitionInstance, TransitionExecutionContext context) {
        // Picks the single auto transition leaving the final node whose precondition holds. No
        // candidate, a candidate without configuration, or two passing candidates all give null.
        // If the result needs the web side, a request is queued and null returned; otherwise the
        // auto transition is started (checks only) and returned with the state carried over.
        // Composite and document-only runs never continue, and direct event starters continue only
        // in post-function-only mode.
        final StateMachineNode finalNode = getFinalNode(transitionInstance);
        if (!transitionInstance.isComposite() && !transitionInstance.isDocumentOnTransition()
                && ((!EventEntityUtil.isDirectEventStarter(transitionInstance) || context.isExecuteOnlyPostFunctions()))) {
            // find the single auto transition whose precondition is fulfilled
            if (finalNode.getAutoTransitions() == null) {
                // A final node without an auto transition list ends the chain at once.
                return null;
            }
            try {
                StateMachineTransition effectiveAutoTransition = null;
                if (!CollectionUtils.isEmpty(finalNode.getAutoTransitions())) {
                    // The entity is reloaded from the database before the preconditions, so the
                    // rules see the saved state and not the working copy.
                    fetchTransitionEntityFromDb(transitionInstance);
                }
                for (StateMachineTransition autoTransition : finalNode.getAutoTransitions()) {
                    // evaluate each auto transition precondition
                    final TransitionConfiguration autoTransitionConfiguration = autoTransition.getConfiguration();
                    // One auto transition without configuration stops the whole evaluation, even
                    // if another candidate would pass.
                    if (autoTransitionConfiguration == null) {
                        logger.error("AutotransitionConfiguration for '" + autoTransition + "' cannot be null");
                        return null;
                    }
                    // creating rule firng context
                    final RuleFiringContextImpl firingContext = createRuleFiringContext(transitionInstance, context,
                            false);
                    firingContext.setEntityInfo(new EntityInfo()); // auto transition has no entityInfo yet
                    // An auto transition without a precondition always counts as passing.
                    if (!StringUtils.isEmpty(autoTransitionConfiguration.getPreConditionId())) {
                        // invoke precondition rule
                        if (!firePreCondition(autoTransitionConfiguration.getPreConditionId(),
                                transitionInstance.getEntity(), firingContext)) {
                            logger.debug("AutoTransition " + autoTransition + "'s preconditon not fulfilled");
                            continue;
                        }
                    }
                    if (effectiveAutoTransition != null) {
                        // more than one is fulfilled (there are more than one auto transition)
                        logger.warn("AutoTransition " + effectiveAutoTransition + " and " + autoTransition
                                + " both preconditon fulfilled. Can not determine next state. "
                                + "Other autotransition precondition evaluation skipped."
                                + " Transition stopped.");
                        return null;
                    }
                    // The first passing candidate is kept; a second one aborts the chain through
                    // the check above.
                    effectiveAutoTransition = autoTransition;
                }
                if (effectiveAutoTransition != null) {
                    // if an auto transition is ready to run
                    final boolean isNotToManyRootAssocEntityExecutionOrigin = !RelationFieldDescriptor.BusinessEntityRelationType
                            .isToManyRelationType(transitionInstance.getRootAssocEntityExecutionRelationType());
                    // The definition of the finished transition, used for the printing checks
                    // below.
                    final StateMachineTransition transitionDefinition = getTransitionDefinition(transitionInstance);
                    final String businessEntityDescriptorId = transitionInstance.getEntity()
                            .getBusinessEntityDescriptorId();
                    // get the state machine entity id
                    final String statMachineEntityId = getStateMachineByIdOrDescriptorId(
                            transitionInstance.getStateMachineEntityId(),
                            transitionInstance.getEntity().getBusinessEntityDescriptorId()).getStatMachineEntityId();
                    // print page if it requested
                    final boolean continueExecutionOnWebSide = context.isExecutedFromJob() ? false
                            : (isNotToManyRootAssocEntityExecutionOrigin
                                    && !transitionInstance.getTransitionExecutionRequests().isEmpty())
                                    // print manual choice page on current transition
                                    || isManualChoicePrinting(statMachineEntityId, businessEntityDescriptorId,
                                            transitionDefinition.getId(), transitionInstance.getEventId())
                                    // print auto with page
                                    || effectiveAutoTransition.isAutoWithPage()
                                    // print manual choice page on auto transition
                                    || isManualChoicePrinting(statMachineEntityId, businessEntityDescriptorId,
                                            effectiveAutoTransition.getId(), transitionInstance.getEventId())
                                    // print custom parameter handling on current transition
                                    || isCustomParameterHandlingPrinting(statMachineEntityId, businessEntityDescriptorId,
                                            transitionDefinition.getId(), transitionInstance.getEventId())
                                    // print custom parameter handling on auto transition
                                    || isCustomParameterHandlingPrinting(statMachineEntityId, businessEntityDescriptorId,
                                            effectiveAutoTransition.getId(), transitionInstance.getEventId());

                    // The web side takes over when the run is not from a job and one of these
                    // holds: requests are already queued (outside a to-many root origin), the
                    // current or the auto transition needs a manual-choice or custom-parameter
                    // report, or the auto transition has a page. A request for the auto transition
                    // is queued only outside a to-many root origin; otherwise the chain just
                    // stops.
                    if (continueExecutionOnWebSide) {
                        if (isNotToManyRootAssocEntityExecutionOrigin) {
                            transitionInstance.getTransitionExecutionRequests().add(
                                    TransitionExecutionRequestFactory.createForMainEntityAutoTransition(transitionInstance
                                            .getEntity().getId(), businessEntityDescriptorId, transitionInstance
                                            .getEntityInfo().newInstanceWithCustomParameters(), transitionInstance
                                            .getEventId(), effectiveAutoTransition.getId()));
                        }
                        return null;
                    }
                    // create new context but carry out the entity context
                    final TransitionExecutionContext contextOfAutoTransition = context.copy(
                            context.getBusinessEntityDescriptorId(), context.getEntityId(),
                            effectiveAutoTransition.getId(), context.getEventRef(), context.getStateMachineId(),
                            isEventTransition(transitionInstance), true, context.isNewTransactionEnabled(),
                            context.isExecutedFromJob());

                    // start auto transition but not execute
                    try {
                        // The auto transition runs with a context copied from the current one. The
                        // entity, event and machine are kept, and the event-transition flag and
                        // the new-transaction flag come from the current run. startTransition only
                        // checks; the save happens in the next pass of finishTransition.
                        final StateMachineTransitionInstance autoTransitionInstance = startTransition(
                                transitionInstance.getEntity(), effectiveAutoTransition, contextOfAutoTransition, false);

                        // The started instance may belong to a different transition when the auto
                        // transition led into a decision node, so isAutoWithPage is checked again
                        // on it.
                        if (getTransitionDefinition(autoTransitionInstance).isAutoWithPage()) {
                            // auto transition with page continues on the web side
                            transitionInstance.getTransitionExecutionRequests().add(
                                    TransitionExecutionRequestFactory.createForMainEntityAutoTransition(transitionInstance
                                            .getEntity().getId(), businessEntityDescriptorId, transitionInstance
                                            .getEntityInfo().newInstanceWithCustomParameters(), transitionInstance
                                            .getEventId(), autoTransitionInstance.getTransitionId()));
                            return null;
                        } else {
                            // The next instance gets fresh entity info that keeps only the custom
                            // parameters, so field verifications of the previous step do not apply
                            // again.
                            autoTransitionInstance.setEntityInfo(transitionInstance.getEntityInfo()
                                    .newInstanceWithCustomParameters());
                            // Reports, messages, requests, navigation and report parameters
                            // collected so far are carried over, so the caller receives them from
                            // the last instance.
                            autoTransitionInstance.getGeneratedReports().addAll(transitionInstance.getGeneratedReports());
                            autoTransitionInstance.getInformationMessages().addAll(
                                    transitionInstance.getInformationMessages());
                            autoTransitionInstance.setRootAssocEntityExecutionRelationType(transitionInstance
                                    .getRootAssocEntityExecutionRelationType());
                            autoTransitionInstance.getTransitionExecutionRequests().addAll(
                                    transitionInstance.getTransitionExecutionRequests());
                            autoTransitionInstance.setNavigationRequest(transitionInstance.getNavigationRequest());
                            autoTransitionInstance.getAdditionalReportParameters().putAll(
                                    transitionInstance.getAdditionalReportParameters());
                            return new AutoTransitionInstanceHolder(effectiveAutoTransition, autoTransitionInstance,
                                    contextOfAutoTransition);
                        }
                    } catch (Exception e) {
                        // A failing start is logged with its root cause and null is returned, so
                        // the finished transition stands and the chain ends.
                        Throwable rootCause = ExceptionUtils.getRootCause(e);
                        logger.error("Auto transition " + effectiveAutoTransition.getId()
                                + " executed with exception", rootCause != null ? rootCause : e);
                    }
                }
            } finally {
                // When an event entity is involved, all entities are detached once the evaluation
                // is done.
                if (transitionInstance.getEventEntity() != null) {
                    crudManager.clear(); // detach entities
                }
            }
        }
        return null;
    }

    /**
     * Create the rule firig context for the precondition ruleset.
     * 
     * @param transitionInstance
     *            - current transition instance
     * @param context
     *            - the context
     * @param clearPersistentContext
     *            - a flag needed to clear the meantime the entity context in persistent layer
     * @return rule firing context
     */
    private RuleFiringContextImpl createRuleFiringContext(StateMachineTransitionInstance transitionInstance,
            TransitionExecutionContext context, boolean clearPersistentContext) {
        // The user id comes from the instance, while the view, application URL and device type
        // come from the context.
        final RuleFiringContextImpl firingContext = new RuleFiringContextImpl(transitionInstance.getUserId());
        firingContext.setDesktopView(context.isDesktopView());
        firingContext.setClearEntityManager(clearPersistentContext);
        // Rules always get entity info; an empty one is used when the instance has none.
        firingContext.setEntityInfo(transitionInstance.getEntityInfo() != null ? transitionInstance.getEntityInfo()
                : new EntityInfo());
        firingContext.setTransitionId(transitionInstance.getTransitionId());
        firingContext.setEventEntity(transitionInstance.getEventEntity());
        firingContext.setEventId(transitionInstance.getEventId());
        firingContext.setAppUrl(context.getApplicationUrl());
        firingContext.setDeviceType(context.getDeviceType());
        firingContext.setTransitionInstance(transitionInstance);
        // Global parameters become the custom variables only when there are any.
        if (CollectionUtils.isNotEmpty(context.getGlobalParameters())) {
            firingContext.setCustomVariables(context.getGlobalParameters());
        }
        return firingContext;
    }

    /**
     * Delete entity and a related entities such as comment etc.
     * @param transitionInstance - the current transition instance
     * @param context - the transition environment context
     */
    private void deleteEntityAndAssociatedEntities(StateMachineTransitionInstance transitionInstance,
            TransitionExecutionContext context) {
        // Comments, documents and spreadsheet contents go first, each through its own call on the
        // entity's id.
        deleteComments(transitionInstance);
        deleteDocuments(transitionInstance);
        deleteSpreadsheetContents(transitionInstance);

        // delete BusinessEntity at last
        deleteBusinessEntity(transitionInstance, context);
    }

    /**
     * Deletes through a generated OPERATION function naming the descriptor's
     * deleteBusinessEntityMethod, run by the function executor like a configured function.
     * Document-only runs delete nothing here.
     */
    private void deleteBusinessEntity(StateMachineTransitionInstance transitionInstance,
            TransitionExecutionContext context) {
        if (transitionInstance.isDocumentOnTransition()) {
            return;
        }
        Function deleteFunction = new Function(transitionInstance.getEntity().getBusinessEntityDescriptorId() + "/"
                + "deleteBusinessEntityMethod", FunctionType.OPERATION, "");
        // The generated function gets a fixed negative id.
        deleteFunction.setId(-3743L);
        functionExecutor.executeFunction(deleteFunction, transitionInstance, context);
    }

    /**
     * Verifies all the field values specified by the {@code transitionInstance}'s {@code fieldValuesToVerify}. If there
     * are any incorrect fields, an {@code IncorrectFieldsException} will be thrown.
     * 
     * @param transitionInstance
     *            - to verify all the fields from {@code fieldValuesToVerify}
     * @throws IncorrectFieldsException
     *             if there are incorrect fields on the entity or on the event entity
     */
    private void verifyFieldValues(StateMachineTransitionInstance transitionInstance,
            TransitionExecutionContext context) throws IncorrectFieldsException {
        // Collects wrong fields of the entity and, when an event entity is attached, of the event
        // entity separately, then throws one exception for both.
        final Set<String> incorrectFields = Sets.newHashSet();
        final Set<String> incorrectEventFields = Sets.newHashSet();
        verifyFieldValues(transitionInstance.getEntity(), transitionInstance.getEntityInfo().getFieldValuesToVerify(),
                transitionInstance.getEntityInfo().getFieldVerificationsDisabled(), incorrectFields);
        if (transitionInstance.getEventEntity() != null) {
            verifyFieldValues((BusinessEntityHolder) transitionInstance.getEventEntity(), transitionInstance
                    .getEntityInfo().getEventFieldValuesToVerify(), transitionInstance.getEntityInfo()
                    .getEventFieldVerificationsDisabled(), incorrectEventFields);
        }
        if (incorrectFields.isEmpty() && incorrectEventFields.isEmpty()) {
            return;
        }
        // Each set is passed as null when it is empty, so the exception shows which side had wrong
        // fields.
        final ValidationException exception = new IncorrectFieldsException(incorrectFields.isEmpty() ? null
                : incorrectFields, incorrectEventFields.isEmpty() ? null : incorrectEventFields);
        exception.setTransitionId(transitionInstance.getTransitionId());
        throw exception;
    }

    /**
     * Compares each expected value with the entity's value at its property path. Disabled paths
     * are skipped, and a path that cannot be navigated because of a null counts as wrong. For
     * example, an expected 'status' of 'OPEN' while the entity holds 'CLOSED' adds 'status'.
     */
    private void verifyFieldValues(BusinessEntityHolder<?> entity, Collection<FieldValueToVerify> valuesToVerify,
            Set<String> disabledFields, Set<String> incorrectFields) {
        Assert.notNull(entity, "entity must be not null!");
        Assert.notNull(incorrectFields, "incorrectFields must be not null!");
        if (valuesToVerify != null) {
            for (FieldValueToVerify fieldValueToVerify : valuesToVerify) {
                // A disabled property is skipped before any navigation takes place.
                if (disabledFields != null && disabledFields.contains(fieldValueToVerify.getPropertyId())) {
                    continue;
                }
                boolean isIncorrenctField = false;
                try {
                    final Object entityValue = FilterUtil.getValue(entity, fieldValueToVerify.getPropertyId(), false);
                    // CompareUtils decides equality, so the expected and actual values may differ
                    // in form and still match.
                    if (!CompareUtils.valuesAreEqual(fieldValueToVerify.getValue(), entityValue)) {
                        isIncorrenctField = true;
                    }
                } catch (FilterUtil.NullValueNavigationException e) {
                    // the property path cannot be navigated, so the field counts as incorrect
                    isIncorrenctField = true;
                }
                if (isIncorrenctField) {
                    incorrectFields.add(fieldValueToVerify.getPropertyId());
                }
            }
        }
    }

    /**
     * Execute that business entity is persisted in database and associated entities.
     * @param transitionInstance - the transition instance
     * @param context - transition environment context
     */
    private void executeOperations(StateMachineTransitionInstance transitionInstance,
            TransitionExecutionContext context, StateMachineState finalState) {
        final TransitionConfiguration transitionConfiguration = getTransitionDefinition(transitionInstance)
                .getConfiguration();
        // With a configuration, the functions up to and including the save run. Without one, a
        // plain save runs only for transitions that are not composite, document-only,
        // event-machine or direct event starter runs.
        if (transitionConfiguration != null) {
            executeBeforeSaveAndSave(transitionInstance, context);
        } else if (!transitionInstance.isComposite() && !transitionInstance.isDocumentOnTransition()
                && !isEventTransition(transitionInstance) && !EventEntityUtil.isDirectEventStarter(transitionInstance)) {
            functionExecutor.executeFunction(createSaveFunction(transitionInstance), transitionInstance, context);
        }
        // A main entity named in the entity info receives this entity as a relation, and the info
        // is cleared afterwards.
        if (transitionInstance.getEntityInfo() != null && transitionInstance.getEntityInfo().getMainEntityInfo() != null) {
            // assign main entity to subprocessed entity
            String mainEntityDescriptorId = transitionInstance.getEntityInfo().getMainEntityInfo()
                    .getBusinessEntityDescriptorId();
            Serializable mainEntityId = transitionInstance.getEntityInfo().getMainEntityInfo().getEntityId();
            String fieldName = transitionInstance.getEntityInfo().getMainEntityInfo().getFieldName();
            BusinessEntityHolder mainEntity = businessEntityManager.getEntityByDescriptorAndId(mainEntityDescriptorId,
                    mainEntityId.toString());
            // The main entity is saved only when setRelationOwner reports that it changed the
            // relation.
            if (mainEntity != null
                    && BusinessEntityUtils.setRelationOwner(fieldName, mainEntity, transitionInstance.getEntity()
                            .getClass(), transitionInstance.getEntity())) {
                crudManager.saveBusinessEntityHolder(mainEntity,
                        new MethodExecutionContext(context.getUserId(), context));
            }
            // Cleared so that a later auto transition does not link the entity again.
            transitionInstance.getEntityInfo().setMainEntityInfo(null);
        }
        // Documents, comments, spreadsheets, human tasks and the finish audit are handled only for
        // ordinary transitions, not for composite, event-machine or direct event starter runs.
        if (!transitionInstance.isComposite() && !isEventTransition(transitionInstance)
                && !EventEntityUtil.isDirectEventStarter(transitionInstance)) {
            handleDocuments(transitionInstance);

            handleNewComment(transitionInstance);

            handleSpreadsheetContent(transitionInstance, context);

            handleHumanTasks(transitionInstance, finalState, context);

            // When this transition created the entity (no entity id on the context yet) from a
            // workflow user task, the task's process receives the new entity id.
            if (context.getEntityId() == null && transitionInstance.getEntity().getId() != null
                    && transitionInstance.getCreateEntityUserTaskInfo() != null) {
                updateWorkflowTask(transitionInstance.getCreateEntityUserTaskInfo(), transitionInstance.getEntity()
                        .getId().toString(), getUser(transitionInstance.getUserId()).getLoginName());
            }

            // set context variable pointing to transition managed entity
            context.setEntityId(transitionInstance.getEntity().getId() == null ? null : transitionInstance.getEntity()
                    .getId().toString());
            // The context now points at the saved entity, so the audit record and the following
            // steps use its id.
            context.setBusinessEntityDescriptorId(transitionInstance.getEntity().getBusinessEntityDescriptorId());

            // logging a new event
            logTransitionFinishedEvent(context, false);
        }
    }

    /**
     * Create the {@code saveBusinessEntityMethod} business method function for the entity of the given transition
     * instance.
     * 
     * @param transitionInstance
     *            - object contain information to create a save business method function
     * @return Function instance
     */
    private Function createSaveFunction(StateMachineTransitionInstance transitionInstance) {
        // The function names the descriptor's saveBusinessEntityMethod, is of type OPERATION and
        // has no id.
        return new Function(transitionInstance.getEntity().getBusinessEntityDescriptorId() + "/"
                + "saveBusinessEntityMethod", FunctionType.OPERATION, "");
    }

    /**
     * Execute the before save transactions and create and save the business entity instance.
     * 
     * @param transitionInstance
     *            - the transition instance
     * @throws ValidationException
     */
    private void executeBeforeSaveAndSave(StateMachineTransitionInstance transitionInstance,
            TransitionExecutionContext context) {
        // Composite, document-only and event runs execute only the functions before the save
        // function, without the save. Ordinary runs execute the whole first transaction, save
        // included, and leave the later transactions to executePostFunctions.
        final TransitionConfiguration transitionConfiguration = getTransitionDefinition(transitionInstance)
                .getConfiguration();
        final List<Function> postFunctions = new ArrayList<Function>(transitionConfiguration.getPostFunctions());
        final List<Function> functions;
        if (transitionInstance.isComposite() || transitionInstance.isDocumentOnTransition()
                || isEventTransition(transitionInstance) || EventEntityUtil.isDirectEventStarter(transitionInstance)) {
            functions = getFunctionsBeforeOperation(postFunctions, getSaveFunction(transitionInstance));
        } else {
            // An empty configuration gives no partitions, so an empty list is executed and nothing
            // runs.
            final List<List<Function>> transactions = partitionByTransactionBoundary(postFunctions);
            functions = Iterables.getFirst(transactions, Lists.<Function> newArrayList());
        }
        executeTransaction(functions, transitionInstance, context, false);
    }

    /**
     * This method does the post function execution.
     * 
     * @param transitionInstance
     *            - transition data
     * @param context
     *            - the context
     * @throws ValidationException
     */
    public StateMachineTransitionInstance executePostFunctions(StateMachineTransitionInstance transitionInstance,
            TransitionExecutionContext context) {
        // Skips composite, document-only and event-machine runs, and direct event starters outside
        // post-function-only mode. Only transactions after the first run here, because the first
        // one ran with the save.
        if (!transitionInstance.isComposite() && !transitionInstance.isDocumentOnTransition()
                && ((!EventEntityUtil.isDirectEventStarter(transitionInstance) || context.isExecuteOnlyPostFunctions()))
                && !isEventTransition(transitionInstance)) {
            final StateMachineNode finalNode = getFinalNode(transitionInstance);
            final TransitionConfiguration transitionConfiguration = getTransitionDefinition(transitionInstance)
                    .getConfiguration();
            if (transitionConfiguration != null) {
                final List<Function> postFunctions = new ArrayList<Function>(transitionConfiguration
                        .getPostFunctions());
                // A terminate transition also needs a save function, since getSaveFunction throws
                // otherwise.
                if ((Object) finalNode instanceof StateMachineTerminateNode) {
                    if (CollectionUtils.isNotEmpty(postFunctions)) {
                        Function deleteOperation = getSaveFunction(transitionInstance);
                        if (deleteOperation != null) {
                            // it's a remove transition or in the same transaction a save and remove
                            final List<List<Function>> transactionsAfterDelete = getTransactionsAfterFirstTransaction(postFunctions);
                            executeTransactions(transactionsAfterDelete, transitionInstance, context);
                        }
                    }
                } else {
                    if (CollectionUtils.isNotEmpty(postFunctions)) {
                        // amennyiben nincs delete és vannvalamilyen post function
                        final List<List<Function>> transactionsAfterSave = getTransactionsAfterFirstTransaction(postFunctions);
                        // Each later transaction runs in turn; a failing one is logged without
                        // stopping the others.
                        executeTransactions(transactionsAfterSave, transitionInstance, context);
                        // If later transactions ran and documents are still dirty, they are
                        // handled again with the transition context.
                        if (CollectionUtils.isNotEmpty(transactionsAfterSave)
                                && transitionInstance.getDocumentListHolder() != null) {
                            if (CollectionUtils.isNotEmpty(transitionInstance
                                    .getDocumentListHolder().getDirtyDocuments())) {
                                documentManager.handleTransitionDocuments(transitionInstance.getDocumentListHolder(),
                                        transitionInstance.getEntity(), new MethodExecutionContext(context.getUserId(),
                                                context));
                            }
                        }
                    }
                }
            }
            return transitionInstance;
        }
        return transitionInstance;
    }

    /**
     * Runs the transactions in order, each in a new transaction when the context allows it. A
     * failing transaction is logged with its index and root cause, and the remaining ones still
     * run.
     */
    private void executeTransactions(List<List<Function>> transactions,StateMachineTransitionInstance transitionInstance,TransitionExecutionContext context)
    {
        if(transactions==null)
            return;

        int transactionsSize = transactions.size();

        for(int i=0;i<transactionsSize;i++)
        {
            List<Function> functions = transactions.get(i);

            try
            {
                this.executeTransaction(functions, transitionInstance,context,context.isNewTransactionEnabled());
            }catch (Exception e)
            {
                logger.error("The "+i+". transaction failed", ExceptionUtils.getRootCause(e));
            }

        }

    }

    /**
     * Runs a list of functions in the current or in a new transaction. A transaction of two or
     * more functions must not leave the instance holding any transition execution request; if it
     * does, BaseException with the key wdp/invalid_transaction reports the first request's
     * transition and function. Single functions are exempt from this rule.
     */
    private void executeTransaction(List<Function> functions,StateMachineTransitionInstance transitionInstance,TransitionExecutionContext context,boolean runInNewTransaction) {
        boolean validateTransaction = functions!=null && functions.size()>1;
        if(CollectionUtils.isNotEmpty(functions))
        {
            if(runInNewTransaction)
                functionExecutor.executeFunctionsInNewTransaction(functions,transitionInstance,context);
            else
                functionExecutor.executeFunctions(functions,transitionInstance,context);

            if(validateTransaction && !CollectionUtils.isEmpty(transitionInstance.getTransitionExecutionRequests()))
            {
                TransitionExecutionRequest transitionExecutionRequest = transitionInstance.getTransitionExecutionRequests().get(0);
                throw new BaseException("Invalid transaction(transitionId:"+transitionExecutionRequest.getTransitionId()+", functionId:"+transitionExecutionRequest.getFunctionId()+")","wdp/invalid_transaction");
            }
        }
    }

    /**
     * Matches the exact reference id together with the function type.
     */
    private Predicate<Function> findByReferenceIdAndType(final String referenceId,final FunctionType type)
    {
        return new Predicate<Function>() {
            @Override
            public boolean apply(Function func) {
                return func.getReferenceId().equals(referenceId) && func.getType()==type;
            }
        };
    }

    /**
     * Returns the saveBusinessEntityMethod operation for the entity's descriptor or its nearest
     * ancestor. It never returns null: a configuration without one throws IllegalStateException,
     * and a missing configuration fails the assert.
     */
    private Function getSaveFunction(StateMachineTransitionInstance transitionInstance)
    {
        TransitionConfiguration transitionConfiguration = getTransitionDefinition(transitionInstance).getConfiguration();

        Assert.notNull(transitionConfiguration,"TransitionConfiguration must be not null");

        BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntity(transitionInstance.getEntity());

        Function saveOperation = findFunctionByBusinessEntityDescriptor("saveBusinessEntityMethod",businessEntityDescriptor,transitionConfiguration.getPostFunctions());

        if(saveOperation==null)
        {
            throw new IllegalStateException("The functions must have a save operation in transition configuration "+transitionConfiguration.getId());
        }

        return saveOperation;
    }

    /**
     * Same search for deleteBusinessEntityMethod, but it returns null when none is found.
     */
    private Function getDeleteFunction(StateMachineTransitionInstance transitionInstance)
    {
        TransitionConfiguration transitionConfiguration = getTransitionDefinition(transitionInstance).getConfiguration();

        Assert.notNull(transitionConfiguration,"TransitionConfiguration must be not null");

        BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntity(transitionInstance.getEntity());

        Function saveOperation = findFunctionByBusinessEntityDescriptor("deleteBusinessEntityMethod",businessEntityDescriptor,transitionConfiguration.getPostFunctions());

        return saveOperation;
    }

    /**
     * Looks for '<descriptorId>/<methodKey>' and then walks up the descriptor's parents. For
     * example, a descriptor 'Car' with parent 'Vehicle' matches 'Vehicle/saveBusinessEntityMethod'
     * when there is no 'Car/saveBusinessEntityMethod'.
     */
    private Function findFunctionByBusinessEntityDescriptor(String methodKey,BusinessEntityDescriptor businessEntityDescriptor,List<Function> functions)
    {
        Function operation = Iterables.find(functions, findByReferenceIdAndType(businessEntityDescriptor.getId() + "/"+methodKey, FunctionType.OPERATION),null);
        if(operation!=null)
            return operation;

        if(businessEntityDescriptor.getParent()!=null)
        {
            return findFunctionByBusinessEntityDescriptor(methodKey,businessEntityDescriptor.getParent(),functions);
        }

        return null;

    }

    /**
     * Returns a new list of the functions ordered strictly before the given one by compareTo; the
     * function itself and nulls are excluded, and the input list is unchanged.
     */
    private List<Function> getFunctionsBeforeOperation(List<Function> functions, final Function operation)
    {
        return FluentIterable.from(functions).filter(new Predicate<Function>() {
            @Override
            public boolean apply(Function func) {
                return func!=null && !Objects.equal(func,operation)  && func.compareTo(operation)<0 ;
            }
        }).toList();
    }

    /**
     * Mirror of getFunctionsBeforeOperation for functions ordered strictly after the given one.
     */
    private List<Function> getFunctionsAfterOperation(List<Function> functions,final Function operation)
    {
        return FluentIterable.from(functions).filter(new Predicate<Function>() {
            @Override
            public boolean apply(Function func) {
                return func!=null && !Objects.equal(func,operation) && func.compareTo(operation)>0 ;
            }
        }).toList();
    }

    /**
     * Resolves the node the entity actually ends in. A transition from one decision node to
     * another is rejected. Leaving a nested machine through its final node continues along the
     * parent's sub-out transition, into a composite target's first inner state. A self transition
     * on a nested state keeps that state. Entering a composite state lands on its initial
     * transition's target, which must not be a decision node.
     */
    private StateMachineNode getFinalNode(StateMachineTransitionInstance transitionInstance) {
        StateMachine stateMachine = getStateMachineByIdOrDescriptorId(transitionInstance.getStateMachineEntityId(),transitionInstance.getEntity().getBusinessEntityDescriptorId());

        StateMachineTransition transitionDefinition = getTransitionDefinition(transitionInstance);

        if(transitionDefinition.getStartNode() instanceof StateMachineDecisionNode && transitionDefinition.getFinalNode() instanceof StateMachineDecisionNode)
        {
            throw new IllegalStateException("Transition from decision node to decision node is not allowed");
        }

        if(transitionDefinition.getStartNode().getParentState()!=null && transitionDefinition.getFinalNode() instanceof StateMachineFinalNode)
        {
            // Every composite state whose inner machine is left through a final node must define a
            // sub-out transition.
            StateMachineTransition subOutTransition = transitionDefinition.getStartNode().getParentState().getSubOutTransition();
            Assert.notNull(subOutTransition,transitionDefinition.getStartNode().getParentState().getId()+" state must have a subOut transition");

            if(subOutTransition.getFinalNode() instanceof StateMachineCompositeState)
            {
                StateMachineCompositeState compositeState = (StateMachineCompositeState) subOutTransition.getFinalNode();

                StateMachineNode finalNode = compositeState.getStateMachine().getInitialTransition().getFinalNode();
                if(finalNode instanceof StateMachineDecisionNode)
                    throw new IllegalStateException("The start node of composite state must be not Decision node");
                return finalNode;
            }else
                return subOutTransition.getFinalNode();
        }


        // A self transition on an inner state keeps the entity in that inner state, instead of
        // returning to the composite's initial inner state.
        if(transitionDefinition.isSelfTransition() && 
        		stateMachine.getState(transitionInstance.getEntity().getState()) != null && 
        		stateMachine.getState(transitionInstance.getEntity().getState()).getParentState()!=null)
        {
        	return stateMachine.getState(transitionInstance.getEntity().getState());
        }

        if(transitionDefinition.getFinalNode() instanceof StateMachineCompositeState)
        {
            StateMachineCompositeState compositeState = (StateMachineCompositeState) transitionDefinition.getFinalNode();
            StateMachineNode finalNode = compositeState.getStateMachine().getInitialTransition().getFinalNode();
            if(finalNode instanceof StateMachineDecisionNode)
                throw new IllegalStateException("The start node of composite state must be not Decision node");

            return finalNode;
        }else
            return transitionDefinition.getFinalNode();
    }

    /**
     * In the human-task mode, tasks of the state being left are finished or cancelled and tasks of
     * the new state started. Under external workflow the configured process is started. Any other
     * workflow type does nothing.
     */
    private void handleHumanTasks(StateMachineTransitionInstance transitionInstance,StateMachineState finalState,TransitionExecutionContext context)
    {

		switch (humanTaskManager.getWorkflowType()) {
		case PRIDATRA:
            finishHumanTasks(transitionInstance,context);
            startHumanTasks(transitionInstance, finalState);
			break;
		case EXTERNAL:
			startWorkflowProcess(transitionInstance, context);
			break;
		}
    }

    /**
     * Claims the entity's single unassigned task for the user, but only if isTaskEnabledTransition
     * cached that same task id for this transition. The cache entry is removed once the task is
     * claimed.
     */
    private void claimWorkflowTask(StateMachineTransition transition, TransitionExecutionContext context) {
		String userName = getUser(context.getUserId()).getLoginName();
    	List<WebDPUserTask> tasks = getWorkflowEngineManager().getTaskListByEntityInstance(context.getBusinessEntityDescriptorId(),context.getEntityId(),userName);
		if (tasks != null && tasks.size() == 1 && tasks.get(0).getAssignee() == null)
        {
            Map<String, WebDPUserTask> taskCache=claimableTaskForTransitionByUser.get(userName);
            String taskCacheKey= transition.generateCacheKey();

            if ((taskCache != null) && (taskCache.get(taskCacheKey) != null) && (taskCache.get(taskCacheKey).getId().equals(tasks.get(0).getId())))
            {
                getWorkflowEngineManager().claimTaskByUsername(tasks.get(0), userName);
			    claimableTaskForTransitionByUser.get(userName).remove(taskCacheKey);
            }
        }
    }

    /**
     * Starts the transition's process for external-workflow entities, with the user as
     * processStarterUser and the transition's START variables. A direct event starter with
     * processToStartAfterEventStart starts that process instead and adds the event id and type. A
     * failure is logged and turned into a ValidationException with the key
     * wdp/externalWorkflow_ProcessStartFailed.
     */
    private void startWorkflowProcess(StateMachineTransitionInstance transitionInstance, TransitionExecutionContext context)
    {

    	BusinessEntityHolder businessEntity = transitionInstance.getEntity();
        BusinessEntityDescriptor descriptor = businessEntityManager.getBusinessEntity(businessEntity);
    	
    	if(!WorkflowUtils.isExternalWorkflow() || !descriptor.getWorkflowEntity())
    	{
    		return;
    	}

    	StateMachineTransition transitionDefinition=getTransitionDefinition(transitionInstance);
		User user = userManager.findUserById(transitionInstance.getUserId());
		
		String processId = transitionDefinition.getProcessToStart();

		Map<String,Object> processVariables = new HashMap<String, Object>();
		
		processVariables.put("processStarterUser", user.getLoginName());
		
		// if the transition directly starts an event and a process is configured to start after the event start, start that one instead.
		if(EventEntityUtil.isDirectEventStarter(transitionInstance) && transitionDefinition.getProcessToStartAfterEventStart() != null)
		{

			// The event id comes from the context that handleDirectEvent filled with the event
			// reference.
			Assert.notNull(context.getEventId());
			
			processId = transitionDefinition.getProcessToStartAfterEventStart();
			processVariables.put("eventId", context.getEventId());
			processVariables.put("eventType", eventEntityManager.findEventEntity(context.getEventId()).getEventDescriptor().getType().name());
			
		}
		
		processVariables.putAll(WorkflowUtils.getTransitionProcessVariables(StateMachineTransition.CustomWorkflowParameter.RunType.START
                ,transitionDefinition,businessEntity,user.getLoginName()));
		
		// A transition without a process to start does nothing beyond collecting the variables.
		if(processId != null){
			try
			{
				WorkflowEngineManager workflowEngineManager = getWorkflowEngineManager();
				String businessEntityDescriptorId=businessEntity.getBusinessEntityDescriptorId();
				String entityId=businessEntity.getId().toString();
				String entityDescription = humanTaskManager.generateEntityDescription(businessEntity,new MethodExecutionContext(user.getId(), context));
				// The process definition must exist; the started instance id is stored on the
				// transition instance.
				BPMNProcessDefinition processDef = workflowEngineManager.getProcessDefinitionById(processId);
				Assert.notNull(processDef);
				BPMNProcessInstance process = workflowEngineManager.startProcess(processDef,businessEntityDescriptorId,entityId,entityDescription,user.getLoginName(),processVariables);
				Assert.notNull(process);
				transitionInstance.setProcessInstanceId(process.getInstanceId());
			}
			catch(Exception e)
			{
				logger.error("Exception occured when starting process "+processId+": ",e);
				throw new ValidationException("wdp/externalWorkflow_ProcessStartFailed",false,new Object[]{transitionDefinition.getProcessToStart()});
			}
		}
    }

    /**
     * Acts only under external workflow, and only for a task info that has a process instance; it
     * then sets the entityId variable on that process. The entity id must not be empty.
     */
    private void updateWorkflowTask(UserTaskInfo userTaskInfo, String entityId, String userName)
    {
    	if(WorkflowType.EXTERNAL != humanTaskManager.getWorkflowType()
                || userTaskInfo==null
				|| StringUtils.isEmpty(userTaskInfo.getProcessInstanceId()))
    	{
    		return;
    	}
		
		Assert.hasText(entityId);

		WorkflowEngineManager workflowEngineManager = getWorkflowEngineManager();

		workflowEngineManager.setVariable(userTaskInfo.getProcessInstanceId(), "entityId", entityId,userName);
    }

    /**
     * Completes the user task this transition closes and returns it, or returns null. If the
     * entity was created from a user task, the task is looked up in the recorded process instance
     * among the entity's processes; otherwise the transition's own process and task ids are used.
     * Both ways require closeUserTask on the transition. Before completion, the closer transition,
     * the user and the CLOSE variables are set on the process; engine errors become a
     * ValidationException naming the task.
     */
    private WebDPUserTask closeWorkflowUserTask(StateMachineTransitionInstance transitionInstance)
    {
    	BusinessEntityHolder businessEntity = transitionInstance.getEntity();
        BusinessEntityDescriptor descriptor = businessEntityManager.getBusinessEntity(businessEntity);
    	
    	if(!WorkflowUtils.isExternalWorkflow() || !descriptor.getWorkflowEntity())
    	{
    		return null;
    	}

    	WebDPUserTask userTask = null;

    	/**
    	 * Retrieve current userName
    	 */
    	String userName = userManager.findUserById(transitionInstance.getUserId()).getLoginName();
    	
    	WorkflowEngineManager workflowEngineManager = getWorkflowEngineManager();

        StateMachineTransition transitionDefinition = getTransitionDefinition(transitionInstance);
    	Serializable entityId = businessEntity.getId();
		String businessEntityDescriptorId = businessEntity.getBusinessEntityDescriptorId();

    	WebDPUserTask task = null;
    	
    	/**
    	 * First see userTaskInfo, which process has invoked current state machine
    	 */
    	UserTaskInfo userTaskInfo = transitionInstance.getCreateEntityUserTaskInfo();
    	if(userTaskInfo != null && StringUtils.isNotEmpty(userTaskInfo.getProcessInstanceId()) && StringUtils.isNotEmpty(userTaskInfo.getProcessDefinitionId()))
    	{
			if(transitionDefinition.isCloseUserTask()){

				/**
				 * We have process instance, but we must guess task, and if process has more tasks
				 * then we have problem
				 * first search process instances with user and entity
				 */
				List<BPMNProcessInstance> processInstancesForEntity = workflowEngineManager.getProcessInstancesForEntity(businessEntity.getBusinessEntityDescriptorId(), businessEntity.getId().toString(), userName);
				if(processInstancesForEntity != null){

					/**
					 * Find that process instance which has created creation entity user task
					 */
					BPMNProcessInstance bpmnProcessInstance = Iterables.find(processInstancesForEntity,new Predicate<BPMNProcessInstance>() {
                        @Override
                        public boolean apply(BPMNProcessInstance input) {
                            // Keeps only the process instance recorded in the creating task info.
                            return userTaskInfo.getProcessInstanceId().equals(input.getInstanceId());
                        }
                    }, null);

					/**
					 * Based on the user and entity search for current task
					 */
					if(bpmnProcessInstance != null){
						task = workflowEngineManager.getTaskForUserAndEntity(businessEntityDescriptorId, entityId.toString(), userName,
								userTaskInfo.getProcessDefinitionId(), bpmnProcessInstance.getProcessDefinition().getKey());
					}
				}
			}
    		
    	}else{

		    // Without creating task info, the transition must name both its process and its task
		    // to close one.
		    if(transitionDefinition.getProcessId() != null && transitionDefinition.getTaskId() != null && transitionDefinition.isCloseUserTask())
		    {
		    	task = workflowEngineManager.getTaskForUserAndEntity(businessEntityDescriptorId, entityId.toString(), userName, transitionDefinition.getTaskId(), transitionDefinition.getProcessId());
		    }
    	}
    	
    	
    	if(task != null)
    	{
    		try
    		{
    			Map<String,Object> variables = new HashMap<String, Object>();
    			variables.put("taskCloserTransition", transitionInstance.getTransitionId());
    			variables.put("taskCloserUser", userName);
                variables.putAll(WorkflowUtils.getTransitionProcessVariables(StateMachineTransition.CustomWorkflowParameter.RunType.CLOSE
                        ,transitionDefinition,businessEntity,userName));
    			workflowEngineManager.setAllVariablesByProcessInstance(task.getProcessInstanceId(), variables, userName);
    			// The variables are set before the task is completed, so the process can read them
    			// as it continues.
    			workflowEngineManager.completeTask(task, userName, null);
    			userTask = task;
    		}
    		catch(WebDPWorkflowException e)
    		{
    			throw new ValidationException("wdp/externalWorkflow_FinishTaskFailed",false,new Object[]{task.getName()});
    		}
    		
    	}
    	
    	return userTask;
    }

    /**
     * Applies document changes held by the instance to the saved entity.
     */
    private void handleDocuments(StateMachineTransitionInstance transitionInstance)
    {
        if(transitionInstance.getDocumentListHolder()!=null)
            documentManager.handleTransitionDocuments(transitionInstance.getDocumentListHolder(),transitionInstance.getEntity(),new MethodExecutionContext(transitionInstance.getUserId()));
    }

    private void deleteDocuments(StateMachineTransitionInstance transitionInstance)
    {
        documentManager.deleteDocuments(transitionInstance.getEntity(),new MethodExecutionContext(transitionInstance.getUserId()));
    }

    /**
     * A non-empty comment becomes a comment entity tied to the descriptor and the entity id,
     * created in state CREATED and saved for the user. The entity must already have an id at this
     * point.
     */
    private void handleNewComment(StateMachineTransitionInstance transitionInstance)
    {
        if(!StringUtils.isEmpty(transitionInstance.getComment()))
        {
            CommentEntity commentEntity=new CommentEntity();
            commentEntity.setBusinessEntityDescriptor(businessEntityManager.getBusinessEntity(transitionInstance.getEntity()));
            commentEntity.setComment(transitionInstance.getComment());
            commentEntity.setCommentDescription(transitionInstance.getCommentDescription());
            commentEntity.setConfidential(transitionInstance.isCommentConfidential());
            commentEntity.setEntityId(transitionInstance.getEntity().getId().toString());
            commentEntity.setState(DefaultStateMachine.Status.CREATED.toString());
            crudManager.save((AuditedEntity) commentEntity,new MethodExecutionContext(transitionInstance.getUserId()));
        }
    }

    /**
     * Bulk-deletes the entity's comments with a JPQL update; like any bulk update, it bypasses the
     * persistence context.
     */
    private void deleteComments(StateMachineTransitionInstance transitionInstance)
    {

        BusinessEntityDescriptor businessEntityDescriptor=businessEntityManager.getBusinessEntityById(transitionInstance.getEntity().getBusinessEntityDescriptorId());
        if(businessEntityDescriptor!=null)
        {
            String jpql="DELETE FROM CommentEntity comment WHERE comment.entityId=?1 AND comment.businessEntityDescriptor=?2";
            crudManager.executeUpdate(jpql,transitionInstance.getEntity().getId().toString(),businessEntityDescriptor);
        }

    }

    /**
     * Saves the spreadsheet contents of the entity info through their own state machine: new ones
     * (null id) through its initial transition, existing ones through 'modify'. A content without
     * main entity id is linked to this entity. The machine of the first content's descriptor is
     * used for all contents. The saved copies then replace the list.
     */
    private void handleSpreadsheetContent(StateMachineTransitionInstance transitionInstance,TransitionExecutionContext transitionExecutionContext)
    {
        if(transitionInstance.getEntityInfo()!=null)
        {
            List<SpreadsheetContent> contents = transitionInstance.getEntityInfo().getSpreadsheetContents();
            if(!contents.isEmpty())
            {
                // Flushes first, so pending changes of the main entity are written before the
                // nested transitions run.
                crudManager.getEntityManager().flush();

                StateMachine stateMachine = getStateMachine(contents.iterator().next().getBusinessEntityDescriptorId());
                StateMachineTransition createTransition = stateMachine.getInitialTransition();
                StateMachineTransition modifyTransition = stateMachine.getTransition("modify");

                List<SpreadsheetContent> savedContents = new ArrayList<SpreadsheetContent>(contents.size());
                for(SpreadsheetContent c : contents)
                {
                    if(c.getMainEntityId()==null)
                        c.setMainEntityId(transitionInstance.getEntity().getId().toString());

                    StateMachineTransition transition = c.getId()==null ? createTransition : modifyTransition;
                    // Each content runs in the current transaction and never counts as a job.
                    TransitionExecutionContext context = transitionExecutionContext.copy(c.getBusinessEntityDescriptorId()
                            ,c.getId()==null ? null : c.getId().toString()
                            ,transition.getId(),null,null,false,false,false
                            ,false);

                    SpreadsheetContent saved =(SpreadsheetContent)executeTransition(c,transition,context).getEntity();
                    savedContents.add(saved);
                }

                transitionInstance.getEntityInfo().removeAllSpreadsheetContents();
                transitionInstance.getEntityInfo().addAllSpreadsheetContents(savedContents);
            }
        }
    }

    private void deleteSpreadsheetContents(StateMachineTransitionInstance transitionInstance) {
        spreadsheetTemplateManager.deleteSpreadsheetContents(
                transitionInstance.getEntity().getBusinessEntityDescriptorId(),
                transitionInstance.getEntity().getId(),
                transitionInstance.getUserId()
        );
    }

    /**
     * When the transition leaves a decision node, the start node of the transition before it is
     * used; that previous transition must exist.
     */
    private void finishHumanTasks(StateMachineTransitionInstance transitionInstance, TransitionExecutionContext parentContext) {
        StateMachineNode startNode = getTransitionDefinition(transitionInstance).getStartNode();
        if (startNode instanceof StateMachineDecisionNode) {
            Assert.notNull(transitionInstance.getPreviousTransitionId(), "The transition doesn't have previous transition instances");
            startNode = getStateMachineByIdOrDescriptorId(
                    transitionInstance.getStateMachineEntityId(), transitionInstance.getEntity().getBusinessEntityDescriptorId())
                    .getTransition(transitionInstance.getPreviousTransitionId()).getStartNode();
        }
        StateMachineNode finalNode = getTransitionDefinition(transitionInstance).getFinalNode();
        finishHumanTasks(getTransitionDefinition(transitionInstance).getId(),transitionInstance.getPreviousTransitionId(),startNode, finalNode, transitionInstance.getEntity(), transitionInstance.getUserId(), parentContext);
    }

    /**
     * For a terminate target every finishable task is cancelled. Otherwise, for tasks defined on
     * the start state, a task whose definition lists the finishing transition is finished, and any
     * other task is cancelled when the transition leaves the state; a transition back into the
     * same node keeps it. Tasks still in CREATED use the variants for created tasks.
     */
    private void finishHumanTasks(String parentTransitionId,
                                  String previousTransitionId,
                                  StateMachineNode startNode,
                                  StateMachineNode finalNode,
                                  BusinessEntityHolder<?> entity,
                                  Long userId, TransitionExecutionContext parentContext) {

        // Only instances the human task manager reports as finishable are considered.
        List<HumanTaskInstance> humanTaskInstances = humanTaskManager.findAllFinishableHumanTaskInstances(entity);
        if (finalNode instanceof StateMachineTerminateNode) { // final node akkor cancellezi a task-okat, ha teminate
            for (HumanTaskInstance assignedHumanTaskInstance : humanTaskInstances) {
                String transitionId = HumanTaskState.CREATED.name().equals(assignedHumanTaskInstance.getState()) ?
                        HumanTaskTransition.CANCEL_CREATED.name() : HumanTaskTransition.CANCEL.name();
                humanTaskManager.cancel(assignedHumanTaskInstance, createTaskInstanceMethodExecutionContext(userId,assignedHumanTaskInstance, transitionId, parentContext));
            }
        } else {
            if (startNode instanceof StateMachineState) {
                Set<HumanTask> humanTaskDefinitions = ((StateMachineState) startNode).getHumanTasks();
                for (HumanTaskInstance humanTaskInstance : humanTaskInstances) {
                    HumanTask definition = humanTaskManager.getHumanTaskDefinition(humanTaskDefinitions, humanTaskInstance);
                    if (definition != null){
                        // The finishing transition may differ from the running one (see
                        // getPossibleTaskFinisherTransitionId).
                        String possibleTaskFinisherTransitionId = getPossibleTaskFinisherTransitionId(parentTransitionId, previousTransitionId, startNode, finalNode);
                        if (definition.getTransitionIds().contains(possibleTaskFinisherTransitionId)) {
                            String transitionId = HumanTaskState.CREATED.name().equals(humanTaskInstance.getState()) ?
                                    HumanTaskTransition.FINISH_CREATED.name() : HumanTaskTransition.FINISH.name();
                            humanTaskManager.finish(humanTaskInstance, createTaskInstanceMethodExecutionContext(userId,humanTaskInstance, transitionId, parentContext));
                        }
                        else if (!startNode.equals(finalNode)){
                            String transitionId = HumanTaskState.CREATED.name().equals(humanTaskInstance.getState()) ?
                                    HumanTaskTransition.CANCEL_CREATED.name() : HumanTaskTransition.CANCEL.name();
                            humanTaskManager.cancel(humanTaskInstance, createTaskInstanceMethodExecutionContext(userId,humanTaskInstance, transitionId, parentContext));
                        }
                    }
                }
            }
        }
    }

    /**
     * Each task change runs as a transition of the task entity itself, carrying the parent's
     * new-transaction and job flags.
     */
    private MethodExecutionContext createTaskInstanceMethodExecutionContext(Long userId, HumanTaskInstance taskInstance, String transitionId, TransitionExecutionContext parentContext) {
        MethodExecutionContext mec = new MethodExecutionContext(userId);
        TransitionExecutionContext tec = new TransitionExecutionContext(userId);
        tec.setEntityId(taskInstance.getId().toString());
        tec.setBusinessEntityDescriptorId(taskInstance.getBusinessEntityDescriptorId());
        tec.setTransitionId(transitionId);
        tec.setNewTransactionEnabled(parentContext.isNewTransactionEnabled());
        tec.setExecutedFromJob(parentContext.isExecutedFromJob());
        mec.setTransitionExecutionContext(tec);
        return mec;
    }

    /**
     * After a decision node the transition before it counts; leaving a nested machine through its
     * final node, the parent's sub-out transition counts; otherwise the transition itself.
     */
    private String getPossibleTaskFinisherTransitionId(String transitionId, String previousTransitionId,
                                                       StateMachineNode startNode, StateMachineNode finalNode) {
        String possibleTaskFinisherTransitionId = transitionId;
        if (startNode instanceof StateMachineDecisionNode) {possibleTaskFinisherTransitionId = previousTransitionId;}
        else if (finalNode instanceof StateMachineFinalNode) {
            possibleTaskFinisherTransitionId = finalNode.getParentState().getSubOutTransition().getId();
        }
        return possibleTaskFinisherTransitionId;
    }

    private void startHumanTasks(StateMachineTransitionInstance transitionInstance, StateMachineState finalState) {
        startHumanTasks(getTransitionDefinition(transitionInstance), finalState, transitionInstance.getEntity(), transitionInstance.getUserId());
    }

    /**
     * Starts the new state's task definitions whose starter transitions include this transition,
     * or the sub-out transition when a nested machine is left. A task that already exists is
     * started again only if its definition is restartable.
     */
    private void startHumanTasks(StateMachineTransition parentTransition, StateMachineState finalState, BusinessEntityHolder<?> entity, Long userId) {
        if (finalState != null) {
            Set<HumanTask> humanTaskDefinitions = finalState.getHumanTasks();
            StateMachineTransition transition = parentTransition;
            if (parentTransition.getStartNode().getParentState() != null && parentTransition.getFinalNode() instanceof StateMachineFinalNode) {
                transition = transition.getStartNode().getParentState().getSubOutTransition();
            }
            if (humanTaskDefinitions != null)
                for (HumanTask humanTaskDefinition : humanTaskDefinitions)
                    if(humanTaskDefinition.getStarterTransitionIds() != null
                            && humanTaskDefinition.getStarterTransitionIds().contains(transition.getId()))
                        if (humanTaskDefinition.getRestartable() || !humanTaskManager.exists(entity, humanTaskDefinition))
                            humanTaskManager.start(humanTaskDefinition, entity, new MethodExecutionContext(userId));
        }
    }

    /**
     * Audit failures are logged together with the descriptor and entity id, then swallowed.
     */
    private void logTransitionFinishedEvent(EntityRelatedAuditLogParameters context, boolean isDelete) {
        try {
            auditLogManager.logTransitionFinishedEvent(context, isDelete);
        } catch (Exception e) {
            logger.error(
                    "Cannot create AuditLog for TransitionFinished event (entity descriptor id='"
                            + context.getBusinessEntityDescriptorId() + "', entity id='"
                            + context.getEntityId() + "')!", e);
        }
    }

    /**
     *
     * @param businessEntity a {@link hu.pridatra.webdp.model.common.BusinessEntityHolder} object.
     * @param eventId a {@link java.lang.Long} object.
     * @return the available transitions of the entity
     */
    public List<StateMachineTransition> getTransitions(BusinessEntityHolder businessEntity,
                                                       Long eventId) {
        // Returns the transitions of the entity's current state, or those of the initial node when
        // the entity has no state; the machine is chosen with the event in mind.
        Assert.notNull(businessEntity, "Entity must be not null");


        StateMachine stateMachine = getStateMachine(businessEntity.getBusinessEntityDescriptorId(), eventId);

        return businessEntity.getState() != null ?
                stateMachine.getState(businessEntity.getState()).getTransitions()
                :
                stateMachine.getInitialNode().getTransitions()
        ;
    }

    /** {@inheritDoc} */
    @Override
    public StateMachine getStateMachine(BusinessEntityDescriptor businessEntityDescriptor, Long eventId) {
        // With an event id whose main entity shares a common parent descriptor with this one, the
        // event's machine is returned. Otherwise the descriptor and then its parents are searched
        // until one has a machine, and a machine stored as entity is cached under the original
        // descriptor id. The result is null when no ancestor has a machine.
        BusinessEntityDescriptor originalDescriptor = businessEntityDescriptor;
        StateMachine stateMachine = null;
        if (eventId != null) {
            EventEntity eventEntity = eventEntityManager.findEventEntity(eventId);
            Assert.notNull(eventEntity, "EventEntity not found with id "+ eventId);
            if (businessEntityManager.hasCommonParent(
                    businessEntityManager.getBusinessEntityById(eventEntity.getMainEntityDescrId()),
                    businessEntityManager.getBusinessEntityById(businessEntityDescriptor.getId()))) {
                return getStateMachineByIdOrDescriptorId(eventEntity.getEventDescriptor().getStateMachineEntity().getId(), businessEntityDescriptor.getId());
            }
        }
        // Each step up uses the parent's full descriptor, loaded by id.
        do {
            stateMachine = findStateMachine(businessEntityDescriptor);
            if (stateMachine == null)
                businessEntityDescriptor = (businessEntityDescriptor.getParent() == null) ? null : businessEntityManager.getBusinessEntityById(businessEntityDescriptor.getParent().getId());
        }
        while (!(stateMachine != null) && businessEntityDescriptor != null);

        // Only stored machines are cached; coded machines are built from their class on each
        // search.
        if(stateMachine != null && !useCodedStateMachine(stateMachine.getBusinessEntityDescriptorId())) {
            stateMachineEntityService.putMainStateMachineToCache(originalDescriptor.getId(), stateMachine);
        }

        return stateMachine;

    }

    /** {@inheritDoc} */
    @Override
    public StateMachine getStateMachine(BusinessEntityHolder businessEntityHolder, Long eventId) {
        Assert.notNull(businessEntityHolder);
        return getStateMachine(businessEntityManager.getBusinessEntity(businessEntityHolder), eventId);
    }

    /** {@inheritDoc} */
    @Override
    public StateMachine getStateMachine(String businessEntityDescriptorId, Long eventId) {
        Assert.notNull(businessEntityDescriptorId, "businessEntityDescriptorId must be not null");
        BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
        return getStateMachine(businessEntityDescriptor, eventId);
    }

    /**  {@inheritDoc}*/
    @Cacheable
    @Override
    public StateMachine getStateMachine(BusinessEntityDescriptor businessEntityDescriptor) {
        return getStateMachine(businessEntityDescriptor, null);
    }

    /** {@inheritDoc} */
    @Override
    public StateMachine getStateMachine(BusinessEntityHolder businessEntityHolder) {
        return getStateMachine(businessEntityHolder, null);
    }

    /**  {@inheritDoc}*/
    @Cacheable
    @Override
    public StateMachine getStateMachine(String businessEntityDescriptorId) {
        return getStateMachine(businessEntityDescriptorId, null);
    }

    /**
     * Fires each decision node's rule for the next node id, following decision nodes until a state
     * or final node is reached, and returns the current decision node's transition to it.
     * Revisiting a node throws, for example D1 -> D2 -> D1. An empty result, an unknown node or a
     * node not reachable from the current one is an error, and every exception here is rethrown
     * wrapped in BaseException naming the rule.
     */
    private StateMachineTransition evaluateDecisionNode(StateMachineDecisionNode decisionNode, BusinessEntityHolder entity, TransitionExecutionContext executionContext) {
        Assert.notNull(decisionNode, "The decision Node must be not null");
        Assert.notNull(decisionNode.getDecisionRuleReferenceName(), "The decision rule id must be not null");

        // Records the path taken, for the loop check and its message.
        List<String> seenNodeIds = new ArrayList<>();
        String ruleId = null;
        String nextStateId;
        StateMachineDecisionNode currentDecisionNode = decisionNode;

        while (currentDecisionNode != null) {
            try {
                seenNodeIds.add(currentDecisionNode.getId());

                // ruleId is assigned inline, so the catch below can name the rule that was
                // running.
                nextStateId = (String) ruleExecutor.fireRule(ruleId = currentDecisionNode.getDecisionRuleReferenceName(), entity, RuleFiringContextFactory.createRuleFiringContext(executionContext));

                if (seenNodeIds.contains(nextStateId)) {
                    seenNodeIds.add(nextStateId);
                    String executionPath = Joiner.on(" -> ").join(seenNodeIds);
                    throw new IllegalStateException("Infinite loop during decision node evaluation:" + executionPath);
                }

                logger.debug("The calculated next state on decision node '{}' is '{}'", currentDecisionNode.getId(), nextStateId);

                if (StringUtils.isEmpty(nextStateId))
                    throw new IllegalStateException("Decision node rule must return a stateId");

                // The node is looked up in the entity's machine for the context's event, not only
                // among the decision node's own targets.
                StateMachine stateMachine = getStateMachine(entity, executionContext.getEventId());
                StateMachineNode finalNode = stateMachine.getNode(nextStateId);


                if (!StateMachineFinalNode.ID.equals(nextStateId) && finalNode == null) {
                    throw new IllegalStateException("The state or decision node " + nextStateId + " does not exists");
                }

                // The final node is chosen by type: the first transition of the decision node that
                // ends in any final node is returned.
                if (StateMachineFinalNode.ID.equals(nextStateId)) {
                    for (StateMachineTransition stateMachineTransition : currentDecisionNode.getTransitions()) {
                        if (stateMachineTransition.getFinalNode() instanceof StateMachineFinalNode) {
                            return stateMachineTransition;
                        }
                    }
                    throw new IllegalStateException("There isn't any final node on decisionNode '" + currentDecisionNode.getId() + "'");
                }

                // A decision node as target must be reached by a transition of the current one;
                // evaluation then continues there.
                if (finalNode instanceof StateMachineDecisionNode) {
                    boolean isFinalNodeAvailableFromCurrentNode = false;
                    for (StateMachineTransition transition : currentDecisionNode.getTransitions()) {
                        if (Objects.equal(finalNode.getId(), transition.getFinalNode().getId())) {
                            isFinalNodeAvailableFromCurrentNode = true;
                            break;
                        }
                    }
                    if (!isFinalNodeAvailableFromCurrentNode) {
                        throw new BaseException(finalNode.getId() + " is not available from node " + currentDecisionNode.getId() + " (ruleId=  '" + ruleId + "')");
                    }

                    currentDecisionNode = (StateMachineDecisionNode) finalNode;
                } else {
                    // A state target must be the end of one of the current decision node's
                    // transitions.
                    for (StateMachineTransition stateMachineTransition : currentDecisionNode.getTransitions()) {
                        if (Objects.equal(nextStateId, stateMachineTransition.getFinalNode().getId())) {
                            return stateMachineTransition;
                        }
                    }

                    throw new BaseException(finalNode.getId() + " is not available from node " + currentDecisionNode.getId() + " (ruleId = '" + ruleId + "')",
                            "wdp/nodeNotAvailableError", new Object[]{finalNode.getId(), currentDecisionNode.getId(), ruleId});

                }
            } catch (Exception e) {
                throw new BaseException("Couldn't execute rule:" + ruleId, e);
            }
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public boolean useCodedStateMachine(String entityDescriptorId) {
        // The descriptor is loaded by id before deciding.
        Assert.notNull(entityDescriptorId, "entityDescriptorId must be not null!");
        return useCodedStateMachine(businessEntityManager.getBusinessEntityById(entityDescriptorId));
    }

    /**
     * System entities and event entity descriptors use the machine coded in their Java class; all
     * other descriptors use stored machines.
     */
    private boolean useCodedStateMachine(BusinessEntityDescriptor businessEntityDescriptor) {
        Assert.notNull(businessEntityDescriptor, "businessEntityDescriptor must be not null!");
        return Boolean.TRUE.equals(businessEntityDescriptor.getSystemEntity()) || eventEntityManager.isEventEntityDescriptor(businessEntityDescriptor.getId());
    }

    /**
     * Chooses between the coded and the stored machine for this one descriptor only; the walk up
     * to parents happens in getStateMachine.
     */
    private StateMachine findStateMachine(BusinessEntityDescriptor businessEntityDescriptor) {
        Assert.notNull(businessEntityDescriptor);
        if (useCodedStateMachine(businessEntityDescriptor)) {
            return createStaticStateMachine(businessEntityDescriptor);
        } else {
            return stateMachineEntityService.getStateMachine(businessEntityDescriptor);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StateMachineTransition getTransitionDefinition(StateMachineTransitionInstance stateMachineTransitionInstance) {
        // Resolved afresh on each call, through the instance's machine id, or through its
        // descriptor and event.
        return getStateMachine(stateMachineTransitionInstance).getTransition(stateMachineTransitionInstance.getTransitionId());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteStateMachinesByDescriptor(BusinessEntityDescriptor descriptor, MethodExecutionContext executionContext) {
        // For each stored machine of the descriptor, its transition configurations are deleted
        // before the machine itself.
        List<StateMachineEntity> stateMachines = crudManager.runJPQLQuery("select sm from StateMachineEntity sm where sm.businessEntityDescriptor = ?1", StateMachineEntity.class, new Object[]{descriptor});
        for (StateMachineEntity stateMachine : stateMachines) {
            transitionConfigurationDataManager.deleteTransitionConfigurationsByStateMachineEntity(stateMachine.getId(), executionContext);
            crudManager.delete((AuditedEntity) stateMachine, executionContext);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearFromCache(String stateMachineEntityId) {
        // Delegates to the service that holds the stored machines and their cache.
        stateMachineEntityService.clearFromCache(stateMachineEntityId);
    }

    /** {@inheritDoc} */
    @Override
    public boolean firePreCondition(String preConditionRuleId, BusinessEntityHolder<?> entityHolder, WebdpRule.RuleFiringContext context) {
        // Maps the rule result to a boolean: null is false and a Boolean stays as it is. A
        // collection is false if it holds any ValidationResult, with nulls ignored, so an empty
        // collection is true. Any other type throws. For example, [null, ValidationResult] gives
        // false.
        Assert.notNull(preConditionRuleId, "preConditionRuleId must be not null!");
        Object result = ruleExecutor.fireRule(preConditionRuleId, entityHolder, context);
        if (result == null) {
            return false;
        } else if (result instanceof Boolean) {
            return (Boolean) result;
        } else if (result instanceof Collection) {
            boolean returnValue = true;
            for (Object res : (Collection<?>) result) {
                if (res instanceof ValidationResult) {
                    returnValue = false;
                } else if (res != null) {
                    throw new IllegalStateException("Unexpected precondition rule firing result type '" + res.getClass().getName() + "' (ruleId='" + preConditionRuleId + "')!");
                }
            }
            return returnValue;
        } else {
            throw new IllegalStateException("Unexpected precondition rule firing result type '" + result.getClass().getName() + "' (ruleId='" + preConditionRuleId + "')!");
        }
    }

    /**
     * Same rule, but it returns the reasons: the ValidationResults of a collection, or one general
     * error for null or false, or an empty list for true.
     */
    public List<ValidationResult> firePreConditionWithValidationResults(String preConditionRuleId, BusinessEntityHolder<?> entityHolder, WebdpRule.RuleFiringContext context) {
        Assert.notNull(preConditionRuleId, "preConditionRuleId must be not null!");
        Object result = ruleExecutor.fireRule(preConditionRuleId, entityHolder, context);

        if (result instanceof Collection) {
            List<ValidationResult> list = new ArrayList<>(((Collection<?>) result).size());
            for (Object res : (Collection<?>) result) {
                if (res instanceof ValidationResult) {
                    list.add((ValidationResult) res);
                } else if (res != null) {
                    throw new IllegalStateException("Unexpected precondition rule firing result type '" + res.getClass().getName() + "' (ruleId='" + preConditionRuleId + "')!");
                }
            }
            return list;
        } else if (result == null || result instanceof Boolean) {
            List<ValidationResult> list = new ArrayList<>(1);
            if (result == null || !((Boolean) result)) {
                list.add(new ValidationResult("wdp/generalPreConditionValidationError"));
            }
            return list;
        } else {
            throw new IllegalStateException("Unexpected precondition rule firing result type '" + result.getClass().getName() + "' (ruleId='" + preConditionRuleId + "')!");
        }
    }

    /**
     * Loads the entity by id through the current entity manager (a null id gives null) and
     * evaluates without an event.
     */
    public List<String> getEnabledTransitionIds(String businessEntityDescriptorId, Serializable entityId, WebdpRule.RuleFiringContext context) {
        BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
        BusinessEntityHolder entity = entityId != null ? (BusinessEntityHolder) crudManager.getEntityManager().find(businessEntityDescriptor.getJavaClass(), entityId) : null;
        return getEnabledTransitionIds(businessEntityDescriptorId, entity, null, context);
    }

    /**
     * With an event id, the event must reference the given entity. A closed event yields no
     * transitions; an open one is evaluated on the entity associated with the event.
     */
    public List<String> getEnabledTransitionIds(String businessEntityDescriptorId, BusinessEntityHolderReference entityRef, Long eventId, final WebdpRule.RuleFiringContext context) {
        BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
        BusinessEntityHolder businessEntity = null;
        if (entityRef != null && entityRef.getId() != null) {
            if (eventId == null) {
                businessEntity = (BusinessEntityHolder)crudManager.getEntityManager().find(businessEntityDescriptor.getJavaClass(), entityRef.getId());
            } else {
                EventEntity eventEntity = eventEntityManager.findEventEntity(eventId);
                EventEntityUtil.checkEventEntityReferences(eventEntity, entityRef.getId(), entityRef.getBusinessEntityDescriptorId());
                if (EventEntityUtil.isClosedEvent(eventEntity)) {
                    return Lists.newArrayListWithCapacity(0); //we should not even look further as the given event has already been closed
                } else {
                    businessEntity = eventEntityManager.findAssociatedEntity(eventEntity).getEntity();
                }
            }
        }
        return getEnabledTransitionIds(businessEntityDescriptorId, businessEntity, eventId, context);
    }

    /**
     * Nested evaluations run with clearing turned off. The persistence context is cleared once at
     * the end if the caller asked for it, and the flag is then put back on the caller's context.
     */
    @Override
    public List<String> getEnabledTransitionIds(String businessEntityDescriptorId, BusinessEntityHolder entity, Long eventId, WebdpRule.RuleFiringContext context) {
        //the entityManager is cleared only once, after all the transitions have been evaluated
        boolean clearPersistenceContext = context.clearEntityManager();
        ((RuleFiringContextImpl) context).setClearEntityManager(false);
        List<String> enabledTransitionIds = getEnabledTransitionIds(
                businessEntityManager.getBusinessEntityById(businessEntityDescriptorId),
                entity,
                eventId,
                context,
                null);

        if (clearPersistenceContext) {
            crudManager.clear();
        }
        ((RuleFiringContextImpl) context).setClearEntityManager(clearPersistenceContext);

        return enabledTransitionIds;
    }

    /**
     * Collects the candidate transitions, then keeps those that pass precondition, authorization
     * and workflow task checks. Candidates come from the direct event machine's state when an
     * event is open or the entity is unsaved with an event. Otherwise they come from the entity's
     * state plus its parent's non-sub-out transitions, minus those blocked by open events, and
     * from the initial node for an entity without state. Each distinct precondition rule is fired
     * once.
     */
    @Override
    public List<String> getEnabledTransitionIds(BusinessEntityDescriptor businessEntityDescriptor, BusinessEntityHolder entity, final Long eventId, final WebdpRule.RuleFiringContext context, List<HumanTaskInstance> humanTaskInstancesForEntity) {
        Assert.notNull(entity, "entity must be not null!");
        StateMachine mainStateMachine = getStateMachine(businessEntityDescriptor, null);
        Assert.notNull(mainStateMachine, "Couldn't find statemachine for " + businessEntityDescriptor.getJavaClass());

        // Computed once here and used both for choosing the candidates and for the blocking
        // filter.
        final boolean hasInProgressEvent = hasInProgressEvent(entity, eventId);

        final boolean workflowEntity = businessEntityDescriptor.getWorkflowEntity();
        /*
         * Using 'Suppliers.memoize' is like caching the value, thus simplifying the logic
         */
        final Supplier<List<HumanTaskInstance>> finishableInstancesOnState = getFinishableInstancesOnState(entity, humanTaskInstancesForEntity);
        // Null for a descriptor that is not a workflow entity; the memoized supplier asks the
        // engine only when a check needs it.
        Supplier<List<WebDPUserTask>> userTasksForEntity = workflowEntity ? getUserTasksForEntity(entity, context.getUserId()) : null;

        List<String> enabledTransitionIds;

        // An entity with a state, or an unsaved entity within an event, is evaluated by state;
        // everything else starts at the initial node.
        if (entity != null && (entity.getState() != null || (entity.getId() == null && eventId != null))) {
            List<StateMachineTransition> availableTransitions = null;
            // For a direct event, the candidates are the transitions of the event machine's state
            // recorded on the event.
            if ((hasInProgressEvent || entity.getId() == null) && eventId != null) {
                EventEntity eventEntity = eventEntityManager.findEventEntity(eventId);
                if (eventEntity.getEventDescriptor().getType() == EventDescriptor.EventType.DIRECT) {
                    String eventStateMachineId = eventEntity.getEventDescriptor().getStateMachineEntity().getId();
                    StateMachine eventStateMachine = getStateMachineByIdOrDescriptorId(eventStateMachineId, null);
                    availableTransitions = getAvailableTransitions(eventStateMachine.getState(eventEntity.getEventState()));
                }
            }

            if (availableTransitions == null && entity.getState() != null) {
                StateMachineState entityState = mainStateMachine.getState(entity.getState());
                availableTransitions = getAvailableTransitions(entityState);

                //ha van a statusban indult, meg nem ertek veget event, akkor csak at nem blokkolt atmenetek legyenek
                if (CollectionUtils.isNotEmpty(availableTransitions) && hasInProgressEvent) {
                    // With open events, only transitions that none of their starters block remain.
                    availableTransitions = getUnblockedTransitions(entity, availableTransitions);
                }
            }
            if (availableTransitions == null) {
                availableTransitions = Lists.newArrayList();
            }
            enabledTransitionIds = Lists.newArrayList();
            // Fired once per distinct rule id and then looked up for each candidate.
            Map<String, Boolean> preconditionResults = getPreconditionResults(availableTransitions, entity, context);
            for (StateMachineTransition transition : availableTransitions) {
                if (isTransitionEnabled(transition.getId(), businessEntityDescriptor, entity, context, getStateMachineByIdOrDescriptorId(transition.getStateMachineEntityId(), businessEntityDescriptor.getId()), finishableInstancesOnState, userTasksForEntity, preconditionResults)) {
                    enabledTransitionIds.add(transition.getId());
                }
            }
        } else { //Initial state or not saved entity
            // The initial node's transitions are checked against the main machine.
            Map<String, Boolean> preconditionResults = getPreconditionResults(mainStateMachine.getInitialNode().getTransitions(), entity, context);
            enabledTransitionIds = Lists.newArrayList();

            for (StateMachineTransition stateMachineTransition : mainStateMachine.getInitialNode().getTransitions()) {
                if (isTransitionEnabled(stateMachineTransition.getId(), businessEntityDescriptor, entity, context, mainStateMachine, finishableInstancesOnState, userTasksForEntity, preconditionResults)) {
                    enabledTransitionIds.add(stateMachineTransition.getId());
                }
            }
        }
        return enabledTransitionIds;
    }

    /**
     * Collects the starter transition of each event in progress for the entity, looked up in its
     * main machine.
     */
    private List<StateMachineTransition> getEventStarterTransitions(BusinessEntityHolder entity) {
        Assert.notNull(entity, "entity must be not null!");
        StateMachine mainStateMachine = getStateMachine(entity, null);
        Assert.notNull(mainStateMachine, "mainStateMachine must be not null!");
        List<EventEntity> inProgressEvents = eventEntityManager.findInProgressEvents(new BusinessEntityHolderReference(entity.getBusinessEntityDescriptorId(), entity.getId()));
        List<StateMachineTransition> eventStarterTransitions = inProgressEvents.stream().map(input -> mainStateMachine.getTransition(input.getEventStarterTransition())).collect(Collectors.toList());
        return eventStarterTransitions;
    }

    /**
     * Kigyűjti az event-starter atmenetben szereplő blokkolt atmeneteket.
     */
    private List<String> getBlockedTransitions(StateMachineTransition eventStarterTransition) {
        List<String> blockedTransitions = new ArrayList<>();
        if (eventStarterTransition != null && eventStarterTransition.getConfiguration() != null && eventStarterTransition.getConfiguration().getBlockedTransitions() != null) {
            // The ids are comma-separated, for example 'edit,delete' gives [edit, delete];
            // surrounding spaces are kept as part of the ids.
            String[] array = eventStarterTransition.getConfiguration().getBlockedTransitions().split(",");
            for (String id : array) {
                blockedTransitions.add(id);
            }
        }
        return blockedTransitions;
    }

    /**
     * True if any of the given starters blocks the transition under its own block method.
     */
    private boolean isBlockedTransition(StateMachineTransition transition, List<StateMachineTransition> eventStarterTransitions) {
        Assert.notNull(transition, "transition must be not null!");

        if (eventStarterTransitions != null) {
            for (StateMachineTransition eventStarterTransition : eventStarterTransitions) {
                List<String> blockedTransitionsByEventStarter = getBlockedTransitions(eventStarterTransition);
                TransitionBlockMethod transitionBlockMethod = eventStarterTransition.getConfiguration().getTransitionBlockMethod();
                if (isBlockedTransition(transition, eventStarterTransition.getId(), transitionBlockMethod, blockedTransitionsByEventStarter)) {
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * When a starter id is given: no block method or ALL_TRANSITIONS blocks everything,
     * STATE_TRANSITIONS blocks all but self transitions, CURRENT_AND_STATE_TRANSITIONS also blocks
     * the starter itself, and CUSTOM blocks only the listed ids. Without a starter id nothing is
     * blocked.
     */
    private boolean isBlockedTransition(StateMachineTransition transition, String eventStarterTransitionId, TransitionBlockMethod transitionBlockMethod, List<String> blockedTransitions) {
        Assert.notNull(transition, "transition must be not null!");
        if (StringUtils.isNotEmpty(eventStarterTransitionId)) {
            if (transitionBlockMethod == null) {
                return true;
            }
            switch (transitionBlockMethod) {
                case ALL_TRANSITIONS:
                    return true;
                case CURRENT_AND_STATE_TRANSITIONS:
                    return !transition.isSelfTransition() || eventStarterTransitionId.equals(transition.getId());
                case STATE_TRANSITIONS:
                    return !transition.isSelfTransition();
                case CUSTOM:
                    return blockedTransitions != null && blockedTransitions.contains(transition.getId());
            }
        }
        return false;
    }

    /**
     * Kigyűjti, hogy melyek azok az elérhető tranzakciók, amiket a blokkoló event-starterek
     * alapján el lehet még végezni.
     */
    private List<StateMachineTransition> getUnblockedTransitions(BusinessEntityHolder entity, List<StateMachineTransition> availableTransitions) {
        // Intersects the unblocked candidates of every open event, so a transition remains only if
        // no starter blocks it. With no open events the result is empty.
        Assert.notNull(entity, "entity must be not null!");
        if (CollectionUtils.isEmpty(availableTransitions)) {
            return Collections.emptyList();
        }

        Collection<StateMachineTransition> unblockedTransitions = null;

        List<StateMachineTransition> eventStarterTransitions = getEventStarterTransitions(entity);
        if (eventStarterTransitions != null) {
            for (StateMachineTransition eventStarterTransition : eventStarterTransitions) {

                List<String> blockedTransitionsByEventStarter = getBlockedTransitions(eventStarterTransition);
                TransitionBlockMethod transitionBlockMethod = eventStarterTransition.getConfiguration().getTransitionBlockMethod();

                Collection<StateMachineTransition> unBlockedTransitionByEventStarter = FluentIterable.from(availableTransitions).filter(new Predicate<StateMachineTransition>() {
                    @Override
                    public boolean apply(StateMachineTransition input) {
                        return !isBlockedTransition(input, eventStarterTransition.getId(), transitionBlockMethod, blockedTransitionsByEventStarter);
                    }
                }).toList();
                // The first starter's result seeds the intersection; each further starter narrows
                // it.
                if (unblockedTransitions == null) {
                    unblockedTransitions = unBlockedTransitionByEventStarter;
                } else {
                    unblockedTransitions = CollectionUtils.intersection(unblockedTransitions, unBlockedTransitionByEventStarter);
                }
            }
        }

        return unblockedTransitions == null ? Collections.emptyList() : new ArrayList<>(unblockedTransitions);
    }

    /**
     * Keeps self transitions and transitions with an event starter type.
     */
    private List<StateMachineTransition> filterSelfTransitions(List<StateMachineTransition> transitions) {
        List<StateMachineTransition> selfTransitions = Lists.newArrayList();
        if (transitions != null) {
            for (StateMachineTransition transition : transitions) {
                if ((transition.isSelfTransition() || EventEntityUtil.hasEventStarterType(transition))) {
                    selfTransitions.add(transition);
                }
            }
        }
        return selfTransitions;
    }

    /**
     * Memoized, so the engine is asked at most once per evaluation. The result is null outside
     * external workflow, for module-specific entities and for unsaved entities.
     */
    private Supplier<List<WebDPUserTask>> getUserTasksForEntity(final BusinessEntityHolder entity, Long userId) {
        User user = (userId != null ? userManager.findUserById(userId) : null);
        final String username = (user != null ? user.getLoginName() : null);
        return Suppliers.memoize(new Supplier<List<WebDPUserTask>>() {
            @Override
            public List<WebDPUserTask> get() {
                List<WebDPUserTask> userTasksByEntityInstance = null;
                if (humanTaskManager.getWorkflowType() == WorkflowType.EXTERNAL && !(entity instanceof ModuleSpecificEntity) && !(entity instanceof ModuleSpecificEntityWithGenId)) {
                    if ((entity != null) && (entity.getBusinessEntityDescriptorId() != null) && (entity.getId() != null)) {
                        userTasksByEntityInstance = getWorkflowEngineManager().getTaskListByEntityInstance(entity.getBusinessEntityDescriptorId(), entity.getId().toString(), username);
                    }
                }
                return userTasksByEntityInstance;
            }
        });
    }

    /**
     * Returns the transitions of the state plus the transitions of its parent composite state,
     * except sub-out transitions; a null state gives an empty list.
     */
    private List<StateMachineTransition> getAvailableTransitions(StateMachineState state) {
        List<StateMachineTransition> availableTransitions = Lists.newArrayList();
        if (state != null) {
            availableTransitions.addAll(state.getTransitions());
            if (state.getParentState() != null) {
                List<StateMachineTransition> parentTransitions = state.getParentState().getTransitions();
                for (StateMachineTransition parentTransition : parentTransitions) {
                    if (!parentTransition.isSubOut()) {
                        availableTransitions.add(parentTransition);
                    }
                }
            }
        }
        return availableTransitions;
    }

    /**
     * Fires each distinct precondition rule once; for example, three transitions sharing rule R
     * fire R a single time.
     */
    private Map<String, Boolean> getPreconditionResults(List<StateMachineTransition> availableTransitions, BusinessEntityHolder businessEntity, WebdpRule.RuleFiringContext context) {
        Map<String, Boolean> preconditionResults = Maps.newHashMap();
        Set<String> preconditionIds = Sets.newHashSet();

        for (StateMachineTransition transition : availableTransitions) {
            if (transition.getConfiguration() != null && transition.getConfiguration().getPreConditionId() != null) {
                preconditionIds.add(transition.getConfiguration().getPreConditionId());
            }
        }

        for (String preconditionId : preconditionIds) {
            Boolean result = firePreCondition(preconditionId, businessEntity, context);
            preconditionResults.put(preconditionId, result);
        }

        return preconditionResults;
    }

    /**
     * For a saved entity with an event id, true only for an unclosed direct event whose main
     * entity is this one. Without an event id, it asks whether any event is in progress for the
     * entity. Unsaved entities never have one.
     */
    private boolean hasInProgressEvent(BusinessEntityHolder entity, Long eventId) {
        final boolean hasInProgressEvent;
        if (entity != null && entity.getId() != null) {
            if (eventId != null) {
                EventEntity eventEntity = eventEntityManager.findEventEntity(eventId);
                if (eventEntity.getEventDescriptor().getType() == EventDescriptor.EventType.DIRECT) {
                    hasInProgressEvent =
                            Objects.equal(entity.getId() == null ? null : entity.getId().toString(),
                                    eventEntity.getMainEntityId()) &&
                                    Objects.equal(entity.getBusinessEntityDescriptorId(),
                                            eventEntity.getMainEntityDescrId()) && !eventEntity.isClosed();
                } else {
                    hasInProgressEvent = false;
                }
            } else {
                hasInProgressEvent = eventEntityManager.hasInProgressEvent(new BusinessEntityHolderReference(entity.getBusinessEntityDescriptorId(), entity.getId()));
            }
        } else {
            hasInProgressEvent = false;
        }

        return hasInProgressEvent;
    }

    /**
     * Memoized. Outside the human-task mode it is always empty. Otherwise it uses the given
     * instances, or loads them for saved entities, keeps the finishable ones and then only those
     * recorded for the entity's current state.
     */
    private Supplier<List<HumanTaskInstance>> getFinishableInstancesOnState(final BusinessEntityHolder entity, final List<HumanTaskInstance> humanTaskInstancesForEntity) {
        return Suppliers.memoize(new Supplier<List<HumanTaskInstance>>() {
            @Override
            public List<HumanTaskInstance> get() {
                if (!isPridatraHumanWorkflowEnabled()) {
                    return Lists.newArrayList();
                }
                List<HumanTaskInstance> finishableInstancesOnState;
                List<HumanTaskInstance> allHumanTaskInstances;
                if (humanTaskInstancesForEntity == null) {
                    allHumanTaskInstances = (entity != null && entity.getId() != null && isPridatraHumanWorkflowEnabled()) ? humanTaskManager.findAllHumanTaskInstances(entity) : Collections.emptyList();
                } else
                    allHumanTaskInstances = humanTaskInstancesForEntity;
                finishableInstancesOnState = Lists.newArrayList(Iterables.filter(humanTaskManager.filterFinishableHumanTaskInstances(allHumanTaskInstances), new Predicate<HumanTaskInstance>() {
                    @Override
                    public boolean apply(HumanTaskInstance input) {
                        return input.getEntityState().equals(entity.getState());
                    }
                }));
                return finishableInstancesOnState;
            }
        });
    }

    /**
     * Checks in order precondition, authorization and workflow task; the first failing check ends
     * the evaluation, so the later ones, which may call the engine, are skipped.
     */
    private boolean isTransitionEnabled(final String transitionId, BusinessEntityDescriptor businessEntityDescriptor, final BusinessEntityHolder businessEntity, final WebdpRule.RuleFiringContext context, StateMachine stateMachine, final Supplier<List<HumanTaskInstance>> finishableInstancesOnState, final Supplier<List<WebDPUserTask>> userTasksForEntity, final Map<String, Boolean> preconditionResults) {
        StateMachineTransition transition = stateMachine.getTransition(transitionId);

        boolean preConditionTrue = isPreConditionTrue(transition, preconditionResults);
        if (!preConditionTrue) {
            return false;
        }

        boolean hasAuthorizationAccessToTransition = hasAuthorizationAccessToTransition(transition, !stateMachine.isMain(), context, businessEntityDescriptor.getId(), businessEntity);
        if (!hasAuthorizationAccessToTransition) {
            return false;
        }

        boolean taskEnabledTransition = isTaskEnabledTransition(transition, businessEntityDescriptor, businessEntity, context, finishableInstancesOnState != null ? finishableInstancesOnState.get() : Collections.emptyList(), userTasksForEntity);
        if (!taskEnabledTransition) {
            return false;
        }

        return true;  //all the tests have been passed
    }

    /**
     * Loads the entity by descriptor and id, then checks one transition on it.
     */
    @Override
    public boolean isTransitionEnabledOnEntity(String transitionId, String businessEntityDescriptorId, Serializable entityId, Long eventId, WebdpRule.RuleFiringContext context) {
        Assert.notNull(businessEntityDescriptorId, "businessEntityDescriptorId id must be not null");
        Assert.notNull(entityId, "Entity id must be not null");
        Assert.isTrue(!(entityId instanceof BusinessEntityHolder), "entityId cannot be a BusinessEntityHolder!");
        AuditedEntity businessEntity = businessEntityManager.getEntityByDescriptorAndId(businessEntityDescriptorId, entityId.toString());

        return isTransitionEnabled(transitionId, businessEntityDescriptorId, businessEntity, eventId, context);
    }

    /**
     * With open events, a transition blocked by any open starter is disabled when no event id is
     * given. For a direct event, the entity is updated with the event's data and the transition
     * must be available in the event's state. The regular checks follow, with human tasks loaded
     * only in the human-task mode.
     */
    private boolean isTransitionEnabled(String transitionId, String businessEntityDescriptorId, BusinessEntityHolder businessEntity, Long eventId, WebdpRule.RuleFiringContext context) {
        BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
        StateMachine stateMachine = getStateMachine(businessEntityDescriptor, eventId);
        StateMachineTransition transition = stateMachine.getTransition(transitionId);
        boolean hasInProgressEvent = hasInProgressEvent(businessEntity, eventId);

        if (hasInProgressEvent) {
            if (eventId == null && isBlockedTransition(transition, getEventStarterTransitions(businessEntity))) {
                return false;
            }

            if (eventId != null) {
                EventEntity eventEntity = eventEntityManager.findEventEntity(eventId);
                if (eventEntity.getEventDescriptor().getType() == EventDescriptor.EventType.DIRECT) {
                    businessEntity = eventEntityManager.updateWithEvent(businessEntity, null, eventEntity).getEntity();
                    eventEntity.getEventDescriptor().getStateMachineEntity().getId();

                    if (!getAvailableTransitions(stateMachine.getState(eventEntity.getEventState())).contains(transition)) {
                        return false;
                    }
                }
            }
        }

        Supplier<List<HumanTaskInstance>> finishableInstancesOnState = null;

        // Task instances are loaded only for a saved entity; an unsaved entity gets an empty list.
        if (isPridatraHumanWorkflowEnabled()) {
            List<HumanTaskInstance> humanTaskInstancesForEntity = businessEntity.getId() != null ? humanTaskManager.findAllHumanTaskInstances(businessEntity) : Lists.newArrayList();
            finishableInstancesOnState = getFinishableInstancesOnState(businessEntity, humanTaskInstancesForEntity);
        }

        Supplier<List<WebDPUserTask>> userTasksForEntity = getUserTasksForEntity(businessEntity, context.getUserId());
        Map<String, Boolean> preconditionResults = getPreconditionResults(Collections.singletonList(transition), businessEntity, context);

        return isTransitionEnabled(transitionId, businessEntityDescriptor, businessEntity, context, stateMachine, finishableInstancesOnState, userTasksForEntity, preconditionResults);
    }

    /**
     * Builds a throwaway new entity and links it to the referred entity through relationFieldName,
     * as a one-element set, a one-element list or a plain value; for an additional entity it sets
     * the main entity instead. It then checks the initial transition. Nothing is persisted.
     */
    @Override
    public boolean isCreateTransitionEnabled(String entityDesriptorId, Long eventId, String relationFieldName, BusinessEntityHolderReference referredEntity, WebdpRule.RuleFiringContext ruleFiringContext) {
        BusinessEntityDescriptor bed = businessEntityManager.getBusinessEntityById(entityDesriptorId);
        StateMachine stateMachine = getStateMachine(entityDesriptorId, eventId);
        Assert.notNull(stateMachine, "StateMachine doesn't exists for " + entityDesriptorId);
        User user = userManager.findUserById (ruleFiringContext.getUserId());
        BusinessEntityHolder entity = createNewBusinessEntity(bed, user);
        if (relationFieldName != null) {
            Field relationField = ModuleUtils.getFieldFromClass(relationFieldName, entity.getClass());
            if (relationField != null) {
                BusinessEntityDescriptorItem beditem = businessEntityManager.getBusinessEntityItemByPath(entityDesriptorId, relationFieldName);
                Assert.notNull(beditem, "relation " + relationFieldName + " doesn't exists");
                RelationFieldDescriptor relationItem = (RelationFieldDescriptor)beditem.getDescriptor();

                // The related descriptor is the referred entity's own when given, otherwise the
                // relation's target descriptor.
                BusinessEntityDescriptor relatedEntityDescriptor = referredEntity != null ?
                            businessEntityManager.getBusinessEntityById(referredEntity.getBusinessEntityDescriptorId()) :
                            businessEntityManager.getBusinessEntityById(relationItem.getTargetBusinessEntityId());
                BusinessEntityHolder relatedEntity;
                if (referredEntity != null && referredEntity.getId() != null) {
                    relatedEntity = (BusinessEntityHolder) crudManager.getEntityManager().find(relatedEntityDescriptor.getJavaClass(), referredEntity.getId());
                } else {
                    relatedEntity = createNewBusinessEntity(relatedEntityDescriptor, user);
                }
                if (relatedEntity!=null) {
                    try {
                        relationField.setAccessible(true);
                        // The container type of the field decides how the related entity is
                        // wrapped.
                        if (Set.class.isAssignableFrom(relationField.getType())) {
                                relationField.set(entity, Sets.newHashSet(relatedEntity));
                        } else    if (List.class.isAssignableFrom(relationField.getType())) {
                            relationField.set(entity, Lists.newArrayList(relatedEntity));
                        } else {
                            relationField.set(entity, relatedEntity);
                        }
                    } catch (Exception e) {
                        throw new BaseException(e);
                    }
                }
            }
        } else if  (entity instanceof AdditionalEntity && referredEntity!=null) {
            ((AdditionalEntity)entity).setMainEntityDescriptor(businessEntityManager.getBusinessEntityById(referredEntity.getBusinessEntityDescriptorId()));
            ((AdditionalEntity)entity).setMainEntityId(referredEntity.getId() != null ? referredEntity.getId().toString() :  null);
        }
        return isTransitionEnabled(stateMachine.getInitialTransition().getId(),entityDesriptorId, entity, eventId, ruleFiringContext);
    }

    /**
     * Instantiates the descriptor's class. A failure to set the descriptor id is ignored, and
     * audited entities get the user as creator.
     */
    private BusinessEntityHolder createNewBusinessEntity(BusinessEntityDescriptor bed, User user) {
        BusinessEntityHolder entity = (BusinessEntityHolder)BeanUtils.instantiate(bed.getJavaClass());
        try {
            entity.setBusinessEntityDescriptorId(bed.getId());
        } catch (Exception e) {}
        if (entity instanceof AuditedEntity && user != null) {
            ((AuditedEntity)entity).setCreateUser(user.getLoginName());
        }
        return entity;
    }

    /**
     * No precondition counts as true; otherwise the precomputed result for its rule id is used.
     */
    public boolean isPreConditionTrue(StateMachineTransition transition, Map<String,Boolean> preconditionResults) {
        if (transition.getConfiguration() != null && transition.getConfiguration().getPreConditionId() != null) {
             boolean result = preconditionResults.get(transition.getConfiguration().getPreConditionId());
             return result;
        }
        return true;
    }

    /**
     * With authorization on, the user needs access to the descriptor and to the entity, then to
     * the transition, which event machines check through their own authorizable type. For an
     * additional entity linked to a main descriptor, transition access is also checked against the
     * main entity, loaded or newly instantiated. Missing rights give false, while a main entity
     * that cannot be instantiated gives true.
     */
    public boolean hasAuthorizationAccessToTransition(StateMachineTransition transition, boolean eventStateMachine, WebdpRule.RuleFiringContext ruleFiringContext, String businessEntityDescriptorId, BusinessEntityHolder entity) {
        if (!authorizationManager.isAuthorizationEnabled())
            return true;
        AuthorizationData entityAuthDevtail = authorizationManager.authorize(ruleFiringContext.getUserId(), new BusinessEntityAccessAuthorizable(businessEntityDescriptorId));
        if (entityAuthDevtail != null && entityAuthDevtail.hasRight()) {
            try {
                authorizationManager.authorizeBusinessEntity(entityAuthDevtail, entity, ruleFiringContext);
            } catch (UnauthorizedAccessException e) {
                logger.debug("User {} has not right to entity {}", getUser(ruleFiringContext.getUserId()).getLoginName(), businessEntityDescriptorId);
                return false;
            }
            // Transition access
            AuthorizationData transAuthDetail = null;
            Authorizable transAuthorizable = null;
            // Transitions of a main machine are authorized by 'descriptorId/transitionId'; event
            // machines also pass the machine id.
            if (!eventStateMachine)
                transAuthorizable = new TransitionAccessAuthorizable(businessEntityDescriptorId + "/" + transition.getId());
            else {
                transAuthorizable = new EventStateMachineTransitionAccessAuthorizable(transition.getStateMachineEntityId() , businessEntityDescriptorId + "", transition.getId());
            }
            transAuthDetail = authorizationManager.authorize(ruleFiringContext.getUserId(), transAuthorizable);
            if (transAuthDetail != null) {
                if (entity != null) {
                    try {
                        authorizationManager.authorizeBusinessEntity(transAuthDetail, entity, ruleFiringContext);
                    } catch (UnauthorizedAccessException e) {
                        logger.debug("User {} has not right to transition {}", getUser(ruleFiringContext.getUserId()).getLoginName(), transition.getId());
                        return false;
                    }
                }

                // An additional entity's transition also needs the right defined for its main
                // descriptor.
                if (entity != null && entity instanceof AdditionalEntity) {
                    AdditionalEntity additionalEntity = (AdditionalEntity)entity;
                    if (StringUtils.isNotEmpty(additionalEntity.getMainEntityDescriptorId())) {
                        transAuthDetail = authorizationManager.authorize(ruleFiringContext.getUserId(),
                                new AdditionalTransitionAccessAuthorizable(additionalEntity.getMainEntityDescriptorId(), businessEntityDescriptorId, transition.getId()));
                        BusinessEntityHolder mainEntity = null;
                        if (StringUtils.isNotEmpty(additionalEntity.getMainEntityId())) {
                            mainEntity = businessEntityManager.getEntityByDescriptorAndId(additionalEntity.getMainEntityDescriptorId(), additionalEntity.getMainEntityId());
                        } else {
                            BusinessEntityDescriptor bed = businessEntityManager.getBusinessEntityById(additionalEntity.getMainEntityDescriptorId());
                            try {
                                mainEntity = (BusinessEntityHolder)bed.getJavaClass().newInstance();
                                mainEntity.setBusinessEntityDescriptorId(bed.getId());
                            } catch (InstantiationException e) {
                                logger.debug("{} - Cannot create new entity!", bed.getId());
                                return true;
                            } catch (IllegalAccessException e) {
                                logger.debug("{} - Cannot create new entity!", bed.getId());
                                return true;
                            }
                        }
                        if (transAuthDetail == null)
                            return false;
                        else {
                            try {
                                authorizationManager.authorizeBusinessEntity(transAuthDetail, mainEntity!=null ? mainEntity : entity, ruleFiringContext);
                            } catch (UnauthorizedAccessException e) {
                                logger.debug("User {} has not right to transition {}", getUser(ruleFiringContext.getUserId()).getLoginName(), transition.getId());
                                return false;
                            }
                        }
                    }
                }
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * True only if the machine found is defined on this very descriptor, not inherited from a
     * parent.
     */
    public boolean hasOwnStateMachine(String businessEntityDescriptorId) {
	    Assert.notNull(businessEntityDescriptorId, "BusinessEntityDescriptorId cannot be null");
	    final StateMachine sm = this.getStateMachine ( businessEntityDescriptorId, null);
	    return sm != null && businessEntityDescriptorId.equals ( sm.getBusinessEntityDescriptorId () );
    }

    /**
     * Loads the entity when an id is given, then runs the same check.
     */
    public boolean hasAuthorizationAccessToTransition(StateMachineTransition transition, boolean eventStateMachine, Serializable entityId, WebdpRule.RuleFiringContext ruleFiringContext, String businessEntityDescriptorId) {
        AuditedEntity entity = entityId != null ? businessEntityManager.getEntityByClassAndId(businessEntityManager.getBusinessEntityById(businessEntityDescriptorId).getJavaClass(), entityId) : null;
        return hasAuthorizationAccessToTransition(transition, eventStateMachine, ruleFiringContext, businessEntityDescriptorId, entity);
    }

    /**
     * True for an auto transition whose configuration, if any, has neither a page nor a page rule.
     */
    private boolean isAutoTransitionWithoutPage(StateMachineTransition tr) {
        return tr.isAuto() && (tr.getConfiguration() == null || (tr.getConfiguration() != null && tr.getConfiguration().getPageId() == null && tr.getConfiguration().getPageRuleId() == null));

    }

    /**
     * The outcome depends on the workflow type. NONE always enables. PRIDATRA enables when no
     * finishable instance exists, or when the user owns an ASSIGNED instance whose task definition
     * lists the transition. EXTERNAL enables unsaved entities and non-workflow descriptors, and
     * otherwise depends on the user's tasks. Any other case gives false.
     */
    private boolean isTaskEnabledTransition(StateMachineTransition transition, BusinessEntityDescriptor descriptor, BusinessEntityHolder entity, WebdpRule.RuleFiringContext ruleFiringContext, List<HumanTaskInstance> finishableInstancesOnState, Supplier<List<WebDPUserTask>> tasksForEntity)
    {
        // Evaluated anew on each call; the checks below branch on it.
        WorkflowType workflowType = humanTaskManager.getWorkflowType();

        // WF engine nem elérhető
        if (workflowType == WorkflowType.NONE)
            return true;

        if (workflowType == WorkflowType.PRIDATRA)
        {
            // Ha nincs egyetlen futó ehhez kötődő humantask sem, akkor ez igaz.
            if (CollectionUtils.isEmpty(finishableInstancesOnState))
                return true;

            // A jelenlegi kezdő állapothoz van-e beadva humán task
            if (transition.getStartNode() instanceof StateMachineState)
            {
                // Only instances in ASSIGNED state and owned by the current user count.
                StateMachineState state = (StateMachineState)transition.getStartNode();
                for (HumanTaskInstance inst: finishableInstancesOnState)
                {
                    if (!HumanTaskState.ASSIGNED.name().equals(inst.getState()))
                        continue;
                    if (inst.getOwner() != null && inst.getOwner().getLoginName().equals(getUser(ruleFiringContext.getUserId()).getLoginName()))
                    {
                        // A self transition is allowed on a task its creator may finish.
                        if (transition.isSelfTransition() && inst.isFinishableByCreator())
                        {
                            return true;
                        }
                        // Lekérjük a HumanTask-t, ami ehhez a HumanTaskInstance-hoz van rendelve
                        HumanTask definition = humanTaskManager.getHumanTaskDefinition(state.getHumanTasks(), inst);
                        if (definition!= null)
                        {
                            // A copy, so adding the sub-out case does not change the definition's
                            // list.
                            List<String> usableTransitions = new ArrayList<>(definition.getTransitionIds());
                            // Into a final node: usable if the parent state's sub-out transition is usable
                            if (transition.getFinalNode() instanceof StateMachineFinalNode)
                            {
                                String suboutTranId = state.getParentState().getSubOutTransition().getId();
                                if (usableTransitions.contains(suboutTranId))
                                {
                                    usableTransitions.add(transition.getId());
                                }
                            }
                            if (usableTransitions.contains(transition.getId()))
                                return true;
                        }
                    }
                }
            }
        }
        else if (workflowType == WorkflowType.EXTERNAL) // external workflow!!!
        {

            // Unsaved entity: always enabled
            if (entity == null || entity.getId() == null)
               return true;

            if (!descriptor.getWorkflowEntity())
                return true;

            // Needed below both for the claim cache key and for comparing assignees.
            final String username = getUser(ruleFiringContext.getUserId()).getLoginName();

            WebDPUserTask claimableTaskForTransition = null;

            // With auto-claim, this transition's cached entry is dropped first. If the entity has
            // exactly one task and a task is claimable for the user, it is cached again under the
            // transition's key for claimWorkflowTask.
            if ( WorkflowUtils.isWorkflowTaskAutoClaimEnabled ())
            {
                final List<WebDPUserTask> userTasksForEntity = tasksForEntity.get ();

                final Map<String, WebDPUserTask> taskMapForUser = claimableTaskForTransitionByUser.get ( username );
                if ( taskMapForUser != null )
                    taskMapForUser.remove ( transition.generateCacheKey () );

                if ( userTasksForEntity != null && userTasksForEntity.size () == 1 && CollectionUtils.isNotEmpty ( tasksForEntity.get () ) )
                {
                    String connectedTaskId = userTasksForEntity.get(0).getId();
                    claimableTaskForTransition = WorkflowUtils.getClaimableTaskForUser(tasksForEntity.get(), connectedTaskId);

                    if(claimableTaskForTransition != null) {
                        if ( taskMapForUser == null ) {
                            claimableTaskForTransitionByUser.put ( username, new HashMap<> () );
                        }

                        claimableTaskForTransitionByUser.get(username).put(transition.generateCacheKey(), claimableTaskForTransition);
                    }
                }
            }

            // Ha van explicit definiált task, akkor azt vesszük alapul
            if (transition.getProcessId() != null && transition.getTaskId() != null)
            {
                // Ha claimelhető akkor enabled
                if ( WorkflowUtils.isVisibleTransitionByAutoClaim ( transition, claimableTaskForTransition, username ) )
                        return true;

                // Otherwise the user must hold that exact task of that process.
                WebDPUserTask task = getTaskForUserAndEntityAndTask(username, tasksForEntity, transition.getTaskId(), transition.getProcessId());
                return task != null;
            }
            // Without an explicit task, an entity with no tasks enables the transition; with
            // tasks, the user must be the assignee of at least one.
            List<WebDPUserTask> userTasksForEntity = tasksForEntity.get();

            if (CollectionUtils.isNotEmpty(userTasksForEntity))
            {
                // Ha claimelhető akkor enabled
                if ( WorkflowUtils.isVisibleTransitionByAutoClaim ( transition, claimableTaskForTransition, username ) )
                    return true;

                for (WebDPUserTask t: userTasksForEntity)
                    if (username.equals(t.getAssignee()))
                        return true;
                return false;
            }
            return true;
        }
        // Reached for PRIDATRA when no owned assigned instance matches or the start node is not a
        // state, and for any other workflow type.
        return false;
    }

    /**
     *
     * Visszaadja azt a taskot, amely:
     * - assigned usernek
     * - adott humantaskdefinitionKey-jal
     * - processDefinitionkey-vel rendelkezik
     * - businessEntity-re vonatkozik
     * Ha nem talál ilyet, akkor nulllal tér vissza
     */
    private WebDPUserTask getTaskForUserAndEntityAndTask(String username, Supplier<List<WebDPUserTask>> entityTask, String taskId, String processId)
    {
        // Both ids must be present, and the first task matching both with the user as assignee is
        // returned.
        WebDPUserTask result = null;
        // Meg kell egyezzen mind a task, mind a processid-nek
        if (taskId == null || processId == null)
            return result;

        for (WebDPUserTask webDPUserTask: entityTask.get())
            if (Objects.equal(taskId, webDPUserTask.getTaskDefinitionKey()) && Objects.equal(processId, webDPUserTask.getProcessDefinitionId()))
                if (Objects.equal(username, webDPUserTask.getAssignee()))
                    return webDPUserTask;
        return result;
    }

    /**
     * The human-task mode is the workflow type under which human tasks are handled by
     * humanTaskManager.
     */
    private boolean isPridatraHumanWorkflowEnabled()
    {
         return (humanTaskManager.getWorkflowType() == WorkflowType.PRIDATRA);
    }

    /**
     * Looked up only under external workflow; otherwise null is returned, so callers check the
     * workflow type first.
     */
    private WorkflowEngineManager getWorkflowEngineManager()
    {
        if (humanTaskManager.getWorkflowType() == WorkflowType.EXTERNAL)
        {
            WorkflowEngineManager workflowEngineManager = EJBHelper.getInstance().getEjb(WorkflowEngineManager.class);
            Assert.notNull(workflowEngineManager, "Couldn't find workflowEngineManager");
            return workflowEngineManager;
        }
        return null;

    }

    /**
     * Instantiates the Java class and asks it for its coded machine, then tags the machine with
     * the descriptor id. Abstract classes and classes without a machine give null. Module-specific
     * entities do not get the descriptor id set.
     */
    private StateMachine createStaticStateMachine(BusinessEntityDescriptor bed)
    {
        if(!Modifier.isAbstract(bed.getJavaClass().getModifiers()))
        {
            BusinessEntityHolder entity = (BusinessEntityHolder)BeanUtils.instantiate(bed.getJavaClass());
            if (!(entity instanceof ModuleSpecificEntity) && !(entity instanceof ModuleSpecificEntityWithGenId)){
                entity.setBusinessEntityDescriptorId(bed.getId());
            }
            StateMachine sm = entity.getStateMachine();
            if (sm == null)
                return null;
            sm.setBusinessEntityDescriptorId(bed.getId());
            return sm;
        }
        return null;
    }

    /**
     * A descriptor with a coded machine has exactly one machine; stored ones may have several.
     */
    @Override
    public Set<StateMachine> getStateMachines(String businessEntityDescriptorId) {
        if (useCodedStateMachine(businessEntityDescriptorId)) {
            return Sets.newHashSet(getStateMachine(businessEntityDescriptorId, null));
        }
        return stateMachineEntityService.getStateMachines(businessEntityDescriptorId);
    }

    /**
     * Uses the instance's machine id if set, otherwise the descriptor's machine, taking the event
     * into account.
     */
    private StateMachine getStateMachine(StateMachineTransitionInstance transitionInstance) {
        Assert.notNull(transitionInstance, "transitionInstance must be not null");
        if (transitionInstance.getStateMachineEntityId() != null) {
            return getStateMachineByIdOrDescriptorId(transitionInstance.getStateMachineEntityId(), transitionInstance.getEntity().getBusinessEntityDescriptorId());
        }
        return getStateMachine(transitionInstance.getEntity().getBusinessEntityDescriptorId(), transitionInstance.getEventId());
    }

    /**
     * Collects the EVENT_POSITIVE transitions of all stored machines of the descriptor; a coded
     * machine gives an empty set.
     */
    public Set<StateMachineTransition> getAllPositiveCloserTransitions(String businessEntityDescriptorId) {
        Assert.hasText(businessEntityDescriptorId, "businessEntityDescriptorId is null or has zero length!");
        if (useCodedStateMachine(businessEntityDescriptorId)) {
            return Collections.emptySet();
        }
        Set<StateMachineTransition> result = Sets.newHashSet();
        for (StateMachine sm : stateMachineEntityService.getStateMachines(businessEntityDescriptorId, false)) {
            for (StateMachineTransition t : sm.getAllTransitions()) {
                if (TransitionType.EVENT_POSITIVE.equals(t.getTransitionType())) {
                    result.add(t);
                }
            }
        }
        return result;
    }

    /**
     * Any machine that is not a main machine counts as an event machine.
     */
    private boolean isEventTransition(StateMachineTransitionInstance ti) {
        StateMachine sm = getStateMachine(ti);
        return !sm.isMain();
    }

    /**
     * Sets a Set-typed field to a one-element set, and any other field type to the entity itself.
     */
    private void setRelation(BusinessEntityHolder entity, String fieldName, BusinessEntityHolder relationEntity) {
        BusinessEntityDescriptor tabBed = businessEntityManager.getBusinessEntity(entity);
        BusinessEntityDescriptorItem item = businessEntityManager.getBusinessEntityItemByPath(tabBed, fieldName);
        Assert.notNull(entity, fieldName + " field does not exists in " + tabBed.getJavaType());
        Class<?> fieldJavaType = fieldTypeProviderManager.getFieldJavaType(item);
        Object fieldValue;
        if (Set.class.isAssignableFrom(fieldJavaType)) {
            fieldValue = Sets.newHashSet(relationEntity);
        } else {
            fieldValue = relationEntity;
        }
        ReflectionUtils.invokeSetterByFieldName(fieldName, entity, fieldJavaType, fieldValue);
    }

    /**
     * Returns the user's cached map itself, so callers see later changes; with no entry an empty
     * immutable map is returned.
     */
    public Map<String, WebDPUserTask> getClaimableTaskForTransitionByUser(String username) {
        HashMap<String, WebDPUserTask> result = claimableTaskForTransitionByUser.get(username);
        if (result == null)
            return Collections.emptyMap();
        return  result;
    }
}
