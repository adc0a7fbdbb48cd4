/*
 * Manages human task instances tied to business entities. It creates them from a state machine's
 * task definition, assigns and clears owners, finishes or cancels them, and lists them for task
 * lists filtered by the user's rights. The lifecycle methods change the instance, persist it
 * through save or crudManager, and then publish CDI events, which fire only when the configured
 * workflow type is not NONE. The listing methods run JPQL queries and pass the results to
 * filterHumanTasksByRight. That method returns them unchanged, checks transition preconditions
 * only, or checks entity access, transition rights and preconditions. Per-call maps cache
 * authorization data and precondition results, so repeated descriptors, transitions and entities
 * are evaluated once per filtering run.
 */
package hu.pridatra.webdp.ejb.humantask;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import hu.pridatra.webdp.api.authorization.AuthorizationData;
import hu.pridatra.webdp.api.authorization.UserAuthorizationManager;
import hu.pridatra.webdp.api.authorization.exception.UnauthorizedAccessException;
import hu.pridatra.webdp.api.authorization.filter.expression.ConstantExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.authorization.filter.expression.FieldExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.OperationExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.Operator;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSourceManager;
import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.api.entityFilter.EntityFilterDataManager;
import hu.pridatra.webdp.api.entityFilter.EntityFilterEntityOwner;
import hu.pridatra.webdp.api.entityFilter.FilterExpressionOwner;
import hu.pridatra.webdp.api.entityFilter.FilterStringOwner;
import hu.pridatra.webdp.api.holiday.HolidayManager;
import hu.pridatra.webdp.api.humantask.HumanTaskManager;
import hu.pridatra.webdp.api.humantask.HumanTaskManagerRemote;
import hu.pridatra.webdp.api.humantask.HumanTaskMessage;
import hu.pridatra.webdp.api.jms.BroadcastMessage;
import hu.pridatra.webdp.api.ruledata.RuleDataManager;
import hu.pridatra.webdp.api.ruleexecutor.MvelCalculationResult;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutor;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.api.webdpbusinessmethod.RuleFiringContextFactory;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.authorization.Authorizable;
import hu.pridatra.webdp.model.authorization.BusinessEntityAccessAuthorizable;
import hu.pridatra.webdp.model.authorization.EventStateMachineTransitionAccessAuthorizable;
import hu.pridatra.webdp.model.authorization.TransitionAccessAuthorizable;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessEntityHolderReference;
import hu.pridatra.webdp.model.humantask.HumanTask;
import hu.pridatra.webdp.model.humantask.HumanTaskInstance;
import hu.pridatra.webdp.model.humantask.HumanTaskState;
import hu.pridatra.webdp.model.humantask.HumanTaskTransition;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineState;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.model.workflow.WorkflowType;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.BeanUtils;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.enterprise.event.Event;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless session bean exposed through both a local and a remote interface. The caches used
 * during filtering are method-local maps passed between the helper methods rather than fields.
 */
@Stateless
@Local(HumanTaskManager.class)
@Remote(HumanTaskManagerRemote.class)
public class HumanTaskManagerBean implements HumanTaskManager {

    private static final Logger logger = LoggerFactory.getLogger(HumanTaskManagerBean.class);

    /**
     * Instances of one business entity, matched by the entity id as a string and by the descriptor
     * id of the task's entity. The owner is fetch-joined so it is loaded with each instance.
     */
    public static final String SELECT_BY_ENTITY =
        "select hti from HumanTaskInstance hti left join fetch hti.owner " +
            "where hti.businessEntityId = ?1 and hti.businessEntityDescriptorOfHTEntity = ?2";

    /**
     * Same as SELECT_BY_ENTITY, narrowed by the human task key bound to ?3; exists relies on it.
     */
    public static final String SELECT_BY_ENTITY_AND_HUMANTASK =
        "select hti from HumanTaskInstance hti left join fetch hti.owner " +
            "where hti.businessEntityId = ?1 and hti.businessEntityDescriptorOfHTEntity = ?2 and hti.humanTaskId = ?3";

    /**
     * ?3 is bound to a state name; findAllAssignedHumanTaskInstances passes ASSIGNED.
     */
    public static final String SELECT_ASSIGNED_BY_ENTITY =
        "select hti from HumanTaskInstance hti left join fetch hti.owner " +
            "where hti.businessEntityId = ?1 and hti.businessEntityDescriptorOfHTEntity = ?2 and hti.state = ?3";

    /**
     * Open tasks of one entity, meaning state CREATED or ASSIGNED. The states are concatenated
     * into the query text rather than bound as parameters.
     */
    public static final String SELECT_FINISHABLE_BY_ENTITY =
        "select hti from HumanTaskInstance hti left join fetch hti.owner " +
            "where hti.businessEntityId = ?1 and hti.businessEntityDescriptorOfHTEntity = ?2 " +
            "and (hti.state = '" + HumanTaskState.CREATED + "' or hti.state = '" + HumanTaskState.ASSIGNED + "')";

    /**
     * ?1 is bound to a User entity and compared with the owner association, not with a login name.
     */
    public static final String SELECT_BY_OWNER =
        "select hti from HumanTaskInstance hti left join fetch hti.owner where hti.owner = ?1";

    /**
     * JPQL AND binds tighter than OR, so the first group reads (CREATED and owner null or ?1) or
     * (ASSIGNED and owner ?2), and that group is ANDed with the creator clause. Example: a
     * CREATED, unowned task whose createUser equals this user's login name and whose
     * finishableByCreator is false is excluded; the same task created by someone else is listed.
     * Clauses appended after the last parenthesis join with AND.
     */
    public static final String SELECT_FOR_TASKLIST =
        "select hti from HumanTaskInstance hti left join fetch hti.owner where (hti.state = '" +
            HumanTaskState.CREATED + "' and (hti.owner is null or hti.owner = ?1) " +
            "or hti.state = '" + HumanTaskState.ASSIGNED + "' and hti.owner = ?2) and " +
            "( hti.finishableByCreator = true or hti.createUser != ?3 )";

