package hu.pridatra.webdp.ejb.mobile;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.authorization.filter.expression.ExpressionUtils;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.entityFilter.EntityFilterDataManager;
import hu.pridatra.webdp.api.humantask.HumanTaskManager;
import hu.pridatra.webdp.api.mobile.MobileApiManager;
import hu.pridatra.webdp.api.screencomponentmanagement.ScreenComponentManager;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.api.workflow.WorkflowEngineManager;
import hu.pridatra.webdp.api.workflow.WorkflowUtils;
import hu.pridatra.webdp.ejb.mobile.sorter.ListUnicodeItemSorter;
import hu.pridatra.webdp.ejb.mobile.sorter.WebdpUnivUnicodeItemSort;
import hu.pridatra.webdp.mobile.api.model.ListPageDataDTO;
import hu.pridatra.webdp.mobile.api.model.PagedResultDTO;
import hu.pridatra.webdp.mobile.api.model.ResultScope;
import hu.pridatra.webdp.mobile.api.model.page.ButtonDTO;
import hu.pridatra.webdp.mobile.api.model.page.FieldDTO;
import hu.pridatra.webdp.mobile.api.model.page.ListComponentDTO;
import hu.pridatra.webdp.mobile.api.model.page.TransitionButtonDTO;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.component.ScreenComponentEntity;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.filter.FilterUtil;
import hu.pridatra.webdp.model.filter.OrderBy;
import hu.pridatra.webdp.model.humantask.HumanTaskInstance;
import hu.pridatra.webdp.model.humantask.HumanTaskTransition;
import hu.pridatra.webdp.model.page.DeviceType;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.workflow.WebDPUserTask;
import hu.pridatra.webdp.model.workflow.WorkflowType;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Utility class for task related operations (e.g. creating list component).
 */
public final class TaskUtils {

	/**
	 * The default column order for user task lists. Its "id" entry enables the default id
	 * descending sort.
	 */
	public static final String[] USER_TASK_LIST_COMPONENT_COLUMNS = new String[] { "id", "name", "assignee",
			"businessEntityId", "eventId", "description", "priority", "dueDate", "createDate", "processDefinitionId",
			"taskDefinitionKey" };

    /**
     * The default column order for human task lists. Its "id" entry enables the default id
     * descending sort.
     */
    public static final String[] HUMAN_TASK_LIST_COMPONENT_COLUMNS = new String[] { "humanTaskId", "entityData", "state",
            "startDate", "deadLine", "priority", "id", "businessEntityId", "businessEntityDescriptorId",
            "businessEntityDescriptorOfHTEntity" };

    /**
     * Only these columns are marked filterable when default fields are built.
     */
    public static final List<String> FILTERABLE_TASK_LIST_COMPONENT_COLUMNS = Lists
			.newArrayList("businessEntityDescriptorOfHTEntity", "entityData", "priority");

	public static final String HUMAN_TASK_BUSINESS_ENTITY_DESCRIPTOR_ID = "wdp/HumanTaskInstance";

	public static final String USER_TASK_BUSINESS_ENTITY_DESCRIPTOR_ID = "wdp/WebDPUserTask";

	public static final String TASK_LIST_COMPONENT_UNIV = "wdp/workbasket";

	public static final String TASK_LIST_COMPONENT_REFERENCE_NAME = "taskList";

	public static final String TASK_LIST_PAGE_ID = "wdp/Task/taskList";

	public static final String USER_TASK_CLAIM_TRANSITION_ID = "claim";

	public static final String USER_TASK_CLAIM_TRANSITION_UNIV = "wdp/claim";

	public static final String USER_TASK_UNCLAIM_TRANSITION_ID = "unclaim";

	public static final String USER_TASK_UNCLAIM_TRANSITION_UNIV = "wdp/unclaim";

	public static final String CUSTOM_TASK_COMPONENT_NAME = "myMobileTaskListComponentName";
	
	/**
	 * This is not an entity property. Its value is computed per row from processDefinitionId and
	 * taskDefinitionKey.
	 */
	public static final String TASK_NAME_UNIV_PROPERTY = "taskNameUniv";

	private TaskUtils() {
		// Can not be instantiated.
	}

