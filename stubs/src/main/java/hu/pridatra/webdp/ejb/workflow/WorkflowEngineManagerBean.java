/*
 * Keeps processes, their variables and user tasks in static in-memory maps rather than running a
 * BPMN engine. startProcess creates a numbered instance with its own variable map. The variable
 * methods read and write that map and throw WorkflowProcessNotFoundException for an unknown
 * instance id. Task queries filter only the tasks that modifyTask, claimTaskByUsername or
 * rejectTask stored. Apart from startProcess, which stores it as systemId, the sourceSystemId
 * arguments are not used.
 */
package hu.pridatra.webdp.ejb.workflow;

import hu.pridatra.webdp.api.workflow.WorkflowEngineManager;
import hu.pridatra.webdp.api.workflow.WorkflowEngineManagerRemote;
import hu.pridatra.webdp.api.workflow.WorkflowProcessNotFoundException;
import hu.pridatra.webdp.api.workflow.WorkflowUtils;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.filter.Filters;
import hu.pridatra.webdp.model.workflow.ActivitiBPMProcessDefinition;
import hu.pridatra.webdp.model.workflow.BPMNProcessDefinition;
import hu.pridatra.webdp.model.workflow.BPMNProcessInstance;
import hu.pridatra.webdp.model.workflow.BPMNTaskDefinition;
import hu.pridatra.webdp.model.workflow.WebDPUserTask;
import hu.pridatra.webdp.model.workflow.WorkflowServerState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

/**
 * STAND-IN for the external BPMN workflow engine (module "workflow"), which is not part of this code
 * base. It runs no BPMN model: every process definition id counts as deployed, a started process is an
 * in-memory instance holding its variables (with entityType, entityId, entityDescription and systemId
 * set by the engine), and user tasks exist only as handed in through modifyTask or claimTaskByUsername.
 * State lives in static maps, so all pooled instances share it until the JVM stops.
 */
@Stateless
@Local(WorkflowEngineManager.class)
@Remote(WorkflowEngineManagerRemote.class)
public class WorkflowEngineManagerBean implements WorkflowEngineManager {

    private static final Map<String, BPMNProcessDefinition> DEFINITIONS = new ConcurrentHashMap<>();
    private static final Map<String, BPMNProcessInstance> INSTANCES = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Object>> VARIABLES = new ConcurrentHashMap<>();
    private static final Map<String, WebDPUserTask> TASKS = new ConcurrentHashMap<>();
    /**
     * Shared counter for instance ids, giving process-1, process-2 and so on in start order across
     * all bean instances.
     */
    private static final AtomicLong IDS = new AtomicLong();
    private static volatile WorkflowServerState serverState = WorkflowServerState.ONLINE;

    @Override
    public void loadCaches() {
        // nothing is loaded: definitions come into being on first use
    }

    @Override
    public List<BPMNProcessDefinition> getProcessDefinitionList() {
        return new ArrayList<>(DEFINITIONS.values());
    }

    @Override
    public BPMNProcessDefinition getProcessDefinitionById(String definitionId) {
        // Any id yields a definition. It is made on first request with the id as its key and
        // cached, so an unknown id never fails here.
        return DEFINITIONS.computeIfAbsent(definitionId, key -> {
            BPMNProcessDefinition definition = new ActivitiBPMProcessDefinition();
            definition.setKey(key);
            return definition;
        });
    }

    @Override
    public BPMNProcessDefinition getProcessDefinitionByName(String definitionKey) {
        return getProcessDefinitionById(definitionKey);
    }

    @Override
    public BPMNProcessInstance startProcess(BPMNProcessDefinition definition, String entityType, String entityId, String entityDescription,
                                            String sourceSystemId, Map<String, Object> variables) {
        BPMNProcessInstance instance = new BPMNProcessInstance("process-" + IDS.incrementAndGet(), definition);
        Map<String, Object> processVariables = new ConcurrentHashMap<>();
        if (variables != null) {
            variables.forEach((name, value) -> {
                // Null values and names listed in forbiddenProcessVariables are dropped. The four
                // engine variables are put in afterwards, so they override caller values of the
                // same name.
                if (value != null && !forbiddenProcessVariables.contains(name)) {
                    processVariables.put(name, value);
                }
            });
        }
        putIfNotNull(processVariables, "entityType", entityType);
        putIfNotNull(processVariables, "entityId", entityId);
        putIfNotNull(processVariables, "entityDescription", entityDescription);
        putIfNotNull(processVariables, "systemId", sourceSystemId);
        INSTANCES.put(instance.getInstanceId(), instance);
        VARIABLES.put(instance.getInstanceId(), processVariables);
        return instance;
    }

