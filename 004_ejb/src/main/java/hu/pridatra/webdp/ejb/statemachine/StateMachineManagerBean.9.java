package hu.pridatra.webdp.ejb.statemachine;
import com.google.common.base.Objects;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import hu.pridatra.webdp.api.authorization.AuthorizationData;
import hu.pridatra.webdp.api.authorization.UserAuthorizationManager;
import hu.pridatra.webdp.api.authorization.exception.UnauthorizedAccessException;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.cache.WebdpCache;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.api.humantask.HumanTaskManager;
import hu.pridatra.webdp.api.statemachine.StateMachineEntityDataManager;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.statemachine.StateMachineManagerRemote;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.api.workflow.WorkflowEngineManager;
import hu.pridatra.webdp.api.workflow.WorkflowUtils;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.AdditionalEntity;
import hu.pridatra.webdp.model.annotation.ModuleUtils;
import hu.pridatra.webdp.model.authorization.AdditionalTransitionAccessAuthorizable;
import hu.pridatra.webdp.model.authorization.Authorizable;
import hu.pridatra.webdp.model.authorization.BusinessEntityAccessAuthorizable;
import hu.pridatra.webdp.model.authorization.EventStateMachineTransitionAccessAuthorizable;
import hu.pridatra.webdp.model.authorization.TransitionAccessAuthorizable;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessEntityHolderReference;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.common.ModuleSpecificEntityWithGenId;
import hu.pridatra.webdp.model.humantask.HumanTask;
import hu.pridatra.webdp.model.humantask.HumanTaskInstance;
import hu.pridatra.webdp.model.humantask.HumanTaskState;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineFinalNode;
import hu.pridatra.webdp.model.statemachine.StateMachineState;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.pridatra.webdp.model.statemachine.TransitionType;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.workflow.WebDPUserTask;
import hu.pridatra.webdp.model.workflow.WorkflowType;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.BeanUtils;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.ReflectionUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
public class StateMachineManagerBean implements StateMachineManager
{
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
    HumanTaskManager humanTaskManager;

    @EJB
    UserManager userManager;

    @EJB
    UserAuthorizationManager authorizationManager;


    /**
     * Per user login name, maps a transition cache key to the task that user could auto-claim for
     * that transition. Written by isTaskEnabledTransition and read by
     * getClaimableTaskForTransitionByUser.
     */
    private WebdpCache<String, HashMap<String, WebDPUserTask>> claimableTaskForTransitionByUser ;