    /**
     * Unowned CREATED tasks under the same creator restriction; ?1 is the user's login name,
     * compared with createUser.
     */
    public static final String SELECT_FOR_UNASSIGNED_TASKLIST =
        "select hti from HumanTaskInstance hti left join fetch hti.owner where " +
            "hti.state = '" + HumanTaskState.CREATED +
            "' and hti.owner is null and ( hti.finishableByCreator = true or hti.createUser != ?1 )";

    @EJB
    CrudManager crudManager;

    @EJB
    UserManager userManager;

    @EJB
    HolidayManager holidayManager;

    @EJB
    UserAuthorizationManager userAuthorizationManager;

    @EJB
    EntityFilterDataManager entityFilterDataManager;

    @EJB
    BusinessEntityDataSourceManager businessEntityDataSourceManager;

    @EJB
    BusinessEntityManager businessEntityManager;

    @EJB
    StateMachineManager stateMachineManager;

    @EJB
    RuleDataManager ruleDataManager;

    @EJB
    RuleExecutor ruleExecutor;

    /**
     * Carries broadcast messages that name a task id; only fireHumanTaskPublishingEvent fires it.
     */
    @Inject
    Event<BroadcastMessage> event;

    /**
     * Carries transition messages holding the task instance; only
     * fireHumanTaskMessagePublishingEvent fires it.
     */
    @Inject
    Event<HumanTaskMessage> humanTaskEvent;

    /**
     * Sets the owner to the given user after checking that the user passes the entity descriptor's
     * user filter, then saves and publishes an ASSIGN message. The task's state field is not
     * changed here.
     */
    @Override
    public HumanTaskInstance assign(HumanTaskInstance humanTaskInstance, Long userId, MethodExecutionContext mec) {
        Assert.notNull(humanTaskInstance, "humanTaskInstance must be not null");
        Assert.notNull(userId, "user must be not null");

        User user = userManager.findUserById(userId);
        BusinessEntityDescriptor entityDescriptor =
            businessEntityManager.getBusinessEntityById(humanTaskInstance.getBusinessEntityDescriptorOfHTEntity());

        // When the id finds no user, or the descriptor defines no user filter, the check is
        // skipped and the owner is set directly; with a null user this clears the owner.
        if (user != null && entityDescriptor.getUserFilter() != null) {


            String userDescriptorId = user.getBusinessEntityDescriptorId();
            DataSourceContext dataSourceContext = new DataSourceContext(user.getId(), user.getLanguageCode());

            // These are the objects the filter expressions may reference: the task instance
            // itself, and a reference to the task entity built from its descriptor id and the
            // business entity id cast to that descriptor's id type.
            Map<String, Object> filterReferencedObjectMap = new HashMap<>();
            filterReferencedObjectMap.put("wdpMainFilterObject", humanTaskInstance);
            filterReferencedObjectMap.put(
                "wdpTaskEntity", new BusinessEntityHolderReference(
                    humanTaskInstance.getBusinessEntityDescriptorOfTaskEntity(),
                    businessEntityManager.getCastedId(
                        humanTaskInstance.getBusinessEntityDescriptorOfTaskEntity(),
                        humanTaskInstance.getBusinessEntityId())));
            dataSourceContext.setFilterReferencedObjects(filterReferencedObjectMap);

            Map<String, Object> usernameFilterParams = Maps.newHashMap();
            usernameFilterParams.put("username", user.getLoginName());

            // Two filters are combined: the descriptor's stored user filter and an ad hoc one
            // matching loginName to this user's login. The count below is therefore the number of
            // users who satisfy the stored filter and also have this login.
            EntityFilterEntityOwner userFilterOwner =
                new EntityFilterEntityOwner(entityFilterDataManager.getEntityFilterEntity(entityDescriptor.getUserFilter()));
            FilterStringOwner usernameFilterOwner =
                new FilterStringOwner("assignTask_userFilter",
                                      "loginName == $username",
                                      usernameFilterParams,
                                      userDescriptorId,
                                      null);


            dataSourceContext.setPrimaryFilter(entityFilterDataManager.createFilterExpressionsFromMultipleOwners(
                Lists.<FilterExpressionOwner>newArrayList(userFilterOwner, usernameFilterOwner), user.getId()));
            // Counts rows of the user descriptor by id under the combined primary filter, with no
            // further restrictions passed.
            int count = businessEntityDataSourceManager.count("id",
                                                              userDescriptorId,
                                                              null,
                                                              null,
                                                              Lists.newArrayList(),
                                                              dataSourceContext);
            // Zero means the chosen user is excluded by the user filter, so the assignment is
            // refused before anything is saved.
            if (count == 0) {
                throw new ValidationException("wdp/externalWorkflow_userFilterError", false, null);
            }
        }
        humanTaskInstance.setOwner(user);
        HumanTaskInstance savedTask = save(humanTaskInstance, mec);

        fireHumanTaskMessagePublishingEvent(HumanTaskTransition.ASSIGN, savedTask);
        return savedTask;
    }

    /**
     * Clears the owner, saves, and fires both the broadcast event and an UNASSIGN message; the
     * state field is left as it was.
     */
    @Override
    public HumanTaskInstance unassign(HumanTaskInstance humanTaskInstance, MethodExecutionContext mec) {
        Assert.notNull(humanTaskInstance, "humanTaskInstance must be not null");
        humanTaskInstance.setOwner(null);
        HumanTaskInstance savedTask = save(humanTaskInstance, mec);

        fireHumanTaskPublishingEvent(savedTask.getId());
        fireHumanTaskMessagePublishingEvent(HumanTaskTransition.UNASSIGN, savedTask);

        return savedTask;
    }

