package hu.pridatra.webdp.ejb.statemachine;
import com.google.common.base.Objects;

import hu.pridatra.webdp.api.auditlog.AuditLogManager;
import hu.pridatra.webdp.api.authorization.UserAuthorizationManager;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.cache.WebdpCache;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSourceManager;
import hu.pridatra.webdp.api.document.DocumentManager;
import hu.pridatra.webdp.api.evententity.EventEntityManager;
import hu.pridatra.webdp.api.evententity.EventEntityUtil;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.api.humantask.HumanTaskManager;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutor;
import hu.pridatra.webdp.api.spreadsheet.SpreadsheetTemplateManager;
import hu.pridatra.webdp.api.statemachine.AutoTransitionInstanceHolder;
import hu.pridatra.webdp.api.statemachine.FunctionExecutor;
import hu.pridatra.webdp.api.statemachine.StateMachineEntityDataManager;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.statemachine.StateMachineManagerRemote;
import hu.pridatra.webdp.api.statemachine.TransitionExecutionContext;
import hu.pridatra.webdp.api.statemachine.config.TransitionConfigurationDataManager;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.api.workflow.WebDPWorkflowException;
import hu.pridatra.webdp.api.workflow.WorkflowEngineManager;
import hu.pridatra.webdp.api.workflow.WorkflowUtils;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessEntityHolderReference;
import hu.pridatra.webdp.model.event.EventDescriptor;
import hu.pridatra.webdp.model.event.EventEntity;
import hu.pridatra.webdp.model.event.IndirectEventInfo;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineCompositeState;
import hu.pridatra.webdp.model.statemachine.StateMachineDecisionNode;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.pridatra.webdp.model.statemachine.transexecution.TransitionExecutionRequest;
import hu.pridatra.webdp.model.statemachine.transexecution.TransitionExecutionRequestFactory;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.validation.PreconditionException;
import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.model.workflow.WebDPUserTask;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.StringUtils;
import hu.pridatra.webdp.util.context.WebdpConversionContext;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.FlushModeType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

/**
 * Stateless session bean that starts and finishes state machine transitions on business entities.
 * It is exposed through both a local and a remote view.
 */
@Stateless
@Local(StateMachineManager.class)
@Remote(StateMachineManagerRemote.class)
public class StateMachineManagerBean implements StateMachineManager {

    private static final Logger logger = LoggerFactory.getLogger(StateMachineManagerBean.class);

    @EJB
    StateMachineEntityDataManager stateMachineEntityService;

    @EJB
    BusinessEntityManager businessEntityManager;

    @EJB
    FieldTypeProviderManager fieldTypeProviderManager;

    @EJB
    CrudManager crudManager;

    @EJB
    private WebdpCacheManager cacheManager;

    @EJB
    RuleExecutor ruleExecutor;

    @EJB
    FunctionExecutor functionExecutor;

    @EJB
    HumanTaskManager humanTaskManager;

    @EJB
    DocumentManager documentManager;

    @EJB
    SpreadsheetTemplateManager spreadsheetTemplateManager;

    @EJB
    UserManager userManager;

    @EJB
    AuditLogManager auditLogManager;

    @EJB
    BusinessEntityDataSourceManager businessEntityDataSourceManager;

    @EJB
    StateMachineManager self;

    @EJB
    UserAuthorizationManager authorizationManager;

    @EJB
    EventEntityManager eventEntityManager;

    @EJB
    private TransitionConfigurationDataManager transitionConfigurationDataManager;

    @Inject
    MergeHelper mergeHelper;

    /**
     * Per-instance handle to a named cache. It is fetched in init() because injected beans such as
     * cacheManager are not available in the constructor.
     */
    private WebdpCache<String, HashMap<String, WebDPUserTask>> claimableTaskForTransitionByUser;

    @PostConstruct
    private void init() {
        claimableTaskForTransitionByUser = cacheManager.getCache("Claimable task for transition by user");
    }

    private User getUser(Long userId) {
        return userManager.findUserById(userId);
    }