    private static void putIfNotNull(Map<String, Object> map, String name, Object value) {
        if (value != null) {
            map.put(name, value);
        }
    }

    private static Map<String, Object> variables(String processInstanceId) {
        Map<String, Object> variables = VARIABLES.get(processInstanceId);
        if (variables == null) {
            throw new WorkflowProcessNotFoundException("No process instance " + processInstanceId);
        }
        return variables;
    }

    @Override
    public Map<String, Object> getAllVariablesByProcessInstance(String processInstanceId, String sourceSystemId) {
        return new HashMap<>(variables(processInstanceId));
    }

    @Override
    public void setAllVariablesByProcessInstance(String processInstanceId, Map<String, Object> variables, String sourceSystemId) {
        variables.forEach((name, value) -> setVariable(processInstanceId, name, value, sourceSystemId));
    }

    @Override
    public Object getVariable(String processInstanceId, String variableName, String sourceSystemId) {
        return variables(processInstanceId).get(variableName);
    }

    @Override
    public void setVariable(String processInstanceId, String variableName, Object value, String sourceSystemId) {
        // A null value deletes the variable, since ConcurrentHashMap does not accept null values.
        if (value == null) {
            deleteVariable(processInstanceId, variableName, sourceSystemId);
        } else {
            variables(processInstanceId).put(variableName, value);
        }
    }

    @Override
    public void deleteVariable(String processInstanceId, String variableName, String sourceSystemId) {
        variables(processInstanceId).remove(variableName);
    }

    /** There is no BPMN model, so there is no diagram: null. */
    @Override
    public byte[] getDiagramForProcessDefinition(BPMNProcessDefinition definition, String sourceSystemId) {
        return null;
    }

    /** There is no BPMN model, so there is no diagram: null. */
    @Override
    public byte[] getDiagramByProcessInstance(String processInstanceId, String extensions, String sourceSystemId) {
        return null;
    }

    /** There is no BPMN model, so a definition declares no tasks. */
    @Override
    public List<BPMNTaskDefinition> getTaskDefinitionsForProcessDefinition(BPMNProcessDefinition definition, String sourceSystemId) {
        return Collections.emptyList();
    }

