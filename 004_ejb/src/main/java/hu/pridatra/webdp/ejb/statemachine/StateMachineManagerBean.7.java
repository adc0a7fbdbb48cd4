package hu.pridatra.webdp.ejb.statemachine;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;

import hu.pridatra.webdp.api.auditlog.AuditLogManager;
import hu.pridatra.webdp.api.auditlog.EntityRelatedAuditLogParameters;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.evententity.EventEntityManager;
import hu.pridatra.webdp.api.humantask.HumanTaskManager;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutor;
import hu.pridatra.webdp.api.spreadsheet.SpreadsheetTemplateManager;
import hu.pridatra.webdp.api.statemachine.StateMachineEntityDataManager;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.statemachine.StateMachineManagerRemote;
import hu.pridatra.webdp.api.statemachine.TransitionExecutionContext;
import hu.pridatra.webdp.api.statemachine.config.TransitionConfigurationDataManager;
import hu.pridatra.webdp.api.webdpbusinessmethod.RuleFiringContextFactory;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.event.EventEntity;
import hu.pridatra.webdp.model.humantask.HumanTask;
import hu.pridatra.webdp.model.humantask.HumanTaskInstance;
import hu.pridatra.webdp.model.humantask.HumanTaskState;
import hu.pridatra.webdp.model.humantask.HumanTaskTransition;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineDecisionNode;
import hu.pridatra.webdp.model.statemachine.StateMachineEntity;
import hu.pridatra.webdp.model.statemachine.StateMachineFinalNode;
import hu.pridatra.webdp.model.statemachine.StateMachineNode;
import hu.pridatra.webdp.model.statemachine.StateMachineState;
import hu.pridatra.webdp.model.statemachine.StateMachineTerminateNode;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.StringUtils;
import hu.pridatra.webdp.util.ejb.Cacheable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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
    CrudManager crudManager;
    @EJB
    RuleExecutor ruleExecutor;
    @EJB
    HumanTaskManager humanTaskManager;
    @EJB
    SpreadsheetTemplateManager spreadsheetTemplateManager;
    @EJB
    AuditLogManager auditLogManager;
    @EJB
    EventEntityManager eventEntityManager;

    @EJB
    private TransitionConfigurationDataManager transitionConfigurationDataManager;

    private void deleteSpreadsheetContents(StateMachineTransitionInstance transitionInstance) {
        // Removes the spreadsheet contents stored for the transition's entity, attributed to the
        // transition's user.
        spreadsheetTemplateManager.deleteSpreadsheetContents(
                transitionInstance.getEntity().getBusinessEntityDescriptorId(),
                transitionInstance.getEntity().getId(),
                transitionInstance.getUserId()
        );
    }

    private void finishHumanTasks(StateMachineTransitionInstance transitionInstance, TransitionExecutionContext parentContext) {
        StateMachineNode startNode = getTransitionDefinition(transitionInstance).getStartNode();
        // When a transition leaves a decision node, the tasks to finish belong to the state that
        // entered the decision, so the start node is taken from the previous transition, which
        // must therefore be set.
        if (startNode instanceof StateMachineDecisionNode) {
            Assert.notNull(transitionInstance.getPreviousTransitionId(), "The transition doesn't have previous transition instances");
            startNode = getStateMachineByIdOrDescriptorId(
                    transitionInstance.getStateMachineEntityId(), transitionInstance.getEntity().getBusinessEntityDescriptorId())
                    .getTransition(transitionInstance.getPreviousTransitionId()).getStartNode();
        }
        StateMachineNode finalNode = getTransitionDefinition(transitionInstance).getFinalNode();
        finishHumanTasks(getTransitionDefinition(transitionInstance).getId(),transitionInstance.getPreviousTransitionId(),startNode, finalNode, transitionInstance.getEntity(), transitionInstance.getUserId(), parentContext);
    }

    private void finishHumanTasks(String parentTransitionId,
                                  String previousTransitionId,
                                  StateMachineNode startNode,
                                  StateMachineNode finalNode,
                                  BusinessEntityHolder<?> entity,
                                  Long userId, TransitionExecutionContext parentContext) {

        List<HumanTaskInstance> humanTaskInstances = humanTaskManager.findAllFinishableHumanTaskInstances(entity);
        // Every finishable task instance is cancelled here, whether or not the start state defines
        // it.
        if (finalNode instanceof StateMachineTerminateNode) { // final node akkor cancellezi a task-okat, ha teminate
            for (HumanTaskInstance assignedHumanTaskInstance : humanTaskInstances) {
                // A task still in CREATED needs CANCEL_CREATED; any other state uses CANCEL.
                String transitionId = HumanTaskState.CREATED.name().equals(assignedHumanTaskInstance.getState()) ?
                        HumanTaskTransition.CANCEL_CREATED.name() : HumanTaskTransition.CANCEL.name();
                humanTaskManager.cancel(assignedHumanTaskInstance, createTaskInstanceMethodExecutionContext(userId,assignedHumanTaskInstance, transitionId, parentContext));
            }
        } else {
            // Only states carry task definitions; for any other start node, non-terminating
            // transitions leave tasks untouched.
            if (startNode instanceof StateMachineState) {
                Set<HumanTask> humanTaskDefinitions = ((StateMachineState) startNode).getHumanTasks();
                for (HumanTaskInstance humanTaskInstance : humanTaskInstances) {
                    HumanTask definition = humanTaskManager.getHumanTaskDefinition(humanTaskDefinitions, humanTaskInstance);
                    // Instances whose definition is not among the start state's tasks are left as
                    // they are.
                    if (definition != null){
                        String possibleTaskFinisherTransitionId = getPossibleTaskFinisherTransitionId(parentTransitionId, previousTransitionId, startNode, finalNode);
                        // A task is finished only if its definition lists the transition that
                        // counts as its finisher; see getPossibleTaskFinisherTransitionId.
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
     * Builds a separate context for the task's own transition: entity id is the task instance id
     * as text, and the new-transaction and executed-from-job flags are inherited from the parent
     * context.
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
     * Picks the transition id to match against a task's finisher list. A decision start node wins
     * and yields the previous transition id; a final node (leaving a nested state) yields the
     * parent state's sub-out transition id; otherwise the transition's own id is used.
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
     * A null final state starts nothing. A task is started only when the matching transition is
     * among its starter ids, and then only if it is restartable or no instance exists yet for the
     * entity.
     */
    private void startHumanTasks(StateMachineTransition parentTransition, StateMachineState finalState, BusinessEntityHolder<?> entity, Long userId) {
        if (finalState != null) {
            Set<HumanTask> humanTaskDefinitions = finalState.getHumanTasks();
            StateMachineTransition transition = parentTransition;
            // A transition from inside a nested state to its final node is matched as the parent
            // state's sub-out transition, because that is the id task definitions list as starter.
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

    private void logTransitionFinishedEvent(EntityRelatedAuditLogParameters context, boolean isDelete) {
        // Audit log failures are logged and swallowed so they never propagate to the caller of the
        // transition.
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
        Assert.notNull(businessEntity, "Entity must be not null");


        StateMachine stateMachine = getStateMachine(businessEntity.getBusinessEntityDescriptorId(), eventId);

        // An entity with no state yet is offered the initial node's transitions.
        return businessEntity.getState() != null ?
                stateMachine.getState(businessEntity.getState()).getTransitions()
                :
                stateMachine.getInitialNode().getTransitions()
        ;
    }

    /** {@inheritDoc} */
    @Override
    public StateMachine getStateMachine(BusinessEntityDescriptor businessEntityDescriptor, Long eventId) {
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
        // Example: for descriptor C with parent B and grandparent A where only A has a machine,
        // A's machine is returned and cached under C's id.
        do {
            stateMachine = findStateMachine(businessEntityDescriptor);
            if (stateMachine == null)
                businessEntityDescriptor = (businessEntityDescriptor.getParent() == null) ? null : businessEntityManager.getBusinessEntityById(businessEntityDescriptor.getParent().getId());
        }
        while (!(stateMachine != null) && businessEntityDescriptor != null);

        // Cached under the originally requested descriptor id, so later lookups for it skip the
        // parent walk; coded machines are never put in this cache.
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
     * Follows a chain of decision nodes: each node's rule returns the id of the next node. It
     * returns the transition to a state or to the final node; reaching a decision node continues
     * the loop. Every failure, including the checks below, is rethrown as BaseException naming the
     * last fired rule.
     */
    private StateMachineTransition evaluateDecisionNode(StateMachineDecisionNode decisionNode, BusinessEntityHolder entity, TransitionExecutionContext executionContext) {
        Assert.notNull(decisionNode, "The decision Node must be not null");
        Assert.notNull(decisionNode.getDecisionRuleReferenceName(), "The decision rule id must be not null");

        // Records visited node ids to detect cycles; the returned id is appended before throwing,
        // e.g. "d1 -> d2 -> d1".
        List<String> seenNodeIds = new ArrayList<>();
        String ruleId = null;
        String nextStateId;
        StateMachineDecisionNode currentDecisionNode = decisionNode;

        while (currentDecisionNode != null) {
            try {
                seenNodeIds.add(currentDecisionNode.getId());

                // ruleId is assigned before the rule fires so the catch block can name the rule
                // that failed.
                nextStateId = (String) ruleExecutor.fireRule(ruleId = currentDecisionNode.getDecisionRuleReferenceName(), entity, RuleFiringContextFactory.createRuleFiringContext(executionContext));

                if (seenNodeIds.contains(nextStateId)) {
                    seenNodeIds.add(nextStateId);
                    String executionPath = Joiner.on(" -> ").join(seenNodeIds);
                    throw new IllegalStateException("Infinite loop during decision node evaluation:" + executionPath);
                }

                logger.debug("The calculated next state on decision node '{}' is '{}'", currentDecisionNode.getId(), nextStateId);

                // Checked after the cycle test; a null result is not found in the visited list and
                // ends up here.
                if (StringUtils.isEmpty(nextStateId))
                    throw new IllegalStateException("Decision node rule must return a stateId");

                // Resolved with the context's event id so event-specific machines are honoured.
                StateMachine stateMachine = getStateMachine(entity, executionContext.getEventId());
                StateMachineNode finalNode = stateMachine.getNode(nextStateId);


                // The final-node id need not be present as a node in the machine, so it is exempt
                // from the existence check.
                if (!StateMachineFinalNode.ID.equals(nextStateId) && finalNode == null) {
                    throw new IllegalStateException("The state or decision node " + nextStateId + " does not exists");
                }

                // For the final-node id the first transition of the current node that ends in a
                // final node is taken.
                if (StateMachineFinalNode.ID.equals(nextStateId)) {
                    for (StateMachineTransition stateMachineTransition : currentDecisionNode.getTransitions()) {
                        if (stateMachineTransition.getFinalNode() instanceof StateMachineFinalNode) {
                            return stateMachineTransition;
                        }
                    }
                    throw new IllegalStateException("There isn't any final node on decisionNode '" + currentDecisionNode.getId() + "'");
                }

                // A further decision node must be the target of a transition of the current node,
                // not merely exist in the machine.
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
                    // The returned id must match the final node of one of the current node's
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
        Assert.notNull(entityDescriptorId, "entityDescriptorId must be not null!");
        return useCodedStateMachine(businessEntityManager.getBusinessEntityById(entityDescriptorId));
    }

    /**
     * System entities (null counts as false) and event entity descriptors use a machine built in
     * code instead of the stored one.
     */
    private boolean useCodedStateMachine(BusinessEntityDescriptor businessEntityDescriptor) {
        Assert.notNull(businessEntityDescriptor, "businessEntityDescriptor must be not null!");
        return Boolean.TRUE.equals(businessEntityDescriptor.getSystemEntity()) || eventEntityManager.isEventEntityDescriptor(businessEntityDescriptor.getId());
    }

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
        return getStateMachine(stateMachineTransitionInstance).getTransition(stateMachineTransitionInstance.getTransitionId());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteStateMachinesByDescriptor(BusinessEntityDescriptor descriptor, MethodExecutionContext executionContext) {
        // For each machine of the descriptor its transition configurations are deleted before the
        // machine entity itself.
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
        stateMachineEntityService.clearFromCache(stateMachineEntityId);
    }

    /** {@inheritDoc} */
    @Override
    public boolean firePreCondition(String preConditionRuleId, BusinessEntityHolder<?> entityHolder, WebdpRule.RuleFiringContext context) {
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
     * Collection results yield their ValidationResults (nulls skipped). Null or false yields one
     * general precondition error; true yields an empty list. Other types throw.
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
     * A null entityId loads no entity and passes null on; otherwise the entity is found by JPA
     * using the descriptor's Java class.
     */
    public List<String> getEnabledTransitionIds(String businessEntityDescriptorId, Serializable entityId, WebdpRule.RuleFiringContext context) {
        BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
        BusinessEntityHolder entity = entityId != null ? (BusinessEntityHolder) crudManager.getEntityManager().find(businessEntityDescriptor.getJavaClass(), entityId) : null;
        return getEnabledTransitionIds(businessEntityDescriptorId, entity, null, context);
    }
}
