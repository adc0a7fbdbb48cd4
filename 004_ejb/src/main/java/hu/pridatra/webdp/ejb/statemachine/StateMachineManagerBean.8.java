package hu.pridatra.webdp.ejb.statemachine;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.evententity.EventEntityManager;
import hu.pridatra.webdp.api.evententity.EventEntityUtil;
import hu.pridatra.webdp.api.humantask.HumanTaskManager;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.statemachine.StateMachineManagerRemote;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessEntityHolderReference;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.common.ModuleSpecificEntityWithGenId;
import hu.pridatra.webdp.model.event.EventDescriptor;
import hu.pridatra.webdp.model.event.EventEntity;
import hu.pridatra.webdp.model.humantask.HumanTaskInstance;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineState;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.statemachine.TransitionBlockMethod;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.workflow.WebDPUserTask;
import hu.pridatra.webdp.model.workflow.WorkflowType;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

/**
 * General stateless session bean concerning state machines, state transitions.
 */
@Stateless
@Local(StateMachineManager.class)
@Remote(StateMachineManagerRemote.class)
public class StateMachineManagerBean implements StateMachineManager {

    @EJB
    BusinessEntityManager businessEntityManager;

    @EJB
    CrudManager crudManager;

    @EJB
    HumanTaskManager humanTaskManager;

    @EJB
    UserManager userManager;

    @EJB
    EventEntityManager eventEntityManager;

    /**
     * With an event id, the entity comes from the event's association instead of a direct lookup,
     * after the event has been checked to reference this entity. A closed event yields an empty
     * list without evaluating any rule. A reference without an id leaves the entity null, which
     * the overload rejects.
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
     * Rule evaluation would otherwise clear the persistence context after each transition, so the
     * caller's flag is saved, turned off for the whole pass and restored afterwards. The context
     * must be a RuleFiringContextImpl.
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

        // The context is cleared at most once, after every transition has been evaluated.
        if (clearPersistenceContext) {
            crudManager.clear();
        }
        ((RuleFiringContextImpl) context).setClearEntityManager(clearPersistenceContext);

        return enabledTransitionIds;
    }
    
    
    @Override
    public List<String> getEnabledTransitionIds(BusinessEntityDescriptor businessEntityDescriptor, BusinessEntityHolder entity, final Long eventId, final WebdpRule.RuleFiringContext context, List<HumanTaskInstance> humanTaskInstancesForEntity) {
        Assert.notNull(entity, "entity must be not null!");
        StateMachine mainStateMachine = getStateMachine(businessEntityDescriptor, null);
        Assert.notNull(mainStateMachine, "Couldn't find statemachine for " + businessEntityDescriptor.getJavaClass());

        // Evaluated eagerly, because it decides which state's transitions are offered.
        final boolean hasInProgressEvent = hasInProgressEvent(entity, eventId);

        final boolean workflowEntity = businessEntityDescriptor.getWorkflowEntity();
        /*
         * Using 'Suppliers.memoize' is like caching the value, thus simplifying the logic
         */
        final Supplier<List<HumanTaskInstance>> finishableInstancesOnState = getFinishableInstancesOnState(entity, humanTaskInstancesForEntity);
        // Only workflow entities get a task supplier. For others null is passed on.
        Supplier<List<WebDPUserTask>> userTasksForEntity = workflowEntity ? getUserTasksForEntity(entity, context.getUserId()) : null;

        List<String> enabledTransitionIds;