    /**
     * Builds the transition instance and may create a direct event. It then checks the
     * precondition and the entity's state. If the transition ends in a decision node, it follows
     * that node recursively. Any rule failure is thrown, nothing is persisted here.
     */
    private StateMachineTransitionInstance startTransition(BusinessEntityHolder entity, StateMachineTransition transition, TransitionExecutionContext context,
                                                   boolean clearPersistentContext) {
        Assert.notNull(entity, "The entity must be not null");
        Assert.notNull(transition, "The transition must be not null");
        Assert.notNull(context, "The transitionExecutionContext must be not null");

        StateMachineTransitionInstance transitionInstance = new StateMachineTransitionInstance(entity, transition.getStateMachineEntityId(),
                transition.getId(), context.getUserId());

        // An event is only created when the context has no event reference yet. Line 168 stores
        // one in the context, so a recursive call after a decision node reuses it instead of
        // creating a second event.
        if (context.getEventRef() == null && EventEntityUtil.hasEventStarterType(transition)) {
            EventDescriptor eventDescriptor = eventEntityManager.findEventDescriptor(transition.getConfiguration().getEventDescriptorId());
            if (EventDescriptor.EventType.DIRECT.equals(eventDescriptor.getType())) {
                // Composite transitions never start an event, whatever the precondition says.
                boolean eventStartingAllowed = !context.isComposite();
                if(eventStartingAllowed && transition.getConfiguration() != null && transition.getConfiguration().getEventPreconditionId() != null && !context.isExecuteOnlyPostFunctions()) {
                    Object eventPreconditionResult = ruleExecutor.fireRule(transition.getConfiguration().getEventPreconditionId(), transitionInstance.getEntity(),
                            createRuleFiringContext(transitionInstance, context, clearPersistentContext));
                    // A null rule result is accepted and counts as false; any other non-Boolean
                    // result is an error.
                    if (eventPreconditionResult != null && !(eventPreconditionResult instanceof Boolean)) {
                        throw new BaseException("Boolean value expected as the " +
                                "execution result of mvel rule " + transition.getConfiguration().getEventPreconditionId());
                    }
                    eventStartingAllowed = Boolean.TRUE.equals(eventPreconditionResult);
                }
                transitionInstance.setEventStartingAllowed(eventStartingAllowed);
                if (eventStartingAllowed) {
                    EventEntity eventEntity = EventEntityUtil.createEventEntity(entity.getId(), entity.getBusinessEntityDescriptorId(), eventDescriptor, transition.getId());
                    context.setEventRef(new BusinessEntityHolderReference(eventEntity.getBusinessEntityDescriptorId(), eventEntity.getId()));
                    transitionInstance.setEventEntity(eventEntity);
                }
            }
        }

        // Copied even when no event was created here, so an event reference passed in by the
        // caller still reaches the instance.
        transitionInstance.setEventRef(context.getEventRef());
        transitionInstance.setIndirectEventInfo(context.getIndirectEventInfo());
        transitionInstance.setComposite(context.isComposite());
        // Preconditions are skipped when only post functions run.
        if (transition.getConfiguration() != null && transition.getConfiguration().getPreConditionId() != null && !context.isExecuteOnlyPostFunctions()) {
            boolean preconditionResult = firePreCondition(transition.getConfiguration().getPreConditionId(), transitionInstance.getEntity(),
                    createRuleFiringContext(transitionInstance, context, clearPersistentContext));
            if (!preconditionResult) {
                PreconditionException preconditionException = new PreconditionException();
                preconditionException.setTransitionId(transition.getId());
                throw preconditionException;
            }
        }
        // The state check is skipped for transitions that start at a decision node. When only post
        // functions run, the check is called but returns at once.
        if (!((Object) transition.getStartNode() instanceof StateMachineDecisionNode) || context.isExecuteOnlyPostFunctions()) {
            checkTransitionExistenceOnState(transitionInstance, context);
        }

        logger.debug("Transition '{}' started", transitionInstance);
        logger.debug("{} [id={}] started the {} transition on the {} entity [id={}]", getUser(transitionInstance.getUserId()).getLoginName(),
                transitionInstance.getUserId(), transitionInstance.toString(), entity.getBusinessEntityDescriptorId(), entity.getId());

        if (WorkflowUtils.isWorkflowTaskAutoClaimEnabled()) {
            claimWorkflowTask(transition, context);
        }

        // The instance returned is the one for the transition leaving the decision node, and its
        // previous transition id points to this one. Chained decision nodes recurse further. The
        // audit log below is written only by the last transition in the chain.
        if ((Object) transition.getFinalNode() instanceof StateMachineDecisionNode) {
            StateMachineTransition transitionDefinition = getTransitionDefinition(transitionInstance);
            StateMachineDecisionNode decisionNode = (StateMachineDecisionNode) (Object) transitionDefinition.getFinalNode();
            StateMachineTransition transitionFromDecisionNode = evaluateDecisionNode(decisionNode, transitionInstance.getEntity(), context);
            if (transitionFromDecisionNode != null) {
                StateMachineTransitionInstance transitionInstanceAfterDecisionNode = startTransition(transitionInstance.getEntity(), transitionFromDecisionNode, context, clearPersistentContext);
                transitionInstanceAfterDecisionNode.setPreviousTransitionId(transitionInstance.getTransitionId());
                return transitionInstanceAfterDecisionNode;
            } else {
                // A decision node whose rule yields no outgoing transition is a configuration
                // error.
                throw new IllegalStateException("Rule of decision node " + decisionNode.getId() + " refers to missing state.");
            }
        }
        // Audit logging runs only when the context names an entity. A logging failure is recorded
        // and swallowed, so it never aborts the transition.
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
     * Rules for when a transition may start from the entity's current state. Transitions that
     * carry an event id are not checked.
     */
    private void checkTransitionExistenceOnState(StateMachineTransitionInstance transitionInstance, TransitionExecutionContext transitionExecutionContext) {
        BusinessEntityHolder entity = transitionInstance.getEntity();
        StateMachineTransition transition = getTransitionDefinition(transitionInstance);
        if (transitionExecutionContext.isExecuteOnlyPostFunctions()) {
            return;
        }
        if (entity.getState() != null && transitionInstance.getEventId() == null) {
            String entityStateFromDb = getEntityStateFromDb(transitionInstance);
            // A mismatch means the entity was changed elsewhere since it was loaded. A null
            // database state, meaning no row or an unsaved entity, skips this check.
            if (entityStateFromDb != null && !Objects.equal(entity.getState(), entityStateFromDb)) {
                throw new ValidationException("wdp/entityStateError", false);
            }
            // Allowed only if the start node is the entity's state, or the start node is a
            // composite state whose inner machine contains that state. Example: entity in "B",
            // start node composite "C" containing "B", so it passes.
            if (!transition.getStartNode().getId().equals(entity.getState()) &&
                    ((Object) transition.getStartNode() instanceof StateMachineCompositeState &&
                            (((StateMachineCompositeState) (Object) transition.getStartNode()).getStateMachine().getState(entity.getState()) == null) || !((Object) transition.getStartNode() instanceof StateMachineCompositeState))) { // i.e. The transition cannot be started from this state
                throw new ValidationException("wdp/entityStateError", false);
            }
        } else if (entity.getState() == null && transitionInstance.getEventId() == null) { // it is the first transition used only for creation
            if (!transition.getStartNode().equals(getStateMachineByIdOrDescriptorId(transitionInstance.getStateMachineEntityId(),
                    transitionInstance.getEntity().getBusinessEntityDescriptorId()).getInitialNode())) {
                throw new IllegalStateException("The transition '" + transition + "' cannot be started from initial state");
            }
        }
    }

    /**
     * Returns null whenever there is nothing to compare against: event transitions, a null entity
     * or id, negative Long ids, or a missing state or descriptor.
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
            // The JPQL entity name is the simple class name of the descriptor's Java class. The id
            // is bound as positional parameter 1. An empty result gives null, and only the first
            // row is used.
            List<String> result = (List<String>) crudManager.runJPQLQuery("select state from " + businessEntityDescriptor.getJavaClass()
                    .getSimpleName() + " where id = ?1", new Object[]{entity.getId()});
            if (!CollectionUtils.isEmpty(result)) {
                stateInDb = result.get(0);
            }
            return stateInDb;
        }
    }

    /**
     * Resolves the transition by id in the entity's state machine. An unknown id fails the
     * assertion before anything is started.
     */
    @Override
    public StateMachineTransitionInstance startTransition(BusinessEntityHolder entity, String stateMachineEntityId, String transitionId,
                                                          TransitionExecutionContext context, boolean clearPersistentContext) {
        StateMachineTransition transition = getStateMachineByIdOrDescriptorId(stateMachineEntityId, entity.getBusinessEntityDescriptorId())
                .getTransition(transitionId);
        Assert.notNull(transition, "Cannot find transition " + transitionId + " in state machine!");
        StateMachineTransitionInstance transitionInstance = startTransition(entity, transition, context, clearPersistentContext);
        if (clearPersistentContext) {
            // Clearing detaches every managed entity. Changes not yet flushed are not persisted.
            crudManager.getEntityManager().clear();
        }
        return transitionInstance;
    }

    @Override
    public StateMachineTransitionInstance finishTransition(StateMachineTransitionInstance transitionInstance, TransitionExecutionContext context)
            throws ValidationException {
        // With COMMIT flush mode, queries run during the finish are not guaranteed to see
        // unflushed changes. The mode is set on the shared entity manager and is not restored
        // afterwards.
        crudManager.getEntityManager().setFlushMode(FlushModeType.COMMIT);

        User user = getUser(context.getUserId());
        if (transitionInstance.getEntityInfo() == null) {
            transitionInstance.setEntityInfo(new EntityInfo());
        }

        Date perfTransitionStartTime = new Date();
        StateMachineTransition transition = getTransitionDefinition(transitionInstance);

        // For an indirect event, this transition is not finished. A related entity is created
        // instead, and its initial transition is run.
        if (EventEntityUtil.hasEventStarterType(transition) && transition.getConfiguration() != null &&
                transition.getConfiguration().getEventDescriptorId() != null && !context.isExecuteOnlyPostFunctions()) {
            EventDescriptor eventDescriptor = eventEntityManager.findEventDescriptor(transition.getConfiguration().getEventDescriptorId());
            if (eventDescriptor.getType() == EventDescriptor.EventType.INDIRECT) {
                BusinessEntityHolder entity = transitionInstance.getEntity();
                BusinessEntityDescriptorItem relationField = businessEntityManager.getBusinessEntityItemByPath(businessEntityManager.getBusinessEntity(entity),
                        eventDescriptor.getRelationName());
                RelationFieldDescriptor relationFieldDescriptor = (RelationFieldDescriptor) relationField.getDescriptor();
                String relationBusinessEntityDescriptorId = eventDescriptor.getRelationBusinessEntityDescriptor().getId();
                StateMachine relationStateMachine = getStateMachine(relationBusinessEntityDescriptorId, null);
                StateMachineTransition relationInitialTransition = relationStateMachine.getInitialTransition();

                IndirectEventInfo indirectEventInfo = new IndirectEventInfo(eventDescriptor.getId(),
                        new BusinessEntityHolderReference(entity.getBusinessEntityDescriptorId(), entity.getId()),
                        transition.getId());
                // If the related entity's initial transition has a page or page rule, a
                // create-entity request is queued for the caller and nothing else happens.
                // Otherwise the entity is created and its initial transition is executed here.
                // That transition's instance is returned in place of this one.
                if (relationInitialTransition.getConfiguration() != null &&
                        (relationInitialTransition.getConfiguration().getPageId() != null || relationInitialTransition.getConfiguration().getPageRuleId() != null)) {
                    TransitionExecutionRequest.CreateEntityTransitionExecutionRequest createEntityTransition = TransitionExecutionRequestFactory
                            .createForCreateEntityTransition(relationBusinessEntityDescriptorId, entity.getId(), entity.getBusinessEntityDescriptorId(),
                                    relationInitialTransition.getId(), relationField.getReferenceName(), relationFieldDescriptor.getTargetMappedBy(), false,
                                    indirectEventInfo, null);
                    transitionInstance.getTransitionExecutionRequests().add(createEntityTransition);
                    return transitionInstance;
                } else {
                    BusinessEntityHolder relationEntity = businessEntityManager.createNewEntity(businessEntityManager.getBusinessEntityById(relationBusinessEntityDescriptorId),
                            new WebdpConversionContext(user.getLanguageCode()));
                    // The back reference is set only when the relation declares a mapped-by field.
                    if (relationFieldDescriptor.getTargetMappedBy() != null) {
                        setRelation(relationEntity, relationFieldDescriptor.getTargetMappedBy(), entity);
                    }
                    // The new context carries over only the user, the new-transaction flag and the
                    // job flag, plus the indirect event info and the transition id.
                    TransitionExecutionContext relationInitialTransitionContext = new TransitionExecutionContext(context.getUserId());
                    relationInitialTransitionContext.setNewTransactionEnabled(context.isNewTransactionEnabled());
                    relationInitialTransitionContext.setIndirectEventInfo(indirectEventInfo);
                    relationInitialTransitionContext.setTransitionId(relationInitialTransition.getId());
                    relationInitialTransitionContext.setExecutedFromJob(context.isExecutedFromJob());
                    return executeTransition(relationEntity, relationInitialTransition, relationInitialTransitionContext);
                }
            }
        }
        // Finishes the transition, runs post functions and workflow operations, then follows
        // automatic transitions until none is returned.
        StateMachineTransitionInstance currentTransaction = transitionInstance;
        TransitionExecutionContext currentContext = context;
        String transitionStatus = "failed finish";
        try {
            do {
                if (!currentContext.isExecuteOnlyPostFunctions()) {
                    currentTransaction = finishTransitionInContextDefinedTransaction(currentTransaction, currentContext);
                    // Composite, document, direct event-starting and event-closing transitions
                    // (except the event starter's delete) only get their event-starter post
                    // functions. The loop ends there, without workflow operations or automatic
                    // transitions.
                    if (currentTransaction.isComposite() || currentTransaction.isDocumentOnTransition() ||
                            EventEntityUtil.isDirectEventStarter(currentTransaction) || (EventEntityUtil.isEventCloser(currentTransaction)
                            && !EventEntityUtil.isEventStarterDeleteTransition(currentTransaction))) {
                        executeEventStarterTransitionPostFunctions(currentTransaction, currentContext);
                        break;
                    }
                }
                // Transitions bound to an event skip the general post functions.
                if (currentTransaction.getEventId() == null) {
                    currentTransaction = executePostFunctions(currentTransaction, currentContext);
                }
                executeWorkflowOperations(currentTransaction);
                // A null holder means there is no automatic transition to follow, so the loop
                // ends.
                AutoTransitionInstanceHolder autoTransitionInstanceHolder = getAutoTransitionInContextDefinedTransaction(currentTransaction, currentContext);
                if (autoTransitionInstanceHolder == null) {
                    break;
                }
                currentTransaction = autoTransitionInstanceHolder.getStateMachineTransitionInstance();
                currentContext = autoTransitionInstanceHolder.getExecutionContext();
            } while (currentTransaction != null);
            businessEntityManager.updateEntityItemSuggestionCache(currentTransaction.getEntity());
            transitionStatus = "successfully finished";
            return currentTransaction;
        } finally {
            // Always logged, including on exceptions, in which case the status stays "failed
            // finish". The login name is printed as null when the instance has no user id.
            logger.info(MarkerFactory.getMarker("PERF"), String.format("%s [id=%s] %s the %s transition on the %s entity [id=%s] elapsed time %s ms",
                    currentTransaction.getUserId() == null ? null : user.getLoginName(), currentTransaction.getUserId(),
                    transitionStatus, currentTransaction.toString(),
                    currentTransaction.getEntity().getBusinessEntityDescriptorId(), currentTransaction.getEntity().getId(),
                    (new Date().getTime() - perfTransitionStartTime.getTime())));
        }
    }


    /**
     * Workflow operations run only for entities flagged as workflow entities under an external
     * workflow engine. The order is: close the user task, set the process variables, send the
     * message.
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
     * Sets the transition's process variables on each matching process instance. Empty variable
     * maps and processes with no instance for this entity are skipped. A workflow exception is
     * logged and the remaining processes are still handled.
     */
    private void setCustomWorkflowProcessParameters(StateMachineTransitionInstance transitionInstance) {
        WorkflowEngineManager workflowEngineManager = getWorkflowEngineManager();
        if (workflowEngineManager != null) {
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
}