	/**
	 * Get the translated transitions for the selected user task.
	 *
	 * @param taskId
	 *            The id of the user task.
	 * @param user
	 *            The logged in user.
	 * @param defaultIconKey
	 *            Default icon key if the transition doesn't have its own icon.
	 * @param businessEntityManager
	 *            Business entity manager.
	 * @param workflowEngineManager
	 *            The workflow engine manager.
	 * @param stateMachineManager
	 *            The state machine manager.
	 * @return The paged translated transitions for the selected user task.
	 */
	public static PagedResultDTO<TransitionButtonDTO> getUserTaskTransitions(String taskId, final User user,
			final String defaultIconKey, final BusinessEntityManager businessEntityManager,
			final WorkflowEngineManager workflowEngineManager, final StateMachineManager stateMachineManager) {

		// validate arguments
		Assert.hasText(taskId);
		Assert.notNull(user);
		Assert.notNull(businessEntityManager);
		Assert.notNull(workflowEngineManager);
		Assert.notNull(stateMachineManager);

		List<WebDPUserTask> userTasks = workflowEngineManager.getTaskListForUser(user.getLoginName(), null);

		// A task that is not in the user's own task list is not found. It yields an empty result
		// instead of an exception.
		WebDPUserTask userTask = Iterables.find(userTasks, new Predicate<WebDPUserTask>() {
			@Override
			public boolean apply(final WebDPUserTask input) {
				return input.getId().equals(taskId);
			}
		}, null);

		if (userTask == null) {
			return new PagedResultDTO<TransitionButtonDTO>(new ArrayList<TransitionButtonDTO>(), null, null, 0, 0);
		}
		
		List<TransitionButtonDTO> buttons = new ArrayList<TransitionButtonDTO>();

		// Entity state machine buttons come first and task buttons follow, which fixes the order
		// the client shows them in.
		if (WorkflowUtils.WF_ENTITY_TRANSITIONS_ENABLED) {
			buttons.addAll(getTransitions(userTask.getBusinessEntityDescriptorOfUTEntity(),
					userTask.getBusinessEntityId(), ButtonDTO.ButtonType.TRANSITION, defaultIconKey, user,
					businessEntityManager, stateMachineManager));
		}

		buttons.addAll(getUserTaskButtons(userTask, user.getLoginName(), businessEntityManager
				.getBusinessEntity(WebDPUserTask.class).getId()));

		return new PagedResultDTO<TransitionButtonDTO>(buttons, null, null, buttons.size(), buttons.size());
	}

	/**
	 * Get the translated transitions for the selected human task.
	 *
	 * @param taskId
	 *            The id of the human task.
	 * @param user
	 *            The logged in user.
	 * @param defaultIconKey
	 *            Default icon key if the transition doesn't have its own icon.
	 * @param businessEntityManager
	 *            Business entity manager.
	 * @param humanTaskManager
	 *            Human task manager.
	 * @param stateMachineManager
	 *            The state machine manager.
	 * @return The paged translated transitions for the selected human task.
	 */
	public static PagedResultDTO<TransitionButtonDTO> getHumanTaskTransitions(String taskId, final User user,
			final String defaultIconKey, final BusinessEntityManager businessEntityManager,
			final HumanTaskManager humanTaskManager, final StateMachineManager stateMachineManager) {

		// validate arguments
		Assert.hasText(taskId);
		Assert.notNull(user);
		Assert.notNull(businessEntityManager);
		Assert.notNull(humanTaskManager);
		Assert.notNull(stateMachineManager);

		// Human task ids must be numeric, because Long.valueOf throws NumberFormatException
		// otherwise.
		HumanTaskInstance task = (HumanTaskInstance) businessEntityManager.getEntityByClassAndId(HumanTaskInstance.class,
				Long.valueOf(taskId));

		if (task == null) {
			return new PagedResultDTO<TransitionButtonDTO>(new ArrayList<TransitionButtonDTO>(), null, null, 0, 0);
		}

		List<TransitionButtonDTO> buttons = new ArrayList<TransitionButtonDTO>();

		if (WorkflowUtils.WF_ENTITY_TRANSITIONS_ENABLED) {
			buttons.addAll(getTransitions(task.getBusinessEntityDescriptorOfHTEntity(),
					task.getBusinessEntityId(), ButtonDTO.ButtonType.TRANSITION, defaultIconKey, user,
					businessEntityManager, stateMachineManager));
		}

		// The human task itself is looked up under the HumanTaskInstance descriptor, and only its
		// assign and unassign transitions are kept, as filtered in getTransitions.
		buttons.addAll(getTransitions(HUMAN_TASK_BUSINESS_ENTITY_DESCRIPTOR_ID, taskId,
				ButtonDTO.ButtonType.HUMAN_TASK_TRANSITION, defaultIconKey, user, businessEntityManager,
				stateMachineManager));

		return new PagedResultDTO<TransitionButtonDTO>(buttons, null, null, buttons.size(), buttons.size());
	}

