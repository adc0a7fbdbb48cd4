package hu.pridatra.webdp.ejb.statemachine;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSource;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSourceManager;
import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.api.evententity.EventEntityManager;
import hu.pridatra.webdp.api.evententity.EventEntityUtil;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutor;
import hu.pridatra.webdp.api.statemachine.StateMachineEntityDataManager;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.statemachine.StateMachineManagerRemote;
import hu.pridatra.webdp.api.statemachine.TransitionExecutionContext;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.api.workflow.WebDPWorkflowException;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessEntityHolderReference;
import hu.pridatra.webdp.model.event.EventDescriptor;
import hu.pridatra.webdp.model.event.EventEntity;
import hu.pridatra.webdp.model.event.IndirectEventInfo;
import hu.pridatra.webdp.model.filter.Join;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineDecisionNode;
import hu.pridatra.webdp.model.statemachine.StateMachineNode;
import hu.pridatra.webdp.model.statemachine.StateMachineState;
import hu.pridatra.webdp.model.statemachine.StateMachineTerminateNode;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.pridatra.webdp.model.statemachine.TransitionType;
import hu.pridatra.webdp.model.statemachine.config.Function;
import hu.pridatra.webdp.model.statemachine.config.FunctionType;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.model.workflow.WebDPUserTask;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.BeanUtils;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
public class StateMachineManagerBean implements StateMachineManager {

	private static final Logger logger = LoggerFactory.getLogger(StateMachineManagerBean.class);
	
	@EJB
    StateMachineEntityDataManager stateMachineEntityService;
	
    @EJB
    BusinessEntityManager businessEntityManager;
	
	@EJB
    RuleExecutor ruleExecutor;

	@EJB
	UserManager userManager;
	
	@EJB
	BusinessEntityDataSourceManager businessEntityDataSourceManager;
	
	@EJB
    EventEntityManager eventEntityManager;
    

