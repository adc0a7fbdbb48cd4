/*
 * Declares the workflow engine contract. It covers reading process definitions and diagrams,
 * starting processes tied to an entity, and reading and writing process instance variables. It
 * also covers querying, claiming, rejecting, completing and modifying user tasks. Most operations
 * also take a source system id. Shared constants give the process definition cache name, this
 * system's id and the reserved process variable names.
 */
package hu.pridatra.webdp.api.workflow;

import com.google.common.collect.ImmutableSet;

import hu.pridatra.webdp.cache.CachingManager;
import hu.pridatra.webdp.model.filter.Filters;
import hu.pridatra.webdp.model.workflow.BPMNProcessDefinition;
import hu.pridatra.webdp.model.workflow.BPMNProcessInstance;
import hu.pridatra.webdp.model.workflow.BPMNTaskDefinition;
import hu.pridatra.webdp.model.workflow.WebDPUserTask;
import hu.pridatra.webdp.model.workflow.WorkflowServerState;
import hu.pridatra.webdp.util.ApplicationProperties;

import java.util.List;
import java.util.Map;

/**
 * Interface fields are implicitly static and final, so SYSTEM_ID is read once when the interface
 * initializes and stays null if system_id is not configured. The reserved names repeat
 * startProcess's entity arguments plus systemId and taskCloserTransition.
 */
public interface WorkflowEngineManagerRemote extends CachingManager {

	/**
	 * A cache neve, amelyben a folyamat-definíciókat cache-eljük.
	 */
	String PROCESS_DEFINITON_CACHE_NAME = "Workflow process definitions";

	/**
	 * A rendszer azonosítója.
	 */
	String SYSTEM_ID = ApplicationProperties.getProperty("system_id", null);

	/** Tiltott folyamatpéldány-változók listája. */
	ImmutableSet<String> forbiddenProcessVariables =
			ImmutableSet.of("entityType", "entityId", "entityDescription", "systemId", "taskCloserTransition");

	/**
	 * Definitions can be listed, or fetched by id or by definitionKey; none of these three takes a
	 * source system id.
	 */
	List<BPMNProcessDefinition> getProcessDefinitionList();

	BPMNProcessDefinition getProcessDefinitionById(String definitionId);

	BPMNProcessDefinition getProcessDefinitionByName(String definitionKey);

	/**
	 * Binds the started process to an entity by type, id and description, with extra variables in
	 * the map; failures surface as the checked WebDPWorkflowException.
	 */
	BPMNProcessInstance startProcess(BPMNProcessDefinition definition, String entityType, String entityId, String entityDescription,
	                                 String sourceSystemId, Map<String, Object> variables)
			throws WebDPWorkflowException;

	/**
	 * Variables of a process instance can be read and written as a whole map, or one by one by
	 * name below.
	 */
	Map<String, Object> getAllVariablesByProcessInstance(String processInstanceId, String sourceSystemId);

	void setAllVariablesByProcessInstance(String processInstanceId, Map<String, Object> variables, String sourceSystemId);

	Object getVariable(String processInstanceId, String variableName, String sourceSystemId);
	
	void setVariable(String processInstanceId, String variableName, Object value, String sourceSystemId);

	void deleteVariable(String processInstanceId, String variableName, String sourceSystemId);

	/**
	 * Diagrams come back as raw bytes; the instance variant also takes an extensions string.
	 */
	byte[] getDiagramForProcessDefinition(BPMNProcessDefinition definition, String sourceSystemId);

	byte[] getDiagramByProcessInstance(String processInstanceId, String extensions, String sourceSystemId);

	List<BPMNTaskDefinition> getTaskDefinitionsForProcessDefinition(BPMNProcessDefinition definition, String sourceSystemId);

	List<WebDPUserTask> getTaskListByEntityType(String entityType, String sourceSystemId);

	List<WebDPUserTask> getTaskListByEntityInstance(String entityType, String entityId, String sourceSystemId);

	/**
	 * Unlike the neighbouring task queries it takes no source system id, but narrows by task
	 * definition key and process instance id.
	 */
	WebDPUserTask getTaskForUserAndEntity(String userName, String entityType, String entityId, String taskDefinitionKey, String processInstanceId);

	List<WebDPUserTask> getTaskListByInvolvedUser(String userName);

	/**
	 * Visszaadja a felhasználó feladatait. 
	 * @param userName
	 * @param filters
	 * @return
	 */
	List<WebDPUserTask> getTaskListForUser(String userName, Filters filters);

	List<WebDPUserTask> getTaskListForUserByEntityInstance(String userName, String entityType, String entityId);

	/**
	 * TaskAssignmentState picks assigned, candidate, or either relation to the user.
	 */
	List<WebDPUserTask> getTaskListForUser(String userName, WorkflowUtils.TaskAssignmentState taskAssignmentState, int limit);

	void addVariables(String taskId, Map<String, Object> variables, String sourceSystemId);

	/**
	 * The overload below takes the same arguments plus Filters.
	 */
	List<WebDPUserTask> getTaskList(String sourceSystemId, boolean onlyCandidate);

	/**
	 * Visszaadja a felhasználóhoz köthető associátor feladatokat/candidate task-okat szűrve. 
	 * @param sourceSystemId
	 * @param onlyCandidate
	 * @param filters
	 * @return
	 */
	List<WebDPUserTask> getTaskList(String sourceSystemId, boolean onlyCandidate, Filters filters);

	List<BPMNProcessInstance> getProcessInstancesForEntity(String entityType, String entityId, String sourceSystemId);

	List<WebDPUserTask> getFinishedTasksForEntity(String entityType, String entityId, String sourceSystemId);

	/**
	 * Task state changes take the WebDPUserTask itself; only completeTask carries variables,
	 * matching the WorkflowListener callbacks.
	 */
	void modifyTask(WebDPUserTask userTask, String sourceSystemId);

	void claimTaskByUsername(WebDPUserTask userTask, String sourceSystemId);

	void rejectTask(WebDPUserTask userTask, String sourceSystemId);

	void completeTask(WebDPUserTask userTask, String sourceSystemId, Map<String, Object> variables);

	void messageEvent(String messageName, String id, Map<String, Object> variables, String sourceSystemId);

	/**
	 * Ids are resolved from a definition key and an entity type and id; the execution variant also
	 * needs a node id.
	 */
	String getProcessInstanceIdByProcessDefinitionAndEntity(String definitionKey, String entityType, String entityId, String sourceSystemId);

	String getExecutionIdByProcessDefinitionAndNodeIdAndEntity(String definitionKey, String nodeId, String entityType, String entityId, String sourceSystemId);

	/**
	 * Server state can be read, or a change event fired carrying a new state.
	 */
	WorkflowServerState getWorkflowServerState();

	void fireWorkflowServerStateChangeEvent(WorkflowServerState workflowServerState);

}