	/**
	 * Get the translated transitions for the selected task.
	 *
	 * @param businessEntityDescriptorId
	 *            The id of the business entity descriptor.
	 * @param entityId
	 *            The task's id.
	 * @param buttonType
	 *            The type of the transitions.
	 * @param defaultIconKey
	 *            Default icon key if the transition doesn't have its own icon.
	 * @param businessEntityManager
	 *            Business entity manager.
	 * @param stateMachineManager
	 *            The state machine manager.
	 * @return The translated transitions for the selected task.
	 */
	private static List<TransitionButtonDTO> getTransitions(String businessEntityDescriptorId,
			String entityId, ButtonDTO.ButtonType buttonType, final String defaultIconKey, User user,
			final BusinessEntityManager businessEntityManager, final StateMachineManager stateMachineManager) {
		Assert.hasText(businessEntityDescriptorId);
		Assert.hasText(entityId);
		Assert.notNull(buttonType);
		Assert.hasText(defaultIconKey);
		Assert.notNull(user);
		Assert.notNull(businessEntityManager);
		Assert.notNull(stateMachineManager);

		RuleFiringContextImpl ruleFiringContext = new RuleFiringContextImpl(user.getId());

		ruleFiringContext.setClearEntityManager(true);

		BusinessEntityHolder entity = businessEntityManager.getEntityByDescriptorAndId(businessEntityDescriptorId,
				entityId);

		List<String> enabledTransitionIds = stateMachineManager.getEnabledTransitionIds(
				businessEntityDescriptorId, entity, null, ruleFiringContext);

		List<TransitionButtonDTO> buttons = new ArrayList<TransitionButtonDTO>();

		StateMachine stateMachine = stateMachineManager.getStateMachine(businessEntityDescriptorId);

		for (String enabledTransitionId : enabledTransitionIds) {
			if (ButtonDTO.ButtonType.HUMAN_TASK_TRANSITION == buttonType) {
				// Human task transitions keep only ASSIGN, and UNASSIGN only while the task is
				// returnable. Every other enabled transition, and every transition of an entity
				// that is not a HumanTaskInstance, is skipped.
				if (!(entity instanceof HumanTaskInstance)
						|| (!HumanTaskTransition.ASSIGN.name().equals(enabledTransitionId) && (
						!HumanTaskTransition.UNASSIGN.name().equals(enabledTransitionId)
								|| !((HumanTaskInstance) entity).isReturnable()))) {
					continue;
				}

			}

			StateMachineTransition transition = stateMachine.getTransition(enabledTransitionId);
			TransitionButtonDTO transitionButtonDTO = new TransitionButtonDTO();
			transitionButtonDTO.setBusinessEntityDescriptorId(businessEntityDescriptorId);
			transitionButtonDTO.setType(buttonType);
			transitionButtonDTO.setTransitionId(transition.getId());
			// The mobile name is preferred when it is non-empty, and the icon falls back to
			// defaultIconKey the same way.
			transitionButtonDTO
					.setDisplayNameUniv(StringUtils.isNotEmpty(transition.getMobileNameUniv()) ?
							transition.getMobileNameUniv() :
							transition.getNameUniv());
			transitionButtonDTO.setIconKey(StringUtils.isNotEmpty(transition.getIconKey()) ?
					transition.getIconKey() :
					defaultIconKey);
			buttons.add(transitionButtonDTO);
		}

		return buttons;
	}