    /**
     * Runs one of two paths. If the transition instance carries IndirectEventInfo, a new event
     * entity is created, linking the referenced main entity and the entity being transitioned.
     * Otherwise, if the entity already has an id, its open indirect event is advanced with
     * "reject", "approve" or "modify".
     */
    private void handleInDirectEvent(StateMachineTransitionInstance mainTransInstance, TransitionExecutionContext mainTec){
    	
    	User user = userManager.findUserById(mainTransInstance.getUserId());
    	
    	IndirectEventInfo indirectEventInfo = mainTransInstance.getIndirectEventInfo();
		BusinessEntityHolder<?> mainEntity = mainTransInstance.getEntity();
		
		if(indirectEventInfo != null){
			//create indirect event
            EventDescriptor eventDescriptor = eventEntityManager.findEventDescriptor(indirectEventInfo.getEventDescriptorId());
            
            // The event descriptor's Java class must be an EventEntity subtype, or this cast
            // throws ClassCastException.
            EventEntity eventEntity = (EventEntity) BeanUtils.instantiate(eventDescriptor.getEventBusinessEntityDescriptor().getJavaClass());
            eventEntity.setEventDescriptor(eventDescriptor);
            eventEntity.setBusinessEntityDescriptorId(eventDescriptor.getEventBusinessEntityDescriptor().getId());
            // Both the referenced main entity and the transitioned entity must already have ids,
            // because both are stored here as strings.
            eventEntity.setMainEntityId(indirectEventInfo.getBusinessEntityReference().getId().toString());
            eventEntity.setMainEntityDescrId(indirectEventInfo.getBusinessEntityReference().getBusinessEntityDescriptorId());
            eventEntity.setRelationEntityId(mainEntity.getId().toString());
            eventEntity.setRelationEntityDescrId(mainEntity.getBusinessEntityDescriptorId());
            
            // The event is created through the initial transition of its own state machine.
            StateMachineTransition eventEntityCreateTransition = getStateMachine(eventEntity.getBusinessEntityDescriptorId(), null).getInitialTransition();

            // event states are same as the main entities states
            eventEntity.setEventState(mainEntity.getState());
            // remember the starter transition
            eventEntity.setEventStarterTransition(indirectEventInfo.getEventStarterTransition());
			
            TransitionExecutionContext executionContext = new TransitionExecutionContext(mainTec.getUserId());
            // The event creation is not asked to open a new transaction of its own.
            executionContext.setNewTransactionEnabled(false);
            executionContext.setBusinessEntityDescriptorId(eventEntity.getBusinessEntityDescriptorId());
            executionContext.setTransitionId(eventEntityCreateTransition.getId());
            executionContext.setExecutedFromJob(mainTec.isExecutedFromJob());
            executionContext.setExecutedFromJob(mainTec.isExecutedFromJob());
            StateMachineTransitionInstance eventTransitionInstance = executeTransition((BusinessEntityHolder) eventEntity, eventEntityCreateTransition, executionContext);
            
            StateMachineTransition mainEntityCreateTransition = getStateMachine(mainEntity.getBusinessEntityDescriptorId()).getInitialTransition();
            
            // mainEntity workflowEntity
            boolean workflowEntity = businessEntityManager.getBusinessEntity(mainEntity).getWorkflowEntity();
            
            // setup variable to event entity
            if (StringUtils.isNotEmpty(mainEntityCreateTransition.getProcessToStart()) && getWorkflowEngineManager() != null  && workflowEntity){
            	
            	List<WebDPUserTask> taskListByEntityInstance = getWorkflowEngineManager()
            			                                          .getTaskListByEntityInstance(mainEntity.getBusinessEntityDescriptorId(), 
            			                                        		                       mainEntity.getId().toString(), user.getLoginName());
            	
            	// Variables are set only when exactly one task is found for the entity. With zero
            	// or several tasks, only an error is logged, and the event stays created.
            	if(taskListByEntityInstance.size() == 1){
            		Map<String, Object> eventIdVariable = new HashMap<>();
            		// These "eventId" and "eventType" variables are the ones deleted again when
            		// the event is closed.
            		eventIdVariable.put("eventId", eventTransitionInstance.getEntity().getId());
            		eventIdVariable.put("eventType", ((EventEntity) eventTransitionInstance.getEntity()).getEventDescriptor().getType().name());
            		getWorkflowEngineManager().setAllVariablesByProcessInstance(taskListByEntityInstance.get(0).getProcessInstanceId(), eventIdVariable, user.getLoginName());
            		
            	}else{
            		logger.error(String.format("Cannot set event entity id (%s) to entity (%s, %s) of indirect event!",
                                    		       eventTransitionInstance.getEntity().getId(), 
                                    		       mainEntity.getBusinessEntityDescriptorId(), 
                                    		       mainEntity.getId()));
            	}
            }
            
            // The starter transition is resolved in the state machine of the event descriptor's
            // business entity. If it is marked next-task-on-event, the current user task is closed
            // and the new event is recorded on that task's process.
            StateMachineTransition indirectEventStarterTransition = getStateMachine(eventDescriptor.getBusinessEntityDescriptor()).getTransition(indirectEventInfo.getEventStarterTransition());
            if (indirectEventStarterTransition.isNextTaskOnEvent()) {
                WebDPUserTask userTask = closeWorkflowUserTask(mainTransInstance);
                if (userTask != null) {
                    Map<String, Object> eventIdVariable = new HashMap<>();
                    eventIdVariable.put("entityType", mainEntity.getBusinessEntityDescriptorId());
                    eventIdVariable.put("entityId", mainEntity.getId().toString());
                    eventIdVariable.put("eventId", eventTransitionInstance.getEntity().getId());
                    eventIdVariable.put("eventType", ((EventEntity) eventTransitionInstance.getEntity()).getEventDescriptor().getType().name());
                    getWorkflowEngineManager().setAllVariablesByProcessInstance(userTask.getProcessInstanceId(), eventIdVariable, user.getLoginName());
                }
            }
			
		}else if(mainEntity.getId() != null) {
            //find indirect event
			EventEntity indirectEvent = eventEntityManager.findIndirectEvent(mainEntity.getBusinessEntityDescriptorId(), mainEntity.getId());
			if(indirectEvent != null){
				StateMachineTransition transitionDefinition = getTransitionDefinition(mainTransInstance);
				String transitionName;
                RuleEntity eventDataSetter;
                // The negative closer check comes first. A transition that is neither a negative
                // nor a positive closer advances the event with "modify".
                if(EventEntityUtil.isEventNegativeCLoser(transitionDefinition)){
					transitionName = "reject";
				}else if(EventEntityUtil.isEventPositiveCloser(transitionDefinition)) {
                    // run rule to complete event with data
                    transitionName = "approve";
                    // On a positive close, the event's data setter rule fires against the event's
                    // main entity, reloaded by descriptor and id. The transitioned entity is
                    // passed to the rule as "indirectEntity".
                    eventDataSetter = indirectEvent.getEventDescriptor().getEventDataSetter();
                    if (eventDataSetter != null) {
                        BusinessEntityDescriptor entityDescr = businessEntityManager.getBusinessEntityById(indirectEvent.getMainEntityDescrId());
                        Serializable id = businessEntityManager.getCastedId(entityDescr, indirectEvent.getMainEntityId());
                        BusinessEntityHolder entity = businessEntityManager.getEntityByClassAndId(entityDescr.getJavaClass(), id);
                        WebdpRule.RuleFiringContext rulefiringContext = new RuleFiringContextImpl(mainTec.getUserId());
                        rulefiringContext.setAppUrl(mainTec.getApplicationUrl());
                        rulefiringContext.addCustomVariable("indirectEntity", mainEntity);
                        ruleExecutor.fireRule(eventDataSetter.getReferenceName(), entity, rulefiringContext);
                    }
                    mainTransInstance.setEventRef(new BusinessEntityHolderReference(indirectEvent.getBusinessEntityDescriptorId(), indirectEvent.getId()));
                }else{
					transitionName = "modify";
				}
                // The event's state mirrors the main entity's state before the event transition
                // runs.
                indirectEvent.setEventState(mainEntity.getState());
                // The event's state machine must define transitions named "reject", "approve" and
                // "modify". The result is dereferenced without a check.
                StateMachineTransition indirectEventTransition = getStateMachine(indirectEvent.getBusinessEntityDescriptorId(), null).getTransition(transitionName);
                TransitionExecutionContext tec = mainTec.copy(indirectEvent.getBusinessEntityDescriptorId(),
                        indirectEvent.getId() == null ? null : indirectEvent.getId().toString(), indirectEventTransition.getId(),
                        null, null, false, false, false, mainTec.isExecutedFromJob());
				executeTransition((BusinessEntityHolder) indirectEvent, indirectEventTransition, tec);
                // After a closing transition, the instance points back to the event's main entity
                // and starter transition.
                if(EventEntityUtil.isEventCloser(transitionDefinition)){
                    mainTransInstance.setIndirectEventInfo(new IndirectEventInfo(
                            indirectEvent.getEventDescriptor().getId(),
                            new BusinessEntityHolderReference(indirectEvent.getMainEntityDescrId(), indirectEvent.getMainEntityId()),
                            indirectEvent.getEventStarterTransition()));
                }

                if(EventEntityUtil.isEventPositiveCloser(mainTransInstance)){
                    finishEventStarterTransition(indirectEvent, mainTransInstance, mainTec);
                }

				// On close, the process variables are switched back to the main entity, and the
				// event variables set at creation are removed.
				if(EventEntityUtil.isEventCloser(mainTransInstance)){
                    WebDPUserTask userTask = closeWorkflowUserTask(mainTransInstance);
                    if (userTask != null) {
                        Map<String, Object> processVariables = new HashMap<>();
                        processVariables.put("entityType", indirectEvent.getMainEntityDescrId());
                        processVariables.put("entityId", indirectEvent.getMainEntityId());
                        getWorkflowEngineManager().setAllVariablesByProcessInstance(userTask.getProcessInstanceId(), processVariables, user.getLoginName());
                        getWorkflowEngineManager().deleteVariable(userTask.getProcessInstanceId(),"eventId",user.getLoginName());
                        getWorkflowEngineManager().deleteVariable(userTask.getProcessInstanceId(),"eventType",user.getLoginName());
                    }
                }
			}
		}

	}