    private static List<WebDPUserTask> tasks(String entityType, String entityId, String userName) {
        List<WebDPUserTask> tasks = new ArrayList<>();
        for (WebDPUserTask task : TASKS.values()) {
            // A null argument skips its check, and a task with no assignee matches any user name.
            if ((entityType == null || entityType.equals(task.getBusinessEntityDescriptorOfUTEntity()))
                    && (entityId == null || entityId.equals(task.getBusinessEntityId()))
                    && (userName == null || task.getAssignee() == null || userName.equals(task.getAssignee()))) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    @Override
    public List<WebDPUserTask> getTaskListByEntityType(String entityType, String sourceSystemId) {
        return tasks(entityType, null, null);
    }

    @Override
    public List<WebDPUserTask> getTaskListByEntityInstance(String entityType, String entityId, String sourceSystemId) {
        return tasks(entityType, entityId, null);
    }

    /** Argument order as all callers use it. */
    @Override
    public WebDPUserTask getTaskForUserAndEntity(String entityType, String entityId, String userName, String taskDefinitionKey,
                                                 String processDefinitionId) {
        for (WebDPUserTask task : tasks(entityType, entityId, userName)) {
            if (Objects.equals(taskDefinitionKey, task.getTaskDefinitionKey())
                    && (processDefinitionId == null || processDefinitionId.equals(task.getProcessDefinitionId()))) {
                return task;
            }
        }
        return null;
    }

    @Override
    public List<WebDPUserTask> getTaskListByInvolvedUser(String userName) {
        return tasks(null, null, userName);
    }

    @Override
    public List<WebDPUserTask> getTaskListForUser(String userName, Filters filters) {
        List<WebDPUserTask> tasks = tasks(null, null, userName);
        if (filters != null && filters.getFilters() != null) {
            for (Filter filter : filters.getFilters()) {
                tasks.removeIf(task -> !filter.passesFilter(task));
            }
        }
        return tasks;
    }

    @Override
    public List<WebDPUserTask> getTaskListForUserByEntityInstance(String userName, String entityType, String entityId) {
        return tasks(entityType, entityId, userName);
    }

    @Override
    public List<WebDPUserTask> getTaskListForUser(String userName, WorkflowUtils.TaskAssignmentState taskAssignmentState, int limit) {
        List<WebDPUserTask> tasks = new ArrayList<>();
        for (WebDPUserTask task : tasks(null, null, userName)) {
            boolean assigned = task.getAssignee() != null;
            // RELATED_USER_OR_GROUP keeps every task, ASSIGNED_USER keeps only assigned ones, and
            // any other state keeps only unassigned ones.
            if (taskAssignmentState == WorkflowUtils.TaskAssignmentState.RELATED_USER_OR_GROUP
                    || assigned == (taskAssignmentState == WorkflowUtils.TaskAssignmentState.ASSIGNED_USER)) {
                tasks.add(task);
            }
        }
        // A limit of 0 or less means no limit; otherwise a view of the first limit tasks is
        // returned.
        return limit > 0 && tasks.size() > limit ? tasks.subList(0, limit) : tasks;
    }

    @Override
    public void addVariables(String taskId, Map<String, Object> variables, String sourceSystemId) {
        setAllVariablesByProcessInstance(TASKS.get(taskId).getProcessInstanceId(), variables, sourceSystemId);
    }

    @Override
    public List<WebDPUserTask> getTaskList(String sourceSystemId, boolean onlyCandidate) {
        return getTaskList(sourceSystemId, onlyCandidate, null);
    }

    @Override
    public List<WebDPUserTask> getTaskList(String sourceSystemId, boolean onlyCandidate, Filters filters) {
        // A null user name skips the user check, so every stored task is a candidate before the
        // filters run.
        List<WebDPUserTask> tasks = getTaskListForUser(null, filters);
        if (onlyCandidate) {
            tasks.removeIf(task -> task.getAssignee() != null);
        }
        return tasks;
    }

    @Override
    public List<BPMNProcessInstance> getProcessInstancesForEntity(String entityType, String entityId, String sourceSystemId) {
        List<BPMNProcessInstance> instances = new ArrayList<>();
        for (BPMNProcessInstance instance : INSTANCES.values()) {
            Map<String, Object> variables = VARIABLES.get(instance.getInstanceId());
            if (Objects.equals(entityType, variables.get("entityType")) && Objects.equals(entityId, variables.get("entityId"))) {
                instances.add(instance);
            }
        }
        return instances;
    }

    /** Completed tasks are not kept. */
    @Override
    public List<WebDPUserTask> getFinishedTasksForEntity(String entityType, String entityId, String sourceSystemId) {
        return Collections.emptyList();
    }

    @Override
    public void modifyTask(WebDPUserTask userTask, String sourceSystemId) {
        TASKS.put(userTask.getId(), userTask);
    }

    @Override
    public void claimTaskByUsername(WebDPUserTask userTask, String sourceSystemId) {
        TASKS.put(userTask.getId(), userTask);
    }

    @Override
    public void rejectTask(WebDPUserTask userTask, String sourceSystemId) {
        userTask.setAssignee(null);
        TASKS.put(userTask.getId(), userTask);
    }

    @Override
    public void completeTask(WebDPUserTask userTask, String sourceSystemId, Map<String, Object> variables) {
        TASKS.remove(userTask.getId());
        if (variables != null && userTask.getProcessInstanceId() != null) {
            setAllVariablesByProcessInstance(userTask.getProcessInstanceId(), variables, sourceSystemId);
        }
    }

    /** Argument order as all callers use it: the message reaches the execution (here: the process instance) with its variables. */
    @Override
    public void messageEvent(String executionId, String messageName, Map<String, Object> variables, String sourceSystemId) {
        if (variables != null) {
            setAllVariablesByProcessInstance(executionId, variables, sourceSystemId);
        }
    }

    @Override
    public String getProcessInstanceIdByProcessDefinitionAndEntity(String definitionKey, String entityType, String entityId, String sourceSystemId) {
        for (BPMNProcessInstance instance : getProcessInstancesForEntity(entityType, entityId, sourceSystemId)) {
            if (definitionKey.equals(instance.getProcessDefinition().getProcessDefId())) {
                return instance.getInstanceId();
            }
        }
        throw new WorkflowProcessNotFoundException("No process " + definitionKey + " for " + entityType + " " + entityId);
    }

    /** Instances have a single execution, so the node id does not narrow the search. */
    @Override
    public String getExecutionIdByProcessDefinitionAndNodeIdAndEntity(String definitionKey, String nodeId, String entityType, String entityId,
                                                                      String sourceSystemId) {
        return getProcessInstanceIdByProcessDefinitionAndEntity(definitionKey, entityType, entityId, sourceSystemId);
    }

    @Override
    public WorkflowServerState getWorkflowServerState() {
        return serverState;
    }

    @Override
    public void fireWorkflowServerStateChangeEvent(WorkflowServerState workflowServerState) {
        serverState = workflowServerState;
    }
}