    /**
     * True when at least one instance exists for this entity and task key, in any state including
     * DONE or CANCELLED.
     */
    @Override
    public boolean exists(BusinessEntityHolder entity, HumanTask humanTask) {
        Assert.notNull(entity, "Entity must be not null");
        Assert.notNull(humanTask, "Human task must be not null");

        List<HumanTaskInstance> htInstances = crudManager.runJPQLQuery(SELECT_BY_ENTITY_AND_HUMANTASK,
            HumanTaskInstance.class, new Object[]{entity.getId().toString(), entity.getBusinessEntityDescriptorId(),
            humanTask.getKey()});

        return htInstances.size() > 0;
    }

    /**
     * Builds and persists a new instance from the task definition and the entity. The entity id
     * must be non-null because it is converted to a string, and the returned instance is the saved
     * one.
     */
    @Override
    public HumanTaskInstance start(HumanTask humanTask, BusinessEntityHolder entity, MethodExecutionContext mec) {
        Assert.notNull(humanTask, "HumanTask must be not null");
        Assert.notNull(entity, "Entity must be not null");
        Assert.notNull(mec, "MethodExecutionContext must be not null");

        HumanTaskInstance humanTaskInstance = new HumanTaskInstance();
        humanTaskInstance.setBusinessEntityDescriptorOfHTEntity(entity.getBusinessEntityDescriptorId());
        humanTaskInstance.setHumanTaskId(humanTask.getKey());
        humanTaskInstance.setEntityState(entity.getState());
        humanTaskInstance.setBusinessEntityId(entity.getId().toString());
        humanTaskInstance.setStartDate(new Date());
        humanTaskInstance.setPriority(humanTask.getPriority());
        humanTaskInstance.setFinishableByCreator(humanTask.isFinishableByCreator());
        humanTaskInstance.setReturnable(humanTask.getReturnable());
        humanTaskInstance.setBusinessEntityDescriptorId(humanTaskInstance.getBusinessEntityDescriptorId());

        // The description comes from the descriptor's task identifier rule; a null or empty result
        // leaves entityData unset.
        String entityData = generateEntityDescription(entity, mec);
        if (StringUtils.isNotEmpty(entityData)) {
            humanTaskInstance.setEntityData(entityData);
        }

        // The responsible property is read from the entity by name. A read failure and a non-User
        // value both abort the start with BaseException, while a null value leaves the task
        // unowned.
        if (StringUtils.isNotEmpty(humanTask.getResponsible())) {
            Object user = null;
            try {
                user = BeanUtils.getProperty(entity, humanTask.getResponsible(), true);
            } catch (Exception e) {
                throw new BaseException(
                    "Cannot get the responsible user of the human task. Property " + humanTask.getResponsible() + " cannot be retrieved!",
                    e);
            }
            if (user != null) {
                if (!(user instanceof User)) {
                    throw new BaseException("The responsible of the human task must be an instance of User!");
                }
                humanTaskInstance.setOwner((User) user);
            }
        }

        // An owner means ASSIGNED, otherwise CREATED. This is computed again after the modifier
        // rule, because the rule may change the owner.
        humanTaskInstance.setState(getStartState(humanTaskInstance));
        // The deadline defaults to the start date and moves only when both a day count and a day
        // type are set.
        Date deadLine = humanTaskInstance.getStartDate();
        if (humanTask.getDays() != null && humanTask.getDayType() != null) {
            // Calendar days are added in one step and only the resulting date is checked. For
            // example, start plus 3 days landing on a holiday is replaced by holidayManager's next
            // workday. With 0 days the start date itself is checked.
            if (HumanTask.DayType.CALENDAR_DAY.equals(humanTask.getDayType())) {
                Calendar c = Calendar.getInstance();
                c.setTime(deadLine);
                c.add(Calendar.DATE, humanTask.getDays());
                deadLine = c.getTime();
                if (holidayManager.isHoliday(deadLine)) {
                    deadLine = holidayManager.getNextWorkday(deadLine);
                }
            } else if (HumanTask.DayType.WORKING_DAY.equals(humanTask.getDayType())) {
                for (int i = 0; i < humanTask.getDays(); i++) {
                    deadLine = holidayManager.getNextWorkday(deadLine);
                }
            } else {
                throw new UnsupportedOperationException("Unsupported day type " + humanTask.getDayType());
            }
        }

        humanTaskInstance.setDeadLine(deadLine);

        // The modifier rule sees a clone of the task in the custom parameter "task" and a deep
        // clone of the entity. Its effect is therefore read back from the returned result rather
        // than from the originals.
        if (StringUtils.isNotEmpty(humanTask.getModifierRule())) {
            RuleFiringContextImpl firingContext = RuleFiringContextFactory.createRuleFiringContext(mec);
            firingContext.setEntityOnlyAsCalculationResult(false);
            firingContext.setEntityCopyDisabled(true);
            firingContext.setEntityInfo(new EntityInfo());
            try {
                firingContext.getEntityInfo().getCustomParameters()
                             .put("task", (Serializable) BeanUtils.cloneBean(humanTaskInstance));
            } catch (Exception e) {
                throw new BaseException("Cannot copy the human task instance!", e);
            }

            MvelCalculationResult result =
                (MvelCalculationResult) ruleExecutor.fireRule(humanTask.getModifierRule(),
                                                              (BusinessEntityHolder) BeanUtils.deepCloneBean(entity),
                                                              firingContext);
            // Only owner, returnable, priority, deadline and finishableByCreator are copied back
            // from the rule's task copy. Any other change the rule makes to the copy is dropped.
            HumanTaskInstance modifiedHumanTaskInstance =
                (HumanTaskInstance) result.getEntityInfo().getCustomParameters().get("task");

            humanTaskInstance.setOwner(modifiedHumanTaskInstance.getOwner());
            humanTaskInstance.setReturnable(modifiedHumanTaskInstance.isReturnable());
            humanTaskInstance.setPriority(modifiedHumanTaskInstance.getPriority());
            humanTaskInstance.setDeadLine(modifiedHumanTaskInstance.getDeadLine());
            humanTaskInstance.setFinishableByCreator(modifiedHumanTaskInstance.isFinishableByCreator());
            humanTaskInstance.setState(getStartState(humanTaskInstance));
        }

        // The broadcast event and the CREATE message fire only after saving, so they carry the
        // saved instance and its id.
        HumanTaskInstance savedTask = save(humanTaskInstance, mec);
        fireHumanTaskPublishingEvent(savedTask.getId());
        fireHumanTaskMessagePublishingEvent(HumanTaskTransition.CREATE, savedTask);

        return savedTask;
    }