    /**
     * A null state machine id falls back to the lookup by business entity descriptor.
     */
    @Override
    public StateMachine getStateMachineByIdOrDescriptorId(String stateMachineId, String businessEntityDescriptorId) {
        if ( stateMachineId == null ) {
            return getStateMachine(businessEntityDescriptorId, null);
        }
        return stateMachineEntityService.getStateMachineById(stateMachineId);
    }

	public StateMachineTransitionInstance executeTransition(BusinessEntityHolder entity,
	                                                        StateMachineTransition transition,
	                                                        TransitionExecutionContext context) {
	    // The context's transition id is overwritten, so it always matches the transition actually
	    // executed.
	    context.setTransitionId(transition.getId());
		StateMachineTransitionInstance transitionInstance = startTransition(entity, transition, context, false);
		return finishTransition(transitionInstance, context);
	}

	/**
	 * For an EVENT_POSITIVE transition of a non-main state machine with an event id, the main
	 * entity's event starter transition is checked instead.
	 */
	@Override
	public Boolean isManualChoicePrinting(String stateMachineEntityId, String businessEntityDescriptorId, String transitionId, Long eventId) {
	    StateMachine stateMachine = getStateMachineByIdOrDescriptorId(stateMachineEntityId, businessEntityDescriptorId);
	    StateMachineTransition transition = stateMachine.getTransition(transitionId);
	    // If we are in a transition from an event we need to change the state machine to main entity.
	    if (!stateMachine.isMain()
                && TransitionType.EVENT_POSITIVE == transition.getTransitionType()
                && eventId != null) {
	        EventEntity eventEntity = eventEntityManager.findEventEntity(eventId);
	        StateMachine mainEntityStateMachine = getStateMachine(businessEntityDescriptorId);
	        transition = mainEntityStateMachine.getTransition(eventEntity.getEventStarterTransition());
        }
		if (null != transition && null != transition.getConfiguration()) {
			boolean isManualChoice = false;
			List<Function> postFunctions = new ArrayList<>(transition.getConfiguration().getPostFunctions());
			if(CollectionUtils.isNotEmpty(postFunctions)){
				Map<String, String> parameters = Maps.newHashMap();
	        	for(Function postFunction : postFunctions){
	        		// Only the first OPERATION post function whose reference id ends with
	        		// "generateReport" is used. If there is none, the parameters stay empty and
	        		// the result is false.
	        		if(FunctionType.OPERATION.equals(postFunction.getType()) && postFunction.getReferenceId().endsWith("generateReport")){
	        			parameters = postFunction.getParameters();
                        break;
	        		}
	        	}
	        	// String.split drops trailing empty strings. For example, "" gives one element,
	        	// "a,b" gives two and "," gives none, which yields false.
	        	String[] reportIds = parameters.get("reportId") != null ? parameters.get("reportId").split(",") : null;
	        	// Boolean.parseBoolean is true only for "true", ignoring case. A missing
	        	// "manual_choice" parameter reads as false.
	        	isManualChoice =  reportIds != null  && reportIds.length > 0 && Boolean.parseBoolean(parameters.get("manual_choice"));
        	}
			return isManualChoice;
		}
		return false;
	}