	/**
	 * Get the translated transitions for the selected user task.
	 *
	 * @param userTask
	 *            The selected user task.
	 * @param loginName
	 *            The logged in user's login name.
	 * @param businessEntityDescriptorId
	 *            The user task entity descriptor id.
	 * @return The translated transitions for the selected user task.
	 */
	private static List<TransitionButtonDTO> getUserTaskButtons(WebDPUserTask userTask, final String loginName,
			final String businessEntityDescriptorId) {

		Assert.notNull(userTask);
		Assert.hasText(loginName);

		List<TransitionButtonDTO> userTaskButtons = new ArrayList<TransitionButtonDTO>();

		if (userTask.getAssignee() == null) {
			TransitionButtonDTO transitionButtonDTO = new TransitionButtonDTO();
			transitionButtonDTO.setBusinessEntityDescriptorId(businessEntityDescriptorId);
			transitionButtonDTO.setType(ButtonDTO.ButtonType.USER_TASK_TRANSITION);
			transitionButtonDTO.setTransitionId(USER_TASK_CLAIM_TRANSITION_ID);
			transitionButtonDTO.setDisplayNameUniv(USER_TASK_CLAIM_TRANSITION_UNIV);
			transitionButtonDTO.setBusinessEntityDescriptorId(businessEntityDescriptorId);

			userTaskButtons.add(transitionButtonDTO);
		}
		//Unclaim transition must be applied only if  for the requested task the current user is the assignee.
		if (Objects.equals(userTask.getAssignee(), loginName)) {
			TransitionButtonDTO transitionButtonDTO = new TransitionButtonDTO();
			transitionButtonDTO.setBusinessEntityDescriptorId(businessEntityDescriptorId);
			transitionButtonDTO.setType(ButtonDTO.ButtonType.USER_TASK_TRANSITION);
			transitionButtonDTO.setTransitionId(USER_TASK_UNCLAIM_TRANSITION_ID);
			transitionButtonDTO.setDisplayNameUniv(USER_TASK_UNCLAIM_TRANSITION_UNIV);
			transitionButtonDTO.setBusinessEntityDescriptorId(businessEntityDescriptorId);

			userTaskButtons.add(transitionButtonDTO);
		}

		return userTaskButtons;
	}

	/**
	 * Creates a task list component using the provided list component template or by using its default settings.
	 *
	 * @param workflowType
	 *            The workflow type.
	 * @param businessEntityManager
	 *            The business entity manager (Cannot be null).
	 * @param deviceType
	 *            The device type (Cannot be null).
	 * @return The task list component, null if there is no task component to show
	 */
	public static ListComponentDTO createTaskListComponent(final WorkflowType workflowType,
			final BusinessEntityManager businessEntityManager, final DeviceType deviceType) {

		// no task list without a workflow
		if (workflowType == null || WorkflowType.NONE.equals(workflowType)) {
			// A missing or NONE workflow means no task list at all, not an empty one.
			return null;
		}

		Assert.notNull(businessEntityManager);

		ScreenComponentEntity<?> taskComponentEntity = getTaskScreenComponentEntity(workflowType,
				businessEntityManager);
		ListComponentDTO listComponent;

		// A configured component is used as is, apart from its id and reference name. These are
		// overwritten so the client addresses it like the default list.
		if (taskComponentEntity != null) {
			ComponentDTOUtils componentDTOUtils = new ComponentDTOUtils(businessEntityManager);
			listComponent = (ListComponentDTO) componentDTOUtils.convertToDTO(taskComponentEntity, deviceType);
			listComponent.setId(TASK_LIST_PAGE_ID);
			listComponent.setReferenceName(TASK_LIST_COMPONENT_REFERENCE_NAME);
		} else {
			// create the default task list
			listComponent = new ListComponentDTO();
			listComponent.setId(TASK_LIST_PAGE_ID);
			listComponent.setReferenceName(TASK_LIST_COMPONENT_REFERENCE_NAME);
			listComponent.setDisplayNameUniv(TASK_LIST_COMPONENT_UNIV);
			listComponent.setDisplayTitle(true);
			listComponent.setDefaultEmpty(false);

			List<FieldDTO> fields = null;

			// Only PRIDATRA and EXTERNAL get default columns. The descriptor id and the column set
			// must match, because each column is resolved as a path on that descriptor.
			if (WorkflowType.PRIDATRA == workflowType) {
				listComponent.setBusinessEntityDescriptorId(HUMAN_TASK_BUSINESS_ENTITY_DESCRIPTOR_ID);
				fields = createTaskFieldDTOs(HUMAN_TASK_BUSINESS_ENTITY_DESCRIPTOR_ID,
						getHumanTaskListComponentColumns(null), businessEntityManager);
			} else if (WorkflowType.EXTERNAL == workflowType) {
				listComponent.setBusinessEntityDescriptorId(USER_TASK_BUSINESS_ENTITY_DESCRIPTOR_ID);
				fields = createTaskFieldDTOs(USER_TASK_BUSINESS_ENTITY_DESCRIPTOR_ID,
						getUserTaskListComponentColumns(null), businessEntityManager);
			}

			listComponent.setFields(fields);

			// Default sorting is applied only to the generated list, so a configured component
			// keeps its own sorts.
			setTaskListSorting(listComponent);
		}

		return listComponent;
	}