        // Taken when the entity has a state, or when an unsaved entity is opened through an event.
        // Otherwise only the initial node's transitions are offered.
        if (entity != null && (entity.getState() != null || (entity.getId() == null && eventId != null))) {
            List<StateMachineTransition> availableTransitions = null;
            // A DIRECT event's own state machine and event state decide the transitions when the
            // event is in progress or the entity is still unsaved. Any other event type falls back
            // to the entity's state below.
            if ((hasInProgressEvent || entity.getId() == null) && eventId != null) {
                EventEntity eventEntity = eventEntityManager.findEventEntity(eventId);
                if (eventEntity.getEventDescriptor().getType() == EventDescriptor.EventType.DIRECT) {
                    String eventStateMachineId = eventEntity.getEventDescriptor().getStateMachineEntity().getId();
                    StateMachine eventStateMachine = getStateMachineByIdOrDescriptorId(eventStateMachineId, null);
                    availableTransitions = getAvailableTransitions(eventStateMachine.getState(eventEntity.getEventState()));
                }
            }

            // Blocking is applied only to transitions taken from the entity's state, never to
            // those from the event's state machine.
            if (availableTransitions == null && entity.getState() != null) {
                StateMachineState entityState = mainStateMachine.getState(entity.getState());
                availableTransitions = getAvailableTransitions(entityState);

                //ha van a statusban indult, meg nem ertek veget event, akkor csak at nem blokkolt atmenetek legyenek
                if (CollectionUtils.isNotEmpty(availableTransitions) && hasInProgressEvent) {
                    availableTransitions = getUnblockedTransitions(entity, availableTransitions);
                }
            }
            enabledTransitionIds = Lists.newArrayList();
            Map<String, Boolean> preconditionResults = getPreconditionResults(availableTransitions, entity, context);
            for (StateMachineTransition transition : availableTransitions) {
                // Transitions inherited from a parent state can belong to another state machine,
                // so the machine is looked up per transition instead of reusing the main one.
                if (isTransitionEnabled(transition.getId(), businessEntityDescriptor, entity, context, getStateMachineByIdOrDescriptorId(transition.getStateMachineEntityId(), businessEntityDescriptor.getId()), finishableInstancesOnState, userTasksForEntity, preconditionResults)) {
                    enabledTransitionIds.add(transition.getId());
                }
            }
        } else { //Initial state or not saved entity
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
     * One starter transition per in-progress event of the entity, resolved on the entity's main
     * state machine.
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
            // Ids are split on commas with no trimming, so "a, b" yields " b", which matches no
            // transition id.
            String[] array = eventStarterTransition.getConfiguration().getBlockedTransitions().split(",");
            for (String id : array) {
                blockedTransitions.add(id);
            }
        }
        return blockedTransitions;
    }

    /**
     * Blocked as soon as any of the event-starter transitions blocks it. A null list blocks
     * nothing.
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
     * An empty starter id blocks nothing. A null block method blocks everything, like
     * ALL_TRANSITIONS. CURRENT_AND_STATE_TRANSITIONS leaves only self transitions other than the
     * starter itself, STATE_TRANSITIONS leaves all self transitions, and CUSTOM blocks only the
     * configured ids.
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
                // A transition survives only if no in-progress event-starter blocks it: the first
                // result seeds the set and each later one is intersected with it.
                if (unblockedTransitions == null) {
                    unblockedTransitions = unBlockedTransitionByEventStarter;
                } else {
                    unblockedTransitions = CollectionUtils.intersection(unblockedTransitions, unBlockedTransitionByEventStarter);
                }
            }
        }

        // When no event-starter transitions are found, every available transition is treated as
        // blocked and an empty list comes back.
        return unblockedTransitions == null ? Collections.emptyList() : new ArrayList<>(unblockedTransitions);
    }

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
     * The user is resolved at once, but the task list is fetched lazily and only once. It stays
     * null unless the workflow is EXTERNAL and the entity is saved and not module-specific.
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
     * The state's own transitions plus its direct parent's transitions, except those marked
     * sub-out. Only one parent level is included. A null state gives an empty list.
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
     * Each distinct precondition is fired once, even when several transitions share it. Results
     * are keyed by precondition id, not by transition id.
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
     * A given event counts only if it is DIRECT, not closed, and its main entity matches both the
     * descriptor and the id (ids compared as strings). Without an event id, any in-progress event
     * of the entity counts. Unsaved entities never have one.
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
     * Memoized, so human task instances are loaded at most once per evaluation pass. A
     * caller-supplied list is used as given. Otherwise instances are loaded only for a saved
     * entity. Only finishable instances created on the entity's current state are kept.
     */
    private Supplier<List<HumanTaskInstance>> getFinishableInstancesOnState(final BusinessEntityHolder entity, final List<HumanTaskInstance> humanTaskInstancesForEntity) {
        return Suppliers.memoize(new Supplier<List<HumanTaskInstance>>() {
            @Override
            public List<HumanTaskInstance> get() {
                // With the human workflow disabled, the result is always an empty list.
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
     * Checks run from cheapest to costliest: the precomputed precondition, then authorization,
     * then tasks. The memoized suppliers are only triggered when the earlier checks pass.
     */
    private boolean isTransitionEnabled(final String transitionId, BusinessEntityDescriptor businessEntityDescriptor, final BusinessEntityHolder businessEntity, final WebdpRule.RuleFiringContext context, StateMachine stateMachine, final Supplier<List<HumanTaskInstance>> finishableInstancesOnState, final Supplier<List<WebDPUserTask>> userTasksForEntity, final Map<String, Boolean> preconditionResults) {
        StateMachineTransition transition = stateMachine.getTransition(transitionId);

        boolean preConditionTrue = isPreConditionTrue(transition, preconditionResults);
        if (!preConditionTrue) {
            return false;
        }

        // The negated isMain flag tells the authorization check that the transition belongs to a
        // sub state machine.
        boolean hasAuthorizationAccessToTransition = hasAuthorizationAccessToTransition(transition, !stateMachine.isMain(), context, businessEntityDescriptor.getId(), businessEntity);
        if (!hasAuthorizationAccessToTransition) {
            return false;
        }

        // A null supplier, for example when the human workflow is disabled, is treated as having
        // no finishable instances.
        boolean taskEnabledTransition = isTaskEnabledTransition(transition, businessEntityDescriptor, businessEntity, context, finishableInstancesOnState != null ? finishableInstancesOnState.get() : Collections.emptyList(), userTasksForEntity);
        if (!taskEnabledTransition) {
            return false;
        }

        return true;  //all the tests have been passed
    }


    @Override
    public boolean isTransitionEnabledOnEntity(String transitionId, String businessEntityDescriptorId, Serializable entityId, Long eventId, WebdpRule.RuleFiringContext context) {
        Assert.notNull(businessEntityDescriptorId, "businessEntityDescriptorId id must be not null");
        Assert.notNull(entityId, "Entity id must be not null");
        // Only a plain id is accepted here, because it is converted with toString for the lookup.
        Assert.isTrue(!(entityId instanceof BusinessEntityHolder), "entityId cannot be a BusinessEntityHolder!");
        AuditedEntity businessEntity = businessEntityManager.getEntityByDescriptorAndId(businessEntityDescriptorId, entityId.toString());

        return isTransitionEnabled(transitionId, businessEntityDescriptorId, businessEntity, eventId, context);
    }

    /**
     * Blocking by event-starters is checked only when no event id is given. With a DIRECT event,
     * the entity is first updated with the event's data, and the transition must be available from
     * the event's current state.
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

        if (isPridatraHumanWorkflowEnabled()) {
            List<HumanTaskInstance> humanTaskInstancesForEntity = businessEntity.getId() != null ? humanTaskManager.findAllHumanTaskInstances(businessEntity) : Lists.newArrayList();
            finishableInstancesOnState = getFinishableInstancesOnState(businessEntity, humanTaskInstancesForEntity);
        }

        Supplier<List<WebDPUserTask>> userTasksForEntity = getUserTasksForEntity(businessEntity, context.getUserId());
        Map<String, Boolean> preconditionResults = getPreconditionResults(Collections.singletonList(transition), businessEntity, context);

        return isTransitionEnabled(transitionId, businessEntityDescriptor, businessEntity, context, stateMachine, finishableInstancesOnState, userTasksForEntity, preconditionResults);
    }
}