	@Override
    public Boolean isCustomParameterHandlingPrinting(String stateMachineEntityId, String businessEntityDescriptorId, String transitionId, Long eventId) {
        StateMachine stateMachine = getStateMachineByIdOrDescriptorId(stateMachineEntityId, businessEntityDescriptorId);
        StateMachineTransition transition = stateMachine.getTransition(transitionId);
        // If we are in a transition from an event we need to change the state machine to main entity.
        if (!stateMachine.isMain()
                && TransitionType.EVENT_POSITIVE == transition.getTransitionType()
                && eventId != null) {
            EventEntity eventEntity = eventEntityManager.findEventEntity(eventId);
            StateMachine mainEntityStateMachine = getStateMachine(businessEntityDescriptorId);
            transition = mainEntityStateMachine.getTransition(eventEntity.getEventStarterTransition());
        }
        if (null != transition && null != transition.getConfiguration()) {
            boolean isCustomHandling = false;
            List<Function> postFunctions = transition.getConfiguration().getPostFunctions();
            if(CollectionUtils.isNotEmpty(postFunctions)) {
                Map<String, String> parameters = Maps.newHashMap();
                for (Function postFunction : postFunctions) {
                    if (FunctionType.OPERATION.equals(postFunction.getType()) && postFunction.getReferenceId().endsWith("generateReport")) {
                        parameters = postFunction.getParameters();
                        break;
                    }
                }
                String[] reportIds = parameters.get("reportId") != null ? parameters.get("reportId").split(",") : null;
                // Same rules as for manual choice, keyed on "custom_parameter_handling".
                isCustomHandling = reportIds != null && reportIds.length > 0 && Boolean.parseBoolean(parameters.get("custom_parameter_handling"));
            }
            return isCustomHandling;
        }
        return false;
    }