	/**
	 * Get the task list component fields.
	 *
	 * @param listComponentDTO
	 *            List component template.
	 * @return Use the human task list component fields if none specified otherwise the specified ones.
	 */
	private static String[] getHumanTaskListComponentColumns(ListComponentDTO listComponentDTO) {
		// A template without fields falls back to the defaults, as does a missing template.
		if (listComponentDTO == null || CollectionUtils.isEmpty(listComponentDTO.getFields())) {
			return HUMAN_TASK_LIST_COMPONENT_COLUMNS;
		} else {
			return getFieldNames(listComponentDTO.getFields());
		}
	}

	/**
	 * Get the task list component fields.
	 *
	 * @param listComponentDTO
	 *            List component template.
	 * @return Use the user task list component fields if none specified otherwise the specified ones.
	 */
	private static String[] getUserTaskListComponentColumns(ListComponentDTO listComponentDTO) {
		if (listComponentDTO == null || CollectionUtils.isEmpty(listComponentDTO.getFields())) {
			return USER_TASK_LIST_COMPONENT_COLUMNS;
		} else {
			return getFieldNames(listComponentDTO.getFields());
		}
	}

	/**
	 * Get the field names from a collection of fields.
	 *
	 * @param fields
	 *            The fields.
	 * @return The field names.
	 */
	private static String[] getFieldNames(Collection<FieldDTO> fields) {
		if (fields == null) {
			return null;
		}

		// The names keep the order of the fields, which becomes the column order of the rows.
		return Iterables.toArray(Iterables.transform(fields,
				MobileApiManager.FIELD_TO_NAME_CONVERTER), String.class);
	}

	/**
	 * Set the default sorting to id descending, if it is possible (i.e. has an id field).
	 *
	 * @param taskListComponent
	 *            The task list component.
	 */
	private static void setTaskListSorting(ListComponentDTO taskListComponent) {
		// Both default column sets contain "id", so a generated list always gets id descending.
		boolean sort = Iterables.any(taskListComponent.getFields(), new Predicate<FieldDTO>() {
			@Override
			public boolean apply(final FieldDTO input) {
				return "id".equals(input.getFieldName());
			}
		});
		if (sort) {
			taskListComponent.setSorts(Lists
					.newArrayList(new ListComponentDTO.Sort("id", ListComponentDTO.SortDirection.DESC)));
		}
	}

	/**
	 * Creates task fields.
	 *
	 * @param businessEntityDescriptorId
	 *            The business entity descriptor.
	 * @param fieldNames
	 *            The selected field names.
	 * @param businessEntityManager
	 *            The business entity manager.
	 * @return The fields for the task list component as FieldDTO objects.
	 */
	private static List<FieldDTO> createTaskFieldDTOs(String businessEntityDescriptorId, String[] fieldNames,
			BusinessEntityManager businessEntityManager) {

		Assert.hasText(businessEntityDescriptorId);
		Assert.notNull(fieldNames);
		Assert.notNull(businessEntityManager);

		BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager
				.getBusinessEntityById(businessEntityDescriptorId);

		List<FieldDTO> fields = Lists.newArrayList();

		for (String fieldName : fieldNames) {
			BusinessEntityDescriptorItem descriptorItem = businessEntityManager.getBusinessEntityItemByPath(
					businessEntityDescriptor, fieldName);

			// The filterable flag is decided by the requested path name, not the item's reference
			// name. Only the three columns in FILTERABLE_TASK_LIST_COMPONENT_COLUMNS are
			// filterable.
			fields.add(new FieldDTO(descriptorItem.getBusinessEntityDescriptor().getId(), descriptorItem
					.getReferenceName(), descriptorItem.getDisplayNameUniv(), true,
					FILTERABLE_TASK_LIST_COMPONENT_COLUMNS.contains(fieldName)));
		}

		return fields;
	}