    /**
     * Returns the result of the entity descriptor's task identifier rule, cast to String. It
     * returns null when the descriptor names no rule, or when ruleDataManager finds no rule entity
     * under that name.
     */
    @Override
    public String generateEntityDescription(BusinessEntityHolder entity, MethodExecutionContext mec){
        String identifierRuleName = businessEntityManager.getTaskIdentifierRuleName(entity.getBusinessEntityDescriptorId());
        if (identifierRuleName != null) {
            RuleEntity identifierRule = ruleDataManager.getRuleEntity(entity, identifierRuleName);
            if (identifierRule != null) {
                WebdpRule.RuleFiringContext ruleFiringContext = RuleFiringContextFactory.createRuleFiringContext(mec);
                String ruleResult = (String) ruleExecutor.fireRule(identifierRuleName, entity, ruleFiringContext);
                return ruleResult;
            }
        }
        return null;
    }

    /**
     * Does nothing when the workflow type is NONE; otherwise broadcasts the task id under the name
     * "humanTaskPublishing".
     */
    protected void fireHumanTaskPublishingEvent(Long taskId) {
        if (isHumanWorkflowEnabled()) {
            event.fire(new BroadcastMessage("humanTaskPublishing", taskId));
        }
    }

    /**
     * Does nothing when the workflow type is NONE; otherwise fires a message pairing the
     * transition with the instance.
     */
    public void fireHumanTaskMessagePublishingEvent(HumanTaskTransition taskTransition, HumanTaskInstance humanTaskInstance)  {
        if (isHumanWorkflowEnabled()) {
            humanTaskEvent.fire(new HumanTaskMessage(taskTransition, humanTaskInstance));
        }
    }

    @Override
    public boolean isHumanWorkflowEnabled(){
        return getWorkflowType() != WorkflowType.NONE;
    }

    /**
     * Falls back to NONE when workflow_type is not set. A value that names no WorkflowType
     * constant makes valueOf throw IllegalArgumentException.
     */
    @Override
    public WorkflowType getWorkflowType(){
        return WorkflowType.valueOf(ApplicationProperties.getProperty("workflow_type", WorkflowType.NONE.name()));
    }

    /**
     * Decides only from the owner; any existing state value is ignored.
     */
    protected String getStartState(HumanTaskInstance humanTaskInstance) {
        return humanTaskInstance.getOwner() == null ?
            HumanTaskState.CREATED.name() :
            HumanTaskState.ASSIGNED.name();
    }


    /**
     * The transition id in the execution context must be the name of a HumanTaskTransition
     * constant. It is resolved before the state is touched, so an unknown id throws
     * IllegalArgumentException with nothing saved. The task then becomes DONE with the current
     * time as end date, and the message carries the resolved transition.
     */
    @Override
    public HumanTaskInstance finish(HumanTaskInstance humanTaskInstance, MethodExecutionContext mec) {
        Assert.notNull(humanTaskInstance, "HumanTaskInstance must be not null");
        Assert.notNull(mec, "MethodExecutionContext must be not null");
        Assert.notNull(mec.getTransitionExecutionContext(), "TransitionExecutionContext must be not null");
        Assert.notNull(mec.getTransitionExecutionContext().getTransitionId(), "Transition id must be not null");

        HumanTaskTransition humanTaskTransition = HumanTaskTransition.valueOf(mec.getTransitionExecutionContext().getTransitionId());

        humanTaskInstance.setState(HumanTaskState.DONE.name());
        humanTaskInstance.setEndDAte(new Date());
        HumanTaskInstance savedTask = save(humanTaskInstance, mec);
        fireHumanTaskMessagePublishingEvent(humanTaskTransition, savedTask);

        return savedTask;
    }

    /**
     * Follows the same steps as finish but sets CANCELLED, with the same rule on the transition id
     * and the same order.
     */
    @Override
    public HumanTaskInstance cancel(HumanTaskInstance humanTaskInstance, MethodExecutionContext mec) {
        Assert.notNull(humanTaskInstance, "HumanTaskInstance must be not null");
        Assert.notNull(mec, "MethodExecutionContext must be not null");
        Assert.notNull(mec.getTransitionExecutionContext(), "TransitionExecutionContext must be not null");
        Assert.notNull(mec.getTransitionExecutionContext().getTransitionId(), "Transition id must be not null");

        HumanTaskTransition humanTaskTransition = HumanTaskTransition.valueOf(mec.getTransitionExecutionContext().getTransitionId());

        humanTaskInstance.setState(HumanTaskState.CANCELLED.name());
        humanTaskInstance.setEndDAte(new Date());
        HumanTaskInstance savedTask = save(humanTaskInstance, mec);
        fireHumanTaskMessagePublishingEvent(humanTaskTransition, savedTask);

        return savedTask;
    }

    /**
     * Persists through crudManager directly and publishes a MODIFY message. Unlike start and
     * unassign, it fires no broadcast event.
     */
    @Override
    public HumanTaskInstance modify(HumanTaskInstance humanTaskInstance, MethodExecutionContext mec) {
        HumanTaskInstance savedTask = crudManager.save(humanTaskInstance, mec);
        fireHumanTaskMessagePublishingEvent(HumanTaskTransition.MODIFY, savedTask);

        return savedTask;
    }

