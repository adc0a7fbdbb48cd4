/*
 * Declares the human task service. Seven lifecycle operations (start, finish, cancel, save,
 * assign, unassign and modify) each take a MethodExecutionContext and return a HumanTaskInstance.
 * Queries list instances by entity holder, entity id, user or task list component, and two
 * Cacheable settings tell whether human workflow is enabled and which WorkflowType is used.
 */
package hu.pridatra.webdp.api.humantask;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.humantask.HumanTask;
import hu.pridatra.webdp.model.humantask.HumanTaskInstance;
import hu.pridatra.webdp.model.workflow.WorkflowType;
import hu.pridatra.webdp.util.ejb.Cacheable;

import java.util.List;
import java.util.Set;

public interface HumanTaskManagerRemote {

  HumanTaskInstance start(HumanTask def, BusinessEntityHolder bh, MethodExecutionContext context);

  String generateEntityDescription(BusinessEntityHolder bh, MethodExecutionContext context);

  @Cacheable
  boolean isHumanWorkflowEnabled();

  @Cacheable
  WorkflowType getWorkflowType();


  HumanTaskInstance finish(HumanTaskInstance humanTaskInstance, MethodExecutionContext context);

  HumanTaskInstance cancel(HumanTaskInstance humanTaskInstance, MethodExecutionContext context);

  List<HumanTaskInstance> findAllHumanTaskInstances();

  List<HumanTaskInstance> findAllHumanTaskInstances(BusinessEntityHolder de);

  List<HumanTaskInstance> getHumanTaskInstancesByEntityId(BusinessEntityHolder entity, Object entityId);

  /**
   * The parameter named entityId is a BusinessEntityHolder, not an id.
   */
  List<HumanTaskInstance> findAllAssignedHumanTaskInstances(BusinessEntityHolder entityId);

  List<HumanTaskInstance> filterFinishableHumanTaskInstances(List<HumanTaskInstance> humanTaskInstances);

  List<HumanTaskInstance> findAllHumanTaskInstancesByUser(Long userId);

  List<HumanTaskInstance> findAllFinishableHumanTaskInstances(BusinessEntityHolder<?> entityHolder);

  /**
   * Adds a Long argument, definedRightWithTaskFinishDefined, to the entity holder taken by
   * findAllFinishableHumanTaskInstances.
   */
  List<HumanTaskInstance> findAllFinishableHumanTaskInstancesWithRight(BusinessEntityHolder<?> entityHolder, Long definedRightWithTaskFinishDefined);

  HumanTaskInstance save(HumanTaskInstance humanTaskInstance, MethodExecutionContext context);

	HumanTaskInstance assign(HumanTaskInstance humanTaskInstance, Long userId, MethodExecutionContext context);

	HumanTaskInstance unassign(HumanTaskInstance humanTaskInstance, MethodExecutionContext context);

	HumanTaskInstance modify(HumanTaskInstance humanTaskInstance, MethodExecutionContext context);

	boolean exists(BusinessEntityHolder entityHolder, HumanTask humanTask);

	List<HumanTaskInstance> getHumanTasksForTaskList(Long userId, String taskListComponentId);

	List<HumanTaskInstance> getHumanTasksForClosedTaskList(Long userId, String taskListComponentId);

	/**
	 * This overload adds a Boolean onlyClosedTasks flag to the user id and task list component id
	 * taken by the two methods above.
	 */
	List<HumanTaskInstance> getHumanTasksForTaskList(Long userId, String taskListComponentId, Boolean onlyClosedTasks);

	boolean isHumanTaskInTaskList(Long htId, Long userId, String taskListComponentId);

	List<HumanTaskInstance> getHumanTasksForTaskManagement(Long userId, String taskListComponentId);

	List<HumanTaskInstance> getHumanTasksForTaskViewerComponent(Long userId, String taskListComponentId);

	/**
	 * Takes the candidate definitions as a Set alongside the instance and returns a single
	 * HumanTask.
	 */
	HumanTask getHumanTaskDefinition(Set<HumanTask> humanTasks, HumanTaskInstance hti);


}