	/**
	 * Get the list data for the tasks of the current logged in user.
	 * <p>
	 * Right now it is assumed that all the tasks in a workbasket are the same type of tasks.
	 *
	 * @param user
	 *            The logged in user.
	 * @param resultScope
	 *            Result scope.
	 * @param orderBy
	 *            Order by filter (optional).
	 * @param filters
	 *            Filters to apply (optional).
	 * @param offset
	 *            Offset for paging.
	 * @param limit
	 *            Limit for paging.
	 * @param humanTaskManager
	 *            Human task manager
	 * @param workflowEngineManager
	 *            Workflow engine manager
	 * @param businessEntityManager
	 *            Business entity manager
	 * @param entityFilterDataManager
	 *            Entity filter data manager
	 * @param universalLanguageManager
	 *            Universal language manager
	 * @param deviceType
	 *            The device type
	 * @return The list data for the tasks of the current logged in user.
	 * @see #getTaskScreenComponentEntity(WorkflowType, BusinessEntityManager)
	 */
	@SuppressWarnings("PMD")
	public static ListPageDataDTO getTaskListData(final User user, final ResultScope resultScope,
			final OrderBy orderBy, final List<Filter> filters, final Integer offset, final Integer limit,
			final HumanTaskManager humanTaskManager, final WorkflowEngineManager workflowEngineManager,
			final BusinessEntityManager businessEntityManager,
			final EntityFilterDataManager entityFilterDataManager,
			final UniversalLanguageManager universalLanguageManager, final DeviceType deviceType) {

		Assert.notNull(user);
		Assert.notNull(resultScope);
		Assert.notNull(offset);
		Assert.notNull(limit);
		Assert.notNull(humanTaskManager);
		Assert.notNull(businessEntityManager);

		WorkflowType workflowType = humanTaskManager.getWorkflowType();

		if (WorkflowType.NONE == workflowType) {
			return null;
		}
		// Any workflow type other than PRIDATRA is handled as user tasks of the external engine.
		boolean isHumanTask = WorkflowType.PRIDATRA == workflowType;

		// look for primary filter
		ListComponentDTO listComponent = null;
		String[] sortProperties = null;
		boolean[] sortAscending = null;
		// The caller's filters are copied so the primary filter can be appended without changing
		// the passed list. The list is final because the predicate below reads it.
		final List<Filter> listFilters = Lists.newArrayList();
		if (filters != null && !filters.isEmpty()) {
			listFilters.addAll(filters);
		}
		ScreenComponentEntity<?> taskComponentEntity = getTaskScreenComponentEntity(workflowType,
				businessEntityManager);
		if (taskComponentEntity != null) {
			ComponentDTOUtils componentDTOUtils = new ComponentDTOUtils(businessEntityManager);
			listComponent = (ListComponentDTO) componentDTOUtils.convertToDTO(taskComponentEntity, deviceType);
			List<ListComponentDTO.Sort> sorts = listComponent.getSorts();
			// The component sorts become two parallel arrays, with the direction at index i
			// belonging to the property at index i. An empty sort list leaves both null.
			if (CollectionUtils.isNotEmpty(sorts)) {
				sortProperties = new String[sorts.size()];
				sortAscending = new boolean[sortProperties.length];

				for (int i = 0; i < sorts.size(); i++) {
					ListComponentDTO.Sort sort = sorts.get(i);
					sortProperties[i] = sort.getField();
					sortAscending[i] = sort.getDir() == ListComponentDTO.SortDirection.ASC;
				}
			}
			// The component's primary filter is added to the caller's filters. A task must pass
			// every filter in the list.
			if (StringUtils.isNotEmpty(listComponent.getPrimaryFilter())) {
				// get filter expressions
				Pair<Expression, Map<String, Object>> filterExpressions = entityFilterDataManager
						.createFilterExpressions(
								entityFilterDataManager.getEntityFilterEntity(listComponent.getPrimaryFilter()),
								user.getId());
				// get business-domain filter
				Filter filter = ExpressionUtils.createFilter(filterExpressions.getFirst(),
						filterExpressions.getSecond(),
						isHumanTask ? HUMAN_TASK_BUSINESS_ENTITY_DESCRIPTOR_ID
								: USER_TASK_BUSINESS_ENTITY_DESCRIPTOR_ID,
						businessEntityManager);
				// if not null: add to filter list
				if (filter != null) {
					listFilters.add(filter);
				}
			}
		}

		// The constant arrays are copied into a mutable list, so the mandatory columns below can
		// be appended without touching the shared defaults.
		List<String> selectedPropertyIds = Lists.newArrayList(isHumanTask ?
				getHumanTaskListComponentColumns(listComponent) :
				getUserTaskListComponentColumns(listComponent));

		// id is always added
		if (!selectedPropertyIds.contains("id")) {
			selectedPropertyIds.add("id");
		}

		// businessEntityDescriptorId is always added
		if (!selectedPropertyIds.contains("businessEntityDescriptorId")) {
			selectedPropertyIds.add("businessEntityDescriptorId");
		}
		// task type is always added
		selectedPropertyIds.add("businessEntityDescriptorOfTaskEntity");

		// task name univ must be added too for user task lists
		if (!isHumanTask) {
			selectedPropertyIds.add(TASK_NAME_UNIV_PROPERTY);
		}

		ListPageDataDTO listPageData = null;

		// NO_DATA skips loading tasks entirely, so only the field list is returned.
		if (ResultScope.NO_DATA != resultScope) {
			List<?> tasks;

			if (isHumanTask) {
				tasks = humanTaskManager.getHumanTasksForTaskList(user.getId(), user.getLanguageCode());
			} else {
				// The workflow engine manager and the universal language manager are only used on
				// the user task path, so they are not asserted up front.
				tasks = workflowEngineManager.getTaskListForUser(user.getLoginName(), null);
			}

			Iterable<?> filteredTasks = Iterables.filter(tasks, new Predicate<Object>() {
				@Override
				public boolean apply(final Object input) {
					if (CollectionUtils.isNotEmpty(listFilters)) {
						for (Filter f : listFilters) {
							if (!f.passesFilter(input)) {
								return false;
							}
						}
					}
					return true;
					
				}
			});

			// A mutable copy is needed because it is sorted in place.
			List<Object> sortedTasks = Lists.newArrayList(filteredTasks);

			if (orderBy != null || sortProperties != null) {
				BusinessEntityDescriptor businessEntityDescriptor = isHumanTask ?
						businessEntityManager.getBusinessEntity(HumanTaskInstance.class) :
						businessEntityManager.getBusinessEntity(WebDPUserTask.class);

				Map<String, BusinessEntityDescriptorItem> itemDescriptors = Maps.newHashMap();
				ListUnicodeItemSorter<Object> listUnicodeItemSorter;

				// sort according to filter
				if (sortProperties == null || sortProperties.length == 0) {
					String propertyId = orderBy.getPropertyId();
					boolean asc = OrderBy.SortingOrder.ASCENDING == orderBy.getDirection();

					itemDescriptors.put(propertyId, businessEntityManager.getBusinessEntityItemByPath(
							businessEntityDescriptor, propertyId));

					listUnicodeItemSorter = new WebdpUnivUnicodeItemSort<Object>(itemDescriptors, user.getLanguageCode());
					if ("id".equals(propertyId)) {
						listUnicodeItemSorter.setSortProperties(sortedTasks, new String[] { propertyId },
								new boolean[] { asc });
					} else {
						// Ties on the requested property fall back to id descending. For example,
						// two tasks with equal priority list the higher id first.
						listUnicodeItemSorter.setSortProperties(sortedTasks, new String[] { propertyId, "id" },
								new boolean[] { asc, false });
					}
					// sort according to component
				} else {
					// Initialize business entity descriptor items
					for (String propertyId : sortProperties) {
						itemDescriptors.put(propertyId, businessEntityManager.getBusinessEntityItemByPath(
								businessEntityDescriptor, propertyId));
					}
					listUnicodeItemSorter = new WebdpUnivUnicodeItemSort<Object>(itemDescriptors, user.getLanguageCode());
					listUnicodeItemSorter.setSortProperties(sortedTasks, sortProperties, sortAscending);
				}

				// Collections.sort is stable, so tasks that compare equal keep their filtered
				// order.
				Collections.sort(sortedTasks, listUnicodeItemSorter);
			}

			Iterable<Object[]> transformedTasks = Iterables.transform(sortedTasks, new Function<Object, Object[]>() {
				@Override
				public Object[] apply(final Object input) {
					// Each row holds values in exactly the order of selectedPropertyIds, which is
					// also what is sent as the field list, so index i of a row belongs to field i.
					Object[] objects = new Object[selectedPropertyIds.size()];
					
					for (int i = 0; i < selectedPropertyIds.size(); i++) {
						String propertyName = selectedPropertyIds.get(i);
						if (TASK_NAME_UNIV_PROPERTY.equals(propertyName)) {
							Object processDefinitionId = FilterUtil.getValue(input, "processDefinitionId");
							Object taskDefinitionKey = FilterUtil.getValue(input, "taskDefinitionKey");
							String taskNameUniv = null;
							if (processDefinitionId != null && taskDefinitionKey != null) {
								// For example, processDefinitionId "order" and taskDefinitionKey
								// "approve" give "wdp/order_approve". The key is kept only when a
								// universal language entry exists for it, otherwise the cell stays
								// null.
								taskNameUniv = "wdp/" + processDefinitionId + "_" + taskDefinitionKey;
								if (universalLanguageManager.getUniversalLanguageById(taskNameUniv) == null) {
									// not found
									taskNameUniv = null;
								}
							}
							objects[i] = taskNameUniv;
						} else {
							objects[i] = FilterUtil.getValue(input, propertyName);
						}
					}

					return objects;
				}
			});

			// Copying forces the lazy filter and transform over every matching task. Paging
			// therefore happens after filtering and sorting, and the total is the filtered count.
			listPageData = getPageResult(Lists.newArrayList(transformedTasks), offset, limit);
		}

		if (listPageData == null) {
			listPageData = new ListPageDataDTO();
		}
		// The field list is sent for every scope except DATA_ONLY.
		if (resultScope != ResultScope.DATA_ONLY) {
			listPageData.setFields(selectedPropertyIds);
		}

		// no buttons from list data request
		listPageData.setButtons(null);

		return listPageData;
	}