    /**
     * Loads every instance with its owner. The task management list and
     * getHumanTaskInstancesByEntityId build on it.
     */
    public List<HumanTaskInstance> findAllHumanTaskInstances() {
        return crudManager.runJPQLQuery("select hti from HumanTaskInstance hti left join fetch hti.owner", HumanTaskInstance.class, new Object[] {});
    }

    @Override
    public List<HumanTaskInstance> findAllHumanTaskInstances(BusinessEntityHolder entity) {
        Assert.notNull(entity, "Entity must be not null");

        return crudManager.runJPQLQuery(SELECT_BY_ENTITY, HumanTaskInstance.class,
            new Object[]{entity.getId().toString(), entity.getBusinessEntityDescriptorId()});
    }

    public List<HumanTaskInstance> findAllAssignedHumanTaskInstances(BusinessEntityHolder entity) {
        Assert.notNull(entity, "Entity must be not null");

        return crudManager.runJPQLQuery(SELECT_ASSIGNED_BY_ENTITY, HumanTaskInstance.class,
            new Object[] {
                entity.getId().toString(),
                entity.getBusinessEntityDescriptorId(),
                HumanTaskState.ASSIGNED.name()
            });
    }

    /**
     * Returns an empty list, instead of querying, for a null entity or for one without an id such
     * as an entity not yet saved.
     */
    @Override
    public List<HumanTaskInstance> findAllFinishableHumanTaskInstances(BusinessEntityHolder<?> entity) {
        if (entity == null || entity.getId() == null) {
            return Lists.newArrayList();
        }

        return crudManager.runJPQLQuery(SELECT_FINISHABLE_BY_ENTITY, HumanTaskInstance.class,
            new Object[] {
                entity.getId().toString(),
                entity.getBusinessEntityDescriptorId()
            });
    }

    /**
     * Returns the entity's open tasks that the user has rights to, with the transition
     * precondition check included. The user must exist, because its language code is read.
     */
    public List<HumanTaskInstance> findAllFinishableHumanTaskInstancesWithRight(BusinessEntityHolder<?> entity, Long userId) {
        List<HumanTaskInstance> allFinishableHumanTaskInstances = findAllFinishableHumanTaskInstances(entity);
        User user = userManager.findUserById(userId);
        return filterHumanTasksByRight(allFinishableHumanTaskInstances, user, user.getLanguageCode(), true);
    }

    /**
     * Keeps the input order. Each state string must name a HumanTaskState constant, or valueOf
     * throws.
     */
    @Override
    public List<HumanTaskInstance> filterFinishableHumanTaskInstances(List<HumanTaskInstance> humanTaskInstances) {
        List<HumanTaskInstance> finishableHumanTaskInstances = Lists.newArrayList();
        EnumSet<HumanTaskState> finishableStates = EnumSet.of(HumanTaskState.CREATED, HumanTaskState.ASSIGNED);

        for (HumanTaskInstance humanTaskInstance : humanTaskInstances) {
            if (finishableStates.contains(HumanTaskState.valueOf(humanTaskInstance.getState()))) {
                finishableHumanTaskInstances.add(humanTaskInstance);
            }
        }
        return finishableHumanTaskInstances;
    }

    /**
     * Tasks in any state owned by the user, matched by the User entity found for the id.
     */
    public List<HumanTaskInstance> findAllHumanTaskInstancesByUser(Long userId) {
        Assert.notNull(userId, "User must be not null");
        User user = userManager.findUserById(userId);
        return crudManager.runJPQLQuery(SELECT_BY_OWNER, HumanTaskInstance.class,
            new Object[] {user});
    }

    /**
     * Persistence point used by the lifecycle methods other than modify; both arguments must be
     * non-null.
     */
    public HumanTaskInstance save(HumanTaskInstance humanTaskInstance, MethodExecutionContext mec) {
        Assert.notNull(humanTaskInstance, "HumanTaskInstance must be not null");
        Assert.notNull(mec, "MethodExecutionContext must be not null");

        return crudManager.save(humanTaskInstance, mec);
    }

    /**
     * A null assigned flag selects the full task list.
     */
    @Override
    public List<HumanTaskInstance> getHumanTasksForTaskList(Long userId, String languageCode) {
        return getHumanTasksForTaskList(userId, languageCode, null);
    }

    /**
     * Closed tasks (DONE or CANCELLED) that the user either owns or created, the creator being
     * matched by login name. No rights filtering is applied.
     */
    public List<HumanTaskInstance> getHumanTasksForClosedTaskList(Long userId, String languageCode) {
        String query = "select hti from HumanTaskInstance hti left join fetch hti.owner " +
            "WHERE (hti.state = '" + HumanTaskState.DONE +
            "' or hti.state = '" + HumanTaskState.CANCELLED + "') and " +
            "(hti.owner = ?1 or hti.createUser = ?2)";
        User user = userManager.findUserById(userId);
        return crudManager.runJPQLQuery(query, HumanTaskInstance.class, new Object[] {user, user.getLoginName()});
    }

    /**
     * The assigned flag selects the query: null gives the full task list, TRUE only tasks ASSIGNED
     * to the user, FALSE only unowned CREATED ones. All are ordered newest first and then filtered
     * by rights with precondition checks.
     */
    public List<HumanTaskInstance> getHumanTasksForTaskList(Long userId, String languageCode, Boolean assigned) {
        Assert.notNull(userId, "user must be not null!");
        User user = userManager.findUserById(userId);
        List<HumanTaskInstance> tasks = Lists.newArrayList();

        if (assigned == null) {
            tasks.addAll(crudManager
                .runJPQLQuery(
                    SELECT_FOR_TASKLIST + " order by hti.createTime desc",
                    HumanTaskInstance.class,
                    new Object[] {
                        user,
                        user,
                        user.getLoginName()
                    }));
        }else if (Boolean.TRUE.equals(assigned)) {
            tasks.addAll(crudManager.runJPQLQuery(
                "select hti from HumanTaskInstance hti left join fetch hti.owner " +
                    "where hti.owner = ?1 and hti.state = '" + HumanTaskState.ASSIGNED +
                    "' order by hti.createTime desc",
                HumanTaskInstance.class,
                new Object[] {user}));
        } else if (Boolean.FALSE.equals(assigned)) {
            tasks.addAll(crudManager
                .runJPQLQuery(
                    SELECT_FOR_UNASSIGNED_TASKLIST + " order by hti.createTime desc",
                    HumanTaskInstance.class,
                    new Object[] {user.getLoginName()}));
        }

        return filterHumanTasksByRight(tasks, user, languageCode, true);
    }