    /**
	 * Does the bulk of the transition operations required when entering or exiting a state.
	 */
	private StateMachineTransitionInstance doFinishTransition(StateMachineTransitionInstance transitionInstance, TransitionExecutionContext context) {

	    StateMachineTransition transitionDefinition = getTransitionDefinition(transitionInstance);
        StateMachineNode finalNode = getFinalNode(transitionInstance);
        if ( transitionInstance.getEntity() instanceof AuditedEntity) {
            ((AuditedEntity)transitionInstance.getEntity()).setLastTransition(transitionInstance.getTransitionId());
        }
		if (finalNode instanceof StateMachineState) {
            // NOTE: if creating an event from the main entity set state only when not (DIRECT) EVENT_STARTER
            if (!EventEntityUtil.isDirectEventStarter(transitionInstance)) {
                transitionInstance.getEntity().setState(finalNode.getId());
            }
            // Looked up before the try because the catch block needs it. With no previous
            // transition id the result is never read.
            StateMachineTransition previousTransition = getStateMachineByIdOrDescriptorId(
                    transitionInstance.getStateMachineEntityId()
                    , transitionInstance.getEntity().getBusinessEntityDescriptorId()
            ).getTransition(transitionInstance.getPreviousTransitionId());
			try {
				verifyFieldValues(transitionInstance, context);
				executeOperations(transitionInstance, context, (StateMachineState) finalNode);
			} catch (Exception e) {
			    String previousState;
                if (transitionInstance.getPreviousTransitionId() == null) {
                    previousState = transitionDefinition.getStartNode().getId();
                } else {
                    previousState = previousTransition.getStartNode().getId();
                }
                transitionInstance.getEntity().setState( previousState );
                if ( e.getCause() instanceof WebDPWorkflowException) {
                    WebDPWorkflowException cause = (WebDPWorkflowException) e.getCause();
                    ValidationException ex = new ValidationException( new ValidationResult(cause.getMessageUnivId(), false, cause.getMessageUnivParams() ));
                    throw ex;
                } else if ( e instanceof ValidationException) {
                    throw (ValidationException)e;
                } else if ( e instanceof hu.pridatra.webdp.api.exception.ValidationException) {
                    throw (hu.pridatra.webdp.api.exception.ValidationException)e;
                }
                throw new BaseException(e);
			}
		} else if (finalNode instanceof StateMachineTerminateNode) {
			// At a terminate node, human tasks are finished first. Then the post functions listed
			// before the save function run. Then the entity and its associated entities are
			// deleted, except for a direct event starter or a document-on-transition entity that
			// has no id yet.
			finishHumanTasks ( transitionInstance, context );
            if (transitionDefinition.getConfiguration() != null && !transitionDefinition.getConfiguration().getPostFunctions().isEmpty()) {
            	List<Function> allFunctions = new ArrayList<>(transitionDefinition.getConfiguration().getPostFunctions());
            	List<Function> functionsBeforeSave = getFunctionsBeforeOperation(allFunctions, getSaveFunction(transitionInstance));
            	executeTransaction(functionsBeforeSave, transitionInstance, context, false);
			}
            if (!EventEntityUtil.isDirectEventStarter(transitionInstance)
                    && (!transitionInstance.isDocumentOnTransition() || transitionInstance.getEntity().getId() != null)) {
                deleteEntityAndAssociatedEntities(transitionInstance, context);
            }
            logTransitionFinishedEvent(context, true);
		} else if (!(finalNode instanceof StateMachineDecisionNode)){
		    // NOTE: decision nodes do not have any entity state
			throw new IllegalStateException("Invalid transition end node:" + finalNode);
		}

        logger.debug("Transition '{}' finished", transitionInstance);
        // The user is looked up only when the instance has a user id.
        logger.debug("{} [id={}] finished the {} transition on the {} entity [id={}]",
            transitionInstance.getUserId() == null ? null : getUser(transitionInstance.getUserId()).getLoginName(),
            transitionInstance.getUserId(), transitionInstance.toString(),
            transitionInstance.getEntity().getBusinessEntityDescriptorId(), transitionInstance.getEntity().getId());

		return transitionInstance;
	}