	/**
	 * Get a page from a collection.
	 *
	 * @param collection
	 *            The collection.
	 * @param offset
	 *            The offset where to start the result.
	 * @param limit
	 *            The max results to return.
	 * @return The selected range (null if the passed collection is null).
	 */
	public static ListPageDataDTO getPageResult(List<Object[]> collection, final Integer offset,
			final Integer limit) {
		if (collection == null) {
			return null;
		}

		// An offset at or past the end gives an empty page with count 0, but the total still
		// reports the full size. For example, 10 rows with offset 10 give 0 of 10.
		if ((offset != null) && (offset >= collection.size())) {
			return new ListPageDataDTO(Collections.<Object[]> emptyList(), offset, limit, Integer.valueOf(0),
					Integer.valueOf(collection.size()));
		} else if ((offset != null) && (offset > 0) && (limit != null) && (limit > 0)) {
			// The window is clipped to the list end. For example, 25 rows, offset 20 and limit 10
			// give subList(20, 25): 5 rows of 25. The returned pages are views backed by the
			// passed list.
			List<Object[]> subList = collection
					.subList(offset, Math.min(collection.size(), offset + limit));

			return new ListPageDataDTO(subList, offset, limit, Integer.valueOf(subList.size()),
					Integer.valueOf(collection.size()));
		} else if ((offset != null) && (offset > 0)) {
			List<Object[]> subList = collection.subList(offset, collection.size());

			return new ListPageDataDTO(subList, offset, null, Integer.valueOf(subList.size()),
					Integer.valueOf(collection.size()));
		} else if ((limit != null) && (limit > 0)) {
			List<Object[]> subList = collection.subList(0, Math.min(limit, collection.size()));

			return new ListPageDataDTO(subList, null, limit, Integer.valueOf(subList.size()),
					Integer.valueOf(collection.size()));
		} else {
			return new ListPageDataDTO(collection, null, null, Integer.valueOf(collection.size()),
					Integer.valueOf(collection.size()));
		}
	}