    /**
     * Reuses the task list query with an extra id condition, which joins the trailing AND group.
     * The task counts as listed only when exactly one row survives the rights and precondition
     * filter.
     */
    public boolean isHumanTaskInTaskList(Long humanTaskId, Long userId, String languageCode) {
        Assert.notNull(userId, "user must be not null!");
        User user = userManager.findUserById(userId);
        Assert.notNull(humanTaskId, "humanTaskId must be not null!");

        List<HumanTaskInstance> tasks = crudManager.runJPQLQuery(SELECT_FOR_TASKLIST + " and hti.id = ?4", HumanTaskInstance.class,
            new Object[] {
                user,
                user,
                user.getLoginName(),
                humanTaskId
            });
        tasks = filterHumanTasksByRight(tasks, user, languageCode, true);
        return tasks.size() == 1;
    }

    /**
     * Returns all instances filtered by rights without precondition checks; with authorization
     * disabled the full list comes back.
     */
    public List<HumanTaskInstance> getHumanTasksForTaskManagement(
        Long userId,
        String languageCode) {
        User user = userManager.findUserById(userId);
        return filterHumanTasksByRight(findAllHumanTaskInstances(), user, languageCode);
    }

    /**
     * A task is visible when the user can load its entity and holds a right to at least one
     * transition of the task. The maps are caches shared by every task in one filtering run.
     */
    protected boolean hasRightToTask(
        HumanTaskInstance task,
        Map<String, AuthorizationData> authorizedEntityDescriptors,
        Map<String, AuthorizationData> authorizedTransitions,
        User user, String languageCode,
        boolean withPreConditionCheck,
        Map<String, Boolean> preConditionRunResults) {
        BusinessEntityDescriptor entityDescriptor =
            businessEntityManager.getBusinessEntityById(task.getBusinessEntityDescriptorOfHTEntity());

        BusinessEntityHolder<?> entity = hasRightToEntity(task,
                                                          entityDescriptor,
                                                          authorizedEntityDescriptors,
                                                          user,
                                                          languageCode);
        if (entity == null) {
            return false;
        }
        return hasRightToTransitions(task, entity, entityDescriptor, authorizedTransitions, user, withPreConditionCheck, preConditionRunResults);
    }

    /**
     * Returns the entity when the user may access it, else null. Authorization is cached per
     * descriptor id in the map, null results included, since containsKey is what gets checked.
     */
    protected BusinessEntityHolder<?> hasRightToEntity(
        HumanTaskInstance task,
        BusinessEntityDescriptor entityDescriptor,
        Map<String, AuthorizationData> authorizedEntityDescriptors,
        User user,
        String languageCode) {
        AuthorizationData authData = null;
        if (authorizedEntityDescriptors.containsKey(task.getBusinessEntityDescriptorOfHTEntity())) {
            authData = authorizedEntityDescriptors.get(task.getBusinessEntityDescriptorOfHTEntity());
        } else {
            authData = userAuthorizationManager.authorize(user.getId(),
                new BusinessEntityAccessAuthorizable(task.getBusinessEntityDescriptorOfHTEntity()));
            authorizedEntityDescriptors.put(task.getBusinessEntityDescriptorOfHTEntity(), authData);
        }

        // Without authorization data or a right, the entity is not loaded at all and null is
        // returned.
        if (authData != null && authData.hasRight()) {
            Expression filter =
                new OperationExpression(
                    new FieldExpression("id"),
                    new ConstantExpression(task.getBusinessEntityId()),
                    Operator.EQUAL);

            // Loads the entity through an id equality filter under the user's authorization data,
            // so an entity hidden by row-level restrictions yields an empty list and thus null.
            List<BusinessEntityHolder<?>> entities =
                crudManager.findByExpression(entityDescriptor.getJavaClass(),
                    filter,
                    authData, null, null, null, languageCode, false);

            return entities != null && !entities.isEmpty() ? entities.get(0) : null;
        }

        return null;
    }