    @Override
    public boolean isCreateTransitionEnabled(String entityDesriptorId, Long eventId, String relationFieldName, BusinessEntityHolderReference referredEntity, WebdpRule.RuleFiringContext ruleFiringContext) {
        BusinessEntityDescriptor bed = businessEntityManager.getBusinessEntityById(entityDesriptorId);
        StateMachine stateMachine = getStateMachine(entityDesriptorId, eventId);
        Assert.notNull(stateMachine, "StateMachine doesn't exists for " + entityDesriptorId);
        User user = userManager.findUserById (ruleFiringContext.getUserId());
        BusinessEntityHolder entity = createNewBusinessEntity(bed, user);
        if (relationFieldName != null) {
            // When the class has no field of that name, no relation is set and the check runs on
            // the bare entity.
            Field relationField = ModuleUtils.getFieldFromClass(relationFieldName, entity.getClass());
            if (relationField != null) {
                BusinessEntityDescriptorItem beditem = businessEntityManager.getBusinessEntityItemByPath(entityDesriptorId, relationFieldName);
                Assert.notNull(beditem, "relation " + relationFieldName + " doesn't exists");
                RelationFieldDescriptor relationItem = (RelationFieldDescriptor)beditem.getDescriptor();

                // The referred entity's own descriptor takes precedence over the relation's
                // declared target.
                BusinessEntityDescriptor relatedEntityDescriptor = referredEntity != null ?
                            businessEntityManager.getBusinessEntityById(referredEntity.getBusinessEntityDescriptorId()) :
                            businessEntityManager.getBusinessEntityById(relationItem.getTargetBusinessEntityId());
                BusinessEntityHolder relatedEntity;
                // A saved referred entity is loaded by id; otherwise a blank one is created. The
                // field's type decides the wrapping: Set gives a one-element HashSet, List a
                // one-element ArrayList, anything else the entity itself.
                if (referredEntity != null && referredEntity.getId() != null) {
                    relatedEntity = (BusinessEntityHolder) crudManager.getEntityManager().find(relatedEntityDescriptor.getJavaClass(), referredEntity.getId());
                } else {
                    relatedEntity = createNewBusinessEntity(relatedEntityDescriptor, user);
                }
                if (relatedEntity!=null) {
                    try {
                        relationField.setAccessible(true);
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
     * Failures of setBusinessEntityDescriptorId are ignored, so the entity may come back without a
     * descriptor id. The create user is set only for audited entities and a non-null user.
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
     * A transition without configuration or precondition id passes. Otherwise the result is read
     * from the precomputed map by precondition id, and the map must hold an entry for it because
     * the value is unboxed.
     */
    public boolean isPreConditionTrue(StateMachineTransition transition, Map<String,Boolean> preconditionResults) {
        if (transition.getConfiguration() != null && transition.getConfiguration().getPreConditionId() != null) {
             boolean result = preconditionResults.get(transition.getConfiguration().getPreConditionId());
             return result;
        }
        return true;
    }


    /**
     * Checks run in this order: authorization off gives true; the user needs the entity-level
     * right and must pass it for this entity; then a transition grant must exist and, when an
     * entity is given, pass for it; for an additional entity with a main descriptor, an
     * additional-transition grant must also pass. Any missing grant or UnauthorizedAccessException
     * gives false.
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

                if (entity != null && entity instanceof AdditionalEntity) {
                    AdditionalEntity additionalEntity = (AdditionalEntity)entity;
                    if (StringUtils.isNotEmpty(additionalEntity.getMainEntityDescriptorId())) {
                        // The additional-transition grant replaces the transition grant. It is
                        // checked against the loaded or blank main entity, or against the
                        // additional entity itself when no main entity was obtained.
                        transAuthDetail = authorizationManager.authorize(ruleFiringContext.getUserId(),
                                new AdditionalTransitionAccessAuthorizable(additionalEntity.getMainEntityDescriptorId(), businessEntityDescriptorId, transition.getId()));
                        BusinessEntityHolder mainEntity = null;
                        if (StringUtils.isNotEmpty(additionalEntity.getMainEntityId())) {
                            mainEntity = businessEntityManager.getEntityByDescriptorAndId(additionalEntity.getMainEntityDescriptorId(), additionalEntity.getMainEntityId());
                        } else {
                            BusinessEntityDescriptor bed = businessEntityManager.getBusinessEntityById(additionalEntity.getMainEntityDescriptorId());
                            try {
                                // The main entity is unsaved, so a blank instance of its
                                // descriptor class is checked instead. If it cannot be
                                // instantiated, the transition is allowed.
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
     * True only when the resolved machine is registered under this same descriptor id. A machine
     * resolved for another descriptor gives false.
     */
    public boolean hasOwnStateMachine(String businessEntityDescriptorId) {
	    Assert.notNull(businessEntityDescriptorId, "BusinessEntityDescriptorId cannot be null");
	    final StateMachine sm = this.getStateMachine ( businessEntityDescriptorId, null);
	    return sm != null && businessEntityDescriptorId.equals ( sm.getBusinessEntityDescriptorId () );
    }

    /**
     * A null id skips loading, so the entity-specific transition check is not run.
     */
    public boolean hasAuthorizationAccessToTransition(StateMachineTransition transition, boolean eventStateMachine, Serializable entityId, WebdpRule.RuleFiringContext ruleFiringContext, String businessEntityDescriptorId) {
        AuditedEntity entity = entityId != null ? businessEntityManager.getEntityByClassAndId(businessEntityManager.getBusinessEntityById(businessEntityDescriptorId).getJavaClass(), entityId) : null;
        return hasAuthorizationAccessToTransition(transition, eventStateMachine, ruleFiringContext, businessEntityDescriptorId, entity);
    }

    /**
     * An auto transition opens no page when it has no configuration, or neither a page id nor a
     * page rule id.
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
                StateMachineState state = (StateMachineState)transition.getStartNode();
                for (HumanTaskInstance inst: finishableInstancesOnState)
                {
                    // Only ASSIGNED instances count, and the owner is matched by login name.
                    if (!HumanTaskState.ASSIGNED.name().equals(inst.getState()))
                        continue;
                    if (inst.getOwner() != null && inst.getOwner().getLoginName().equals(getUser(ruleFiringContext.getUserId()).getLoginName()))
                    {
                        if (transition.isSelfTransition() && inst.isFinishableByCreator())
                        {
                            return true;
                        }
                        // Lekérjük a HumanTask-t, ami ehhez a HumanTaskInstance-hoz van rendelve
                        HumanTask definition = humanTaskManager.getHumanTaskDefinition(state.getHumanTasks(), inst);
                        if (definition!= null)
                        {
                            List<String> usableTransitions = definition.getTransitionIds();
                            // Into a final node: usable if the parent state's sub-out transition is usable
                            if (transition.getFinalNode() instanceof StateMachineFinalNode)
                            {
                                // A transition into a final node leaves the nested state, so it
                                // counts as usable when the parent state's sub-out transition is
                                // listed for the task. The start state must have a parent with a
                                // sub-out transition here.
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

            final String username = getUser(ruleFiringContext.getUserId()).getLoginName();

            WebDPUserTask claimableTaskForTransition = null;

            // With auto-claim on, this user's cached entry for the transition is removed first, so
            // an earlier task is not kept once it no longer applies. A new entry is stored only
            // when the entity has exactly one task and a claimable one is found.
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

                WebDPUserTask task = getTaskForUserAndEntityAndTask(username, tasksForEntity, transition.getTaskId(), transition.getProcessId());
                return task != null;
            }
            // Without such a binding, any task on the entity assigned to the user enables it, and
            // an entity with no tasks leaves it enabled.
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
        WebDPUserTask result = null;
        // Meg kell egyezzen mind a task, mind a processid-nek
        if (taskId == null || processId == null)
            return result;

        // The supplier is only evaluated when both ids are given. The first task matching key,
        // process and assignee is returned.
        for (WebDPUserTask webDPUserTask: entityTask.get())
            if (Objects.equal(taskId, webDPUserTask.getTaskDefinitionKey()) && Objects.equal(processId, webDPUserTask.getProcessDefinitionId()))
                if (Objects.equal(username, webDPUserTask.getAssignee()))
                    return webDPUserTask;
        return result;
    }

    private boolean isPridatraHumanWorkflowEnabled()
    {
         return (humanTaskManager.getWorkflowType() == WorkflowType.PRIDATRA);
    }

    /**
     * Returns null unless the workflow type is EXTERNAL. The bean is looked up on every call.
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
     * Abstract classes yield null. The entity is instantiated only to ask for its coded state
     * machine, which is tagged with the descriptor id. Module-specific entities do not get the
     * descriptor id set on the instance.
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

    @Override
    public Set<StateMachine> getStateMachines(String businessEntityDescriptorId) {
        // For coded state machines, the result is a one-element set.
        if (useCodedStateMachine(businessEntityDescriptorId)) {
            return Sets.newHashSet(getStateMachine(businessEntityDescriptorId, null));
        }
        return stateMachineEntityService.getStateMachines(businessEntityDescriptorId);
    }

    /**
     * A transition instance bound to a machine entity id is resolved by that id with the entity's
     * descriptor id. Others are resolved by descriptor and event id.
     */
    private StateMachine getStateMachine(StateMachineTransitionInstance transitionInstance) {
        Assert.notNull(transitionInstance, "transitionInstance must be not null");
        if (transitionInstance.getStateMachineEntityId() != null) {
            return getStateMachineByIdOrDescriptorId(transitionInstance.getStateMachineEntityId(), transitionInstance.getEntity().getBusinessEntityDescriptorId());
        }
        return getStateMachine(transitionInstance.getEntity().getBusinessEntityDescriptorId(), transitionInstance.getEventId());
    }

    /**
     * Coded state machines yield no closer transitions. Otherwise EVENT_POSITIVE transitions are
     * collected from all the descriptor's machines.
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

    private boolean isEventTransition(StateMachineTransitionInstance ti) {
        StateMachine sm = getStateMachine(ti);
        return !sm.isMain();
    }

    /**
     * Set-typed fields get a one-element HashSet. Every other type receives the entity itself.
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
     * A user with no cached entry gets an immutable empty map.
     */
    public Map<String, WebDPUserTask> getClaimableTaskForTransitionByUser(String username) {
        HashMap<String, WebDPUserTask> result = claimableTaskForTransitionByUser.get(username);
        if (result == null)
            return Collections.emptyMap();
        return  result;
    }
}