	/**
	 * The component name is read from the "wdp" system property section matching the workflow
	 * type, "human_task" or "user_task". It is then looked up under that type's descriptor. A null
	 * or NONE type gives null.
	 */
	private static ScreenComponentEntity<?> getTaskScreenComponentEntity(final WorkflowType workflowType,
			final BusinessEntityManager businessEntityManager) {
		if (workflowType != null && workflowType != WorkflowType.NONE) {
			String section = null;
			String businessEntityDescriptorId = null;
			if (workflowType == WorkflowType.PRIDATRA) {
				section = "human_task";
				businessEntityDescriptorId = HUMAN_TASK_BUSINESS_ENTITY_DESCRIPTOR_ID;
			} else if (workflowType == WorkflowType.EXTERNAL) {
				section = "user_task";
				businessEntityDescriptorId = USER_TASK_BUSINESS_ENTITY_DESCRIPTOR_ID;
			}
			// get component name
			String taskListComponentName = ((SystemPropertyManager) EJBHelper.getInstance().getEjb(
					SystemPropertyManager.class)).getPropertyValueAsString("wdp", section,
							CUSTOM_TASK_COMPONENT_NAME);
			// get list component by name
			return ((ScreenComponentManager) EJBHelper.getInstance().getEjb(
					ScreenComponentManager.class)).getScreenComponentByName(taskListComponentName,
							businessEntityManager.getBusinessEntityById(businessEntityDescriptorId));
		}
		return null;
	}
}