    /**
     * Finds the task's state by the entity state recorded when the task started, then walks the
     * state's transitions and its parent's, considering only those the task definition lists. A
     * missing state machine, state or definition is logged and denies access.
     */
    protected boolean hasRightToTransitions(
        HumanTaskInstance task,
        BusinessEntityHolder<?> entity,
        BusinessEntityDescriptor entityDescriptor,
        Map<String, AuthorizationData> authorizedTransitions,
        User user,
        boolean withPreConditionCheck,
        Map<String, Boolean> preConditionRunResults) {

        StateMachine stateMachine = stateMachineManager.getStateMachine(entityDescriptor, null);

        if (stateMachine == null) {
            logger.warn("Cannot find state machine for entity descriptor " + entityDescriptor.getId());
            return false;
        }

        StateMachineState state = stateMachine.getState(task.getEntityState());
        if (state == null) {
            logger.warn("Cannot find state '" + task.getEntityState() + "' in state machine for entity descriptor " + entityDescriptor.getId());
            return false;
        }

        HumanTask humanTaskDefinition = state.getHumanTask(task.getHumanTaskId());
        if (humanTaskDefinition == null) {
            logger.warn("Cannot find task definition '" + task.getHumanTaskId() +
                "' of state '" + task.getEntityState() + "' in state machine for entity descriptor " + entityDescriptor.getId());
            return false;
        }


        // Parent state transitions are appended, so a task can also be completed through
        // transitions of the enclosing state.
        List<StateMachineTransition> relevantTransitions = state.getTransitions();
        if (state.getParentState() != null) {
            for (StateMachineTransition transition: state.getParentState().getTransitions()) {
                relevantTransitions.add(transition);
            }
        }

        for (StateMachineTransition transition : relevantTransitions) {

            if (humanTaskDefinition.getTransitionIds().contains(transition.getId())) {
                // The cache key looks like "D/approve" for descriptor D and transition approve.
                // Main state machines authorize by this key; others authorize by state machine
                // entity id, descriptor and transition id.
                String transitionCacheId = task.getBusinessEntityDescriptorOfHTEntity() + "/" + transition.getId();
                AuthorizationData transAuthData;
                if (authorizedTransitions.containsKey(transitionCacheId)) {
                    transAuthData = authorizedTransitions.get(transitionCacheId);
                } else {
                    Authorizable authorizable = stateMachine.isMain() ?
                        new TransitionAccessAuthorizable(transitionCacheId)
                        :
                        new EventStateMachineTransitionAccessAuthorizable(stateMachine.getStatMachineEntityId(), task.getBusinessEntityDescriptorOfHTEntity(), transition.getId());
                    transAuthData = userAuthorizationManager.authorize(user.getId(), authorizable);
                    authorizedTransitions.put(transitionCacheId, transAuthData);
                }

                if (transAuthData != null && transAuthData.hasRight()) {

                    try {
                        // Throws UnauthorizedAccessException when the transition right does not
                        // cover this entity; the catch below then moves on to the next transition.
                        userAuthorizationManager.authorizeBusinessEntity(transAuthData, entity, null);

                        if (withPreConditionCheck && transition.getConfiguration() != null
                                                  && StringUtils.isNotEmpty(transition.getConfiguration().getPreConditionId())) {


                            String preConditionId = transition.getConfiguration().getPreConditionId();
                            // Precondition results are cached by descriptor, entity id and
                            // precondition id, for example "D/42/P". Several tasks of the same
                            // entity thereby reuse one evaluation within a run.
                            String key = getPreConditionMapKey(entityDescriptor.getId(), entity.getId(), preConditionId);

                            boolean preConditionResult;
                            if (preConditionRunResults.containsKey(key)){
                                preConditionResult = preConditionRunResults.get(key);
                            } else {
                                preConditionResult = stateMachineManager.firePreCondition(
                                    transition.getConfiguration().getPreConditionId(),
                                    entity,
                                    new RuleFiringContextImpl(user.getId()));
                                preConditionRunResults.put(key, preConditionResult);
                            }

                            // A failing precondition rules out only this transition; the loop
                            // continues with the remaining ones.
                            if (!preConditionResult) {
                                continue;
                            }
                        }

                        // The first authorized transition whose precondition passes, or that has
                        // none, grants access.
                        return true;

                    } catch (UnauthorizedAccessException ignore) {
                        // Go forward and check the other transitions
                    }
                }
            }
        }

        return false;
    }

    /**
     * Lets callers replace the injected CrudManager.
     */
    public void setCrudManager(CrudManager crudManager) {
        this.crudManager = crudManager;
    }

    /**
     * Lets callers replace the injected UserManager.
     */
    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    /**
     * Returns open tasks the user owns or that are unowned, excluding those the user created
     * unless finishableByCreator is set. The rights filter, without precondition checks, runs only
     * when authorization_enabled is true.
     */
    public List<HumanTaskInstance> getHumanTasksForTaskViewerComponent(Long userId, String languageCode) {
        Assert.notNull(userId, "user must be not null!");
        User user = userManager.findUserById(userId);

        // The parameters here are positional "?" without numbers, bound in order: the user, then
        // the login name.
        String query = "select hti from HumanTaskInstance hti where " +
            "((hti.state = '" + HumanTaskState.CREATED +
            "' or hti.state = '" + HumanTaskState.ASSIGNED +
            "') and (hti.owner = ? or hti.owner is null)) and " +
            "( hti.finishableByCreator = true or hti.createUser != ? )";
        List<HumanTaskInstance> tasks = crudManager.runJPQLQuery(query, HumanTaskInstance.class,
            new Object[] { user, user.getLoginName() });

        boolean authorizationEnabled =
            Boolean.parseBoolean(ApplicationProperties.getProperty("authorization_enabled", "false"));
        if (!authorizationEnabled) {
            return tasks;
        }

        return filterHumanTasksByRight(tasks, user, languageCode);
    }

    /**
     * Rights only, with no precondition checks.
     */
    protected List<HumanTaskInstance> filterHumanTasksByRight(List<HumanTaskInstance> tasks, User user, String languageCode) {
        return filterHumanTasksByRight(tasks, user, languageCode, false);
    }

    /**
     * Handles four cases. Authorization off and no precondition check returns the list as is.
     * Authorization off with the check delegates to filterHumanTasksByPreCondition. Authorization
     * on checks each task through hasRightToTask. A null or empty list is returned unchanged.
     */
    protected  List<HumanTaskInstance> filterHumanTasksByRight(List<HumanTaskInstance> tasks, User user, String languageCode,
                                                               boolean withPreConditionCheck) {
        boolean authorizationEnabled =
            Boolean.parseBoolean(ApplicationProperties.getProperty("authorization_enabled", "false"));

        if (!authorizationEnabled && !withPreConditionCheck) {

            return tasks;
        }

        if (!authorizationEnabled && withPreConditionCheck) {
            return filterHumanTasksByPreCondition(tasks, user);
        }

        if ( tasks != null && !tasks.isEmpty()) {
            // The caches live only for this call and are shared by all tasks in the loop below.
            Map<String,AuthorizationData> authorizedEntityDescriptors = new HashMap<>();
            Map<String,AuthorizationData> authorizedTransitions = new HashMap<>();
            Map<String, Boolean> preConditionRunResults = Maps.newHashMap();
            // if hasRightToTask is true, the task is valid in the result
            List<HumanTaskInstance> result = Lists.newArrayList();
            for (HumanTaskInstance task : tasks) {
                boolean hasRight = hasRightToTask(task,
                                                  authorizedEntityDescriptors,
                                                  authorizedTransitions,
                                                  user,
                                                  languageCode,
                                                  withPreConditionCheck,
                                                  preConditionRunResults);
                if (hasRight) {
                    result.add(task);
                }
            }
            return result;
        }

        return tasks;
    }

