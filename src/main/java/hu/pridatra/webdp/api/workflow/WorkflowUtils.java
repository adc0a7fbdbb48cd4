/*
 * Static helpers for workflow handling, driven by the engine type and enabled flag. Both are
 * loaded once in the static initializer from the HumanTaskManager EJB. The auto-claim checks
 * combine the engine type, a configuration option and a task's assignee and definition key to
 * decide whether a transition is offered. The process variable builders turn a transition's custom
 * workflow parameters into name-value maps, converting text to typed values or reading entity
 * fields. A dummy descriptor with a fixed id marks dialogs that start a process;
 * isDummyProcessDescriptor recognizes it by that id.
 */
package hu.pridatra.webdp.api.workflow;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.humantask.HumanTaskManager;
import hu.pridatra.webdp.api.systemproperty.DateResolutionUtil;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManager;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyNotFoundException;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.filter.FilterUtil;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.workflow.WebDPUserTask;
import hu.pridatra.webdp.model.workflow.WorkflowType;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WorkflowUtils {

    /**
     * Assigned by the static initializer and read by isExternalWorkflow, isPridatraWorkflow and
     * getWorkflowType.
     */
    public static WorkflowType workflowType;
    public static boolean isWorkflowEnabled;

    public static final String SERVER_STATE_CHANGE_EVENT_TYPE = "serverStateChange";

    /** Konfigurációs opció neve, amely engedélyezi / tiltja az automatikus taskkezelést. */
    public static final String WF_TASK_AUTO_CLAIM_ENABLED = "workflow_task_autoclaim_enabled";

    /** Engedélyezett-e a workflow entitás transitionök feladatlistán történõ megjelenítése. */
    public static final boolean WF_ENTITY_TRANSITIONS_ENABLED =
            Boolean.valueOf(ApplicationProperties.getProperty("workflow_entity_transitions_in_tasklist_enabled", "true"));

    /** Engedélyezett-e a felhasználóhoz köthető feladatok szûrt lekérdezése. */
    public static final boolean USE_FILTERED_QUERIES =
            Boolean.valueOf(ApplicationProperties.getProperty("user_task_list_use_filtered_queries", "true"));

    /**
     * Each constant carries the property string returned by getProperty; it is passed to
     * WorkflowEngineManagerRemote.getTaskListForUser to choose which task relation to query.
     */
    public static enum TaskAssignmentState {

        RELATED_USER_OR_GROUP("candidateOrAssigned"),
        ASSIGNED_USER("assignee"),
        CANDIDATE_USER("candidateUser");

        private String property;

        private TaskAssignmentState(String property) {
            this.property = property;
        }

        public String getProperty() {
            return property;
        }
    }

    /**
     * A feladatlista lekérdezési paraméterei.
     */
    public static final int QUERY_SIZE = 500;

    static {
        //workflow engine típusa
        HumanTaskManager humanTaskManager = EJBHelper.getInstance().getEjb(HumanTaskManager.class);
        // Runs once at class initialization; if the lookup or these calls throw, the class fails
        // to initialize and every later use of WorkflowUtils fails too.
        workflowType = humanTaskManager.getWorkflowType();
        isWorkflowEnabled = humanTaskManager.isHumanWorkflowEnabled();
    }

    /**
     * Only static members, so no instances are needed.
     */
    private WorkflowUtils() {
    }

    /**
     * The property is re-read on every call, not cached. Boolean.valueOf yields true only for
     * "true" in any case, so a missing or other value gives false; any engine type other than
     * EXTERNAL gives false.
     */
    public static boolean isWorkflowTaskAutoClaimEnabled() {
        if (isExternalWorkflow()) {
            String enabled = hu.pridatra.webdp.util.ApplicationProperties.getProperty(WF_TASK_AUTO_CLAIM_ENABLED);
            return Boolean.valueOf(enabled);
        } else {
            //nem külső workflow esetén nincs automatikus feladatfelvétel
            return false;
        }
    }

    /**
     * Trace with auto-claim on. A self transition with no task is hidden. A self transition whose
     * task id is null is shown for any task. A self transition with task id "approve" is shown
     * only when the task's definition key is "approve" and it has no assignee. A non-self
     * transition follows the same claimer check, which is false for a null task.
     */
    public static boolean isVisibleTransitionByAutoClaim(StateMachineTransition transition, WebDPUserTask taskToClaim, String userName) {
        if (isWorkflowTaskAutoClaimEnabled()) {
            if (transition.isSelfTransition()) {
                if (taskToClaim == null) {
                    //saját transition feladatként
                    return false;
                } else {
                    //A) Nincs feladat-tevékenység definíció összerendelve
                    //B ) Van feladat-tevékenység definíció és benne további taskokra válaszolás
                    return transition.getTaskId() == null || isTaskClaimerTransition(transition, taskToClaim, userName);
                }
            } else {
                //nem saját transition feladatként
                return isTaskClaimerTransition(transition, taskToClaim, userName);
            }
        }

        return false;
    }

    /**
     * Igaz, ha a feladat még nincs kiosztva (assignee == null), és a feladatdefiníció kulcsa
     * megegyezik a transitionhöz rendelt task azonosítójával.
     */
    public static boolean isTaskClaimerTransition(StateMachineTransition transition, WebDPUserTask taskToClaim, String userName) {
        // Short-circuiting returns false for a null task before any getter runs. It compares the
        // task definition key, not the task instance id, with the transition's task id.
        return (
                (taskToClaim != null) &&
                        (taskToClaim.getAssignee() == null) &&
                        (taskToClaim.getTaskDefinitionKey().equals(transition.getTaskId()))
        );
    }

    /**
     * Matches on the task instance id, unlike isTaskClaimerTransition. It returns the first
     * unassigned match, or null when none matches or the list is empty.
     */
    public static WebDPUserTask getClaimableTaskForUser(List<WebDPUserTask> userTasksForUser, String taskId) {
        for (WebDPUserTask currentTask : userTasksForUser) {
            if (currentTask.getId().equals(taskId) && currentTask.getAssignee() == null) {
                return currentTask;
            }
        }
        return null;
    }


    /**
     * Builds the SET run-type parameters grouped by process id, using the passed entity as is. For
     * example, parameters (p1, a), (p1, b), (p2, a) give {p1: {a, b}, p2: {a}}. A repeated name
     * within one process overwrites the earlier value. Missing parameters give an empty map.
     */
    public static Map<String, Map<String, Object>> getTransitionSetTypeProcessVariables(StateMachineTransition transition
            , BusinessEntityHolder<?> businessEntity, String username) {
        Assert.notNull(transition, "transition must be not null!");
        Assert.notNull(businessEntity, "businessEntity must be not null!");
        final Map<String, Map<String, Object>> result = new HashMap<String, Map<String, Object>>();
        final Map<StateMachineTransition.CustomWorkflowParameter.RunType, Set<StateMachineTransition.CustomWorkflowParameter>> customWorkflowParameterMap = transition.getCustomWorkflowParameters();
        if (customWorkflowParameterMap != null) {
            final Collection<StateMachineTransition.CustomWorkflowParameter> customWorkflowParameters = customWorkflowParameterMap.get(StateMachineTransition.CustomWorkflowParameter.RunType.SET);
            if (customWorkflowParameters != null) {
                for (StateMachineTransition.CustomWorkflowParameter parameter : customWorkflowParameters) {
                    Map<String, Object> parametersByProcessId = result.get(parameter.getProcessId());
                    if (parametersByProcessId == null) {
                        parametersByProcessId = new HashMap<String, Object>();
                        result.put(parameter.getProcessId(), parametersByProcessId);
                    }
                    final String key = parameter.getName();
                    parametersByProcessId.put(key, getCustomWorkflowParameterValue(parameter, businessEntity, username));
                }
            }
        }
        return result;
    }

    /**
     * Returns a flat name-value map for one run type. FIELD values are read from the instance that
     * BusinessEntityManager.getEntityByClassAndId returns for the entity's runtime class and id,
     * not from the passed instance. That lookup only happens when the run type has parameters;
     * otherwise the map is empty.
     */
    public static Map<String, Object> getTransitionProcessVariables(StateMachineTransition.CustomWorkflowParameter.RunType runType
            , StateMachineTransition transition, BusinessEntityHolder<?> businessEntity, String username) {
        Assert.notNull(runType, "runType must be not null!");
        Assert.notNull(transition, "transition must be not null!");
        Assert.notNull(businessEntity, "businessEntity must be not null!");

        Map<String, Object> result = new HashMap<String, Object>();
        Map<StateMachineTransition.CustomWorkflowParameter.RunType, Set<StateMachineTransition.CustomWorkflowParameter>> customWorkflowParameterMap =
                transition.getCustomWorkflowParameters();
        if (customWorkflowParameterMap != null) {
            Collection<StateMachineTransition.CustomWorkflowParameter> customWorkflowParameters = customWorkflowParameterMap.get(runType);
            if (customWorkflowParameters != null) {
                final Serializable entityId = businessEntity.getId();

                // Casting through Object lets the holder's runtime class be treated as an
                // AuditedEntity class; the cast is unchecked, so it cannot fail here.
                @SuppressWarnings("unchecked")
                final Class<? extends AuditedEntity> entityClass = (Class<? extends AuditedEntity>) ((Object) businessEntity).getClass();
                final AuditedEntity entityByClassAndId = ((BusinessEntityManager) EJBHelper.getInstance()
                        .getEjb(BusinessEntityManager.class)).getEntityByClassAndId(entityClass, entityId);
                for (StateMachineTransition.CustomWorkflowParameter parameter : customWorkflowParameters) {
                    String key = parameter.getName();
                    result.put(key, getCustomWorkflowParameterValue(parameter, (BusinessEntityHolder<?>) entityByClassAndId, username));
                }
            }
        }
        return result;
    }

    /**
     * A null parameter value gives null. In TEXT mode, "wdpUsername" in any case returns the
     * caller's username; otherwise the string is converted by value type. LONG "42" becomes 42L,
     * and BOOLEAN "yes" becomes false because Boolean.valueOf does not throw. DATE goes through
     * DateResolutionUtil. In FIELD mode the string is a field path read from the entity. Any other
     * assignment type keeps the string.
     */
    private static Object getCustomWorkflowParameterValue(StateMachineTransition.CustomWorkflowParameter parameter
            , BusinessEntityHolder<?> businessEntity, String username) {
        Assert.notNull(parameter, "parameter must be not null!");
        if (parameter.getValue() == null) {
            return null;
        }
        String value = parameter.getValue().toString();
        Object resultValue = value;
        if (StateMachineTransition.CustomWorkflowParameter.ValueAssignmentType.TEXT == parameter.getValueAssignmentType()) {
            if (value.toLowerCase().equals("wdpUsername".toLowerCase())) {
                resultValue = username;
            } else {
                // A failed conversion, such as LONG "abc", or a null value type that makes the
                // switch throw, is caught and leaves the original string as the result.
                try {
                    switch (parameter.getValueType()) {
                        case LONG:
                            resultValue = Long.valueOf(value);
                            break;
                        case BOOLEAN:
                            resultValue = Boolean.valueOf(value);
                            break;
                        case DATE:
                            resultValue = DateResolutionUtil.toDate(value);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // ha nem castolja át, akkor sztring lesz, vagyis visszatér a value.
                }
            }
        } else if (StateMachineTransition.CustomWorkflowParameter.ValueAssignmentType.FIELD == parameter.getValueAssignmentType()) {
            resultValue = FilterUtil.getValue(businessEntity, value.toString(), true);
        }
        return resultValue;
    }


    /**
     * @return dummy process-descriptor
     * @see #isDummyProcessDescriptor(Object)
     */
    public static BusinessEntityDescriptor getDummyProcessDescriptor() {
        // Returns a new descriptor on each call. Its id must stay "wdp/BPMNProcess", because
        // isDummyProcessDescriptor recognizes it only by that id.
        BusinessEntityDescriptor desc = new BusinessEntityDescriptor();
        desc.setId("wdp/BPMNProcess");
        desc.setReferenceName("BPMNProcess");
        desc.setState(DefaultStateMachine.Status.CREATED.name());
        desc.setDisplayNameUniv("wdp/CustomWorkflowParameter/processId");
        return desc;
    }

    /**
     * Igaz, ha a workflow gombokat meg kell jeleníteni; ha a rendszerparaméter nincs megadva, alapértelmezetten igaz.
     **/
    public static boolean showWorkflowButtons() {
        // A missing property means true. If the manager returns null, Boolean.TRUE.equals gives
        // false.
        Boolean result = null;
        try {
            result = EJBHelper.getInstance().getEjb(SystemPropertyManager.class).getPropertyValueAsBoolean("wdp",
                    "workflow", "showWorkflowButtons");
        } catch (SystemPropertyNotFoundException e) {
            result = true;
        }

        return Boolean.TRUE.equals(result);
    }

    /**
     * Megkülönbözteti az igazi BusinessEntityDescriptor példányoktól azt, amelyikkel az eljárásokat elindító dialógusokat
     * készítettük el: ilyenkor nem féldány, hanem folyamat indítás a cél, tehát a dialógus lefutása után neki kell meghívni
     * a folyamat indító metódust.
     *
     * @param obj bármi lehet: ha BusinessEntityDescriptor, ah nem féldány
     * @return igaz, ha a paraméter olyan BusinessEntityDescriptor, amivel folyamat indítás zajlik
     */
    public static boolean isDummyProcessDescriptor(Object obj) {
        // instanceof is false for null, so null gives false. Only the id is compared, so any
        // descriptor with this id counts as the dummy.
        return obj instanceof BusinessEntityDescriptor && "wdp/BPMNProcess".equals(((BusinessEntityDescriptor) obj).getId());
    }

    /**
     * Megkülönbözteti az igazi BusinessEntityDescriptor példányoktól azt, amelyikkel a task-ok módosítását elindító dialógusokat
     * készítettük el.
     *
     * @param obj bármi lehet: ha BusinessEntityDescriptor, ah nem féldány
     * @return igaz, ha a paraméter olyan BusinessEntityDescriptor, amivel task modosítás zajlik
     */
    public static boolean isUserTaskDescriptor(Object obj) {
        // Same id-only check as above, for the user task modification dialogs.
        return obj instanceof BusinessEntityDescriptor && "wdp/WebDPUserTask".equals(((BusinessEntityDescriptor) obj).getId());
    }


    /**
     * Igazat ad vissza, ha a Workflow engine típusa external, tehát WebDP-n kívülről bindolt.
     *
     * @return workflow engine típusa igaz/hamis értékül.
     */
    public static boolean isExternalWorkflow() {
        // workflowType is null if the initializer stored null, and then this check and
        // isPridatraWorkflow both return false.
        return workflowType == WorkflowType.EXTERNAL;
    }

    /**
     * Igazat ad vissza, ha a Workflow engine típusa Pridatra, tehát belső.
     *
     * @return workflow engine típusa igaz/hamis értékül.
     */
    public static boolean isPridatraWorkflow() {
        return workflowType == WorkflowType.PRIDATRA;
    }

    /**
     * Returns the value cached at class initialization; it does not query HumanTaskManager again.
     */
    public static WorkflowType getWorkflowType() {
        return workflowType;
    }

}