	/**
	 * Loads the entity as stored, before the pending save, with every composite one-to-one
	 * relation left-joined. The loaded entity must be an AuditedEntity.
	 */
	private AuditedEntity getOldEntity(Serializable id, String entityDescriptorId, EntityInfo entityInfo, Long userId) {
	    BusinessEntityDescriptor entityDescriptor = businessEntityManager.getBusinessEntityById(entityDescriptorId);
	    // A set, so a relation added both here and from the entity info is joined once.
	    Set<String> joins = new HashSet<String>();
	    for (BusinessEntityDescriptorItem item : businessEntityManager.getRelationFields(entityDescriptor.getId())) {
	        if ( item.getDescriptor() instanceof RelationFieldDescriptor) {
	            RelationFieldDescriptor fieldDescriptor = (RelationFieldDescriptor) item.getDescriptor();
	            if ( fieldDescriptor.isComposite()
                    && RelationFieldDescriptor.BusinessEntityRelationType.ONE_TO_ONE.equals(fieldDescriptor.getRelationType()) ) {
	                joins.add(item.getReferenceName());
                }
            }
        }
        // Adds further composite one-to-one joins derived from the entity info.
        getCompositeOneToOneJoinsForOldEntity(joins, entityInfo, null, entityDescriptor);
		List<Join> oneToOneJoins = Lists.newArrayList();
		for ( String join:joins) {
			oneToOneJoins.add (new Join(join,Join.JoinType.LEFT,true));
		}
		DataSourceContext dataSourceContext = new DataSourceContext(userId, getUser(userId).getLanguageCode());
		// The read asks for a new entity manager, separate from the one the caller is using.
		dataSourceContext.setCreateNewEntityManager(true);
		AuditedEntity entityBeforeSave = (AuditedEntity) businessEntityDataSourceManager.findById(entityDescriptor.getId(),
				oneToOneJoins, dataSourceContext,
                id, BusinessEntityDataSource.JoinFetchMode.SEPARATE_QUERIES);
		return entityBeforeSave;
	}

}