    /**
     * Authorization-free variant that keeps the tasks whose entity still loads and that pass
     * preConditionCheck. The result keeps input order, and null or empty input is returned as is.
     */
    protected List<HumanTaskInstance> filterHumanTasksByPreCondition(List<HumanTaskInstance> tasks, User user) {

        if (CollectionUtils.isNotEmpty(tasks)) {
            List<HumanTaskInstance> result = Lists.newArrayList();
            Map<String, Boolean> preConditionRunResults = Maps.newHashMap();

            for (HumanTaskInstance task : tasks) {

                BusinessEntityDescriptor businessEntityDescriptor =
                    businessEntityManager.getBusinessEntityById(task.getBusinessEntityDescriptorOfHTEntity());

                AuditedEntity entity =
                    businessEntityManager.getEntityByDescriptorAndId(
                        task.getBusinessEntityDescriptorOfHTEntity(),
                        task.getBusinessEntityId());

                // A task whose entity can no longer be loaded is dropped.
                if (entity != null &&
                    preConditionCheck(task, entity, businessEntityDescriptor, user, preConditionRunResults)) {
                    result.add(task);
                }
            }

            return result;
        }

        return tasks;
    }

    /**
     * Follows the same lookup chain as hasRightToTransitions but without rights checks. A listed
     * transition with no precondition passes at once, so a task fails only when every listed
     * transition has a failing precondition or none is listed.
     */
    protected boolean preConditionCheck(
            HumanTaskInstance task,
            BusinessEntityHolder<?> entity,
            BusinessEntityDescriptor entityDescriptor,
            User user,
            Map<String, Boolean> preConditionRunResults) {

        StateMachine stateMachine = stateMachineManager.getStateMachine(entityDescriptor, null);

        if (stateMachine == null) {
            logger.warn("Cannot find state machine for entity descriptor " + entityDescriptor.getId());
            return false;
        }

        StateMachineState state = stateMachine.getState(task.getEntityState());
        if (state == null) {
            logger.warn("Cannot find state '" + task.getEntityState() + "' in state machine for entity descriptor " + entityDescriptor.getId());
            return false;
        }

        HumanTask humanTaskDefinition = state.getHumanTask(task.getHumanTaskId());
        if (humanTaskDefinition == null) {
            logger.warn("Cannot find task definition '" + task.getHumanTaskId() +
                "' of state '" + task.getEntityState() + "' in state machine for entity descriptor " +
                entityDescriptor.getId());
            return false;
        }


        List<StateMachineTransition> relevantTransitions = state.getTransitions();
        if (state.getParentState() != null) {
            for (StateMachineTransition transition: state.getParentState().getTransitions()) {
                relevantTransitions.add(transition);
            }
        }

        for (StateMachineTransition transition : relevantTransitions) {

            if (humanTaskDefinition.getTransitionIds().contains(transition.getId())) {

                // Defaults to true so that transitions without a configured precondition count as
                // passing.
                boolean preConditionResult = true;
                if (transition.getConfiguration() != null
                        && StringUtils.isNotEmpty(transition.getConfiguration().getPreConditionId())) {

                    String preConditionId = transition.getConfiguration().getPreConditionId();
                    String key = getPreConditionMapKey(entityDescriptor.getId(), entity.getId(), preConditionId);
                    if (preConditionRunResults.containsKey(key)) {
                        preConditionResult = preConditionRunResults.get(key);
                    } else {
                        preConditionResult = stateMachineManager.firePreCondition(
                                transition.getConfiguration().getPreConditionId(),
                                entity,
                                new RuleFiringContextImpl(user.getId()));
                        preConditionRunResults.put(key, preConditionResult);
                    }
                }

                if (preConditionResult) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * All three parts must be present; the key joins them with "/".
     */
    protected String getPreConditionMapKey(String descriptorId, Object entityId, String preConditionId){
        Assert.notNull(entityId);
        Assert.hasText(descriptorId);
        Assert.hasText(preConditionId);
        return descriptorId + "/" + entityId + "/" + preConditionId;
    }

    /**
     * Linear search matching each definition's key to the instance's task id; returns null when
     * none matches.
     */
    @Override
    public HumanTask getHumanTaskDefinition(Set<HumanTask> humanTaskDefinitions, HumanTaskInstance humanTaskInstance) {
        for (HumanTask humanTaskDefinition : humanTaskDefinitions) {
            if (humanTaskDefinition.getKey().equals(humanTaskInstance.getHumanTaskId())) {
                return humanTaskDefinition;
            }
        }
        return null;
    }

    /**
     * Filters all instances in memory. Only the descriptor id is taken from entity, and entityId
     * is compared as a string with the stored business entity id.
     */
    public List<HumanTaskInstance> getHumanTaskInstancesByEntityId(final BusinessEntityHolder entity, final Object entityId) {
        return Lists.newArrayList(Iterables.filter(
                findAllHumanTaskInstances(),
                new Predicate<HumanTaskInstance>() {
                    @Override
                    public boolean apply(HumanTaskInstance input) {
                        return input.getBusinessEntityDescriptorOfHTEntity().equals(entity.getBusinessEntityDescriptorId()) && input.getBusinessEntityId().equals(entityId.toString());
                    }
                }));
    }

}
