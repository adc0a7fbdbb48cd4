package hu.pridatra.webdp.ejb.statemachine;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.cache.WebdpCache;
import hu.pridatra.webdp.api.document.DocumentManager;
import hu.pridatra.webdp.api.evententity.EventEntityManager;
import hu.pridatra.webdp.api.evententity.EventEntityUtil;
import hu.pridatra.webdp.api.humantask.HumanTaskManager;
import hu.pridatra.webdp.api.statemachine.FunctionExecutor;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.statemachine.StateMachineManagerRemote;
import hu.pridatra.webdp.api.statemachine.TransitionExecutionContext;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.api.workflow.WebDPWorkflowException;
import hu.pridatra.webdp.api.workflow.WorkflowEngineManager;
import hu.pridatra.webdp.api.workflow.WorkflowUtils;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.comment.CommentEntity;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.component.spreadsheet.SpreadsheetContent;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineCompositeState;
import hu.pridatra.webdp.model.statemachine.StateMachineDecisionNode;
import hu.pridatra.webdp.model.statemachine.StateMachineFinalNode;
import hu.pridatra.webdp.model.statemachine.StateMachineNode;
import hu.pridatra.webdp.model.statemachine.StateMachineState;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.pridatra.webdp.model.statemachine.config.Function;
import hu.pridatra.webdp.model.statemachine.config.FunctionType;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;
import hu.pridatra.webdp.model.statemachine.transexecution.TransitionExecutionRequest;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.model.workflow.BPMNProcessDefinition;
import hu.pridatra.webdp.model.workflow.BPMNProcessInstance;
import hu.pridatra.webdp.model.workflow.UserTaskInfo;
import hu.pridatra.webdp.model.workflow.WebDPUserTask;
import hu.pridatra.webdp.model.workflow.WorkflowType;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(StateMachineManager.class)
@Remote(StateMachineManagerRemote.class)
public class StateMachineManagerBean implements StateMachineManager{

    private static final Logger logger = LoggerFactory.getLogger(StateMachineManagerBean.class);

    /**
     * Each inner list is one transaction, and they run in list order. A failing transaction is
     * only logged with its root cause, and the loop goes on with the next one, so later
     * transactions still run. A null list does nothing.
     */
    private void executeTransactions(List<List<Function>> transactions,StateMachineTransitionInstance transitionInstance,TransitionExecutionContext context)
    {
        if(transactions==null)
            return;

        int transactionsSize = transactions.size();

        for(int i=0;i<transactionsSize;i++)
        {
            List<Function> functions = transactions.get(i);

            try
            {
                this.executeTransaction(functions, transitionInstance,context,context.isNewTransactionEnabled());
            }catch (Exception e)
            {
                // The index is zero-based, so the first transaction is logged as "The 0.
                // transaction failed".
                logger.error("The "+i+". transaction failed", ExceptionUtils.getRootCause(e));
            }

        }

    }



    /**
     * Runs one transaction's functions, either in a new transaction or in the caller's. A null or
     * empty list does nothing. If a transaction has more than one function and leaves pending
     * transition execution requests behind, it throws a BaseException naming the first request. A
     * single-function transaction never throws this check.
     */
    private void executeTransaction(List<Function> functions,StateMachineTransitionInstance transitionInstance,TransitionExecutionContext context,boolean runInNewTransaction) {
        boolean validateTransaction = functions!=null && functions.size()>1;
        if(CollectionUtils.isNotEmpty(functions))
        {
            if(runInNewTransaction)
                functionExecutor.executeFunctionsInNewTransaction(functions,transitionInstance,context);
            else
                functionExecutor.executeFunctions(functions,transitionInstance,context);

            // The check runs only after the functions have executed, so their effects are already
            // applied in the chosen transaction when this exception is thrown.
            if(validateTransaction && !CollectionUtils.isEmpty(transitionInstance.getTransitionExecutionRequests()))
            {
                TransitionExecutionRequest transitionExecutionRequest = transitionInstance.getTransitionExecutionRequests().get(0);
                throw new BaseException("Invalid transaction(transitionId:"+transitionExecutionRequest.getTransitionId()+", functionId:"+transitionExecutionRequest.getFunctionId()+")","wdp/invalid_transaction");
            }
        }
    }



    @EJB BusinessEntityManager businessEntityManager;
    @EJB CrudManager crudManager;
    @EJB FunctionExecutor functionExecutor;
    @EJB HumanTaskManager humanTaskManager;
    @EJB DocumentManager documentManager;
    @EJB UserManager userManager;
    @EJB EventEntityManager eventEntityManager;
    private WebdpCache<String, HashMap<String, WebDPUserTask>> claimableTaskForTransitionByUser;



    private Predicate<Function> findByReferenceIdAndType(final String referenceId,final FunctionType type)
    {
        return new Predicate<Function>() {
            @Override
            public boolean apply(Function func) {
                // Every function must have a non-null reference id, or this throws a
                // NullPointerException.
                return func.getReferenceId().equals(referenceId) && func.getType()==type;
            }
        };
    }


    private Function getSaveFunction(StateMachineTransitionInstance transitionInstance)
    {
        TransitionConfiguration transitionConfiguration = getTransitionDefinition(transitionInstance).getConfiguration();

        Assert.notNull(transitionConfiguration,"TransitionConfiguration must be not null");

        BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntity(transitionInstance.getEntity());

        Function saveOperation = findFunctionByBusinessEntityDescriptor("saveBusinessEntityMethod",businessEntityDescriptor,transitionConfiguration.getPostFunctions());

        // A save operation is required. A missing delete operation is allowed, and
        // getDeleteFunction then returns null.
        if(saveOperation==null)
        {
            throw new IllegalStateException("The functions must have a save operation in transition configuration "+transitionConfiguration.getId());
        }

        return saveOperation;
    }

    private Function getDeleteFunction(StateMachineTransitionInstance transitionInstance)
    {
        TransitionConfiguration transitionConfiguration = getTransitionDefinition(transitionInstance).getConfiguration();

        Assert.notNull(transitionConfiguration,"TransitionConfiguration must be not null");

        BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntity(transitionInstance.getEntity());

        Function saveOperation = findFunctionByBusinessEntityDescriptor("deleteBusinessEntityMethod",businessEntityDescriptor,transitionConfiguration.getPostFunctions());

        return saveOperation;
    }

    private Function findFunctionByBusinessEntityDescriptor(String methodKey,BusinessEntityDescriptor businessEntityDescriptor,List<Function> functions)
    {
        // The reference id has the form "<descriptorId>/<methodKey>", for example
        // "order/saveBusinessEntityMethod" for a descriptor with id "order". The first match in
        // list order is used. If there is none, the search repeats on the parent descriptor, so
        // the nearest descriptor in the hierarchy wins. The result is null when no ancestor
        // matches.
        Function operation = Iterables.find(functions, findByReferenceIdAndType(businessEntityDescriptor.getId() + "/"+methodKey, FunctionType.OPERATION),null);
        if(operation!=null)
            return operation;

        if(businessEntityDescriptor.getParent()!=null)
        {
            return findFunctionByBusinessEntityDescriptor(methodKey,businessEntityDescriptor.getParent(),functions);
        }

        return null;

    }


    /**
     * Order comes from Function.compareTo, and null entries are skipped. A function that compares
     * equal to the operation without being equal to it falls into neither this list nor the
     * "after" list. The result is an immutable Guava list.
     */
    private List<Function> getFunctionsBeforeOperation(List<Function> functions, final Function operation)
    {
        return FluentIterable.from(functions).filter(new Predicate<Function>() {
            @Override
            public boolean apply(Function func) {
                return func!=null && !Objects.equal(func,operation)  && func.compareTo(operation)<0 ;
            }
        }).toList();
    }

    private List<Function> getFunctionsAfterOperation(List<Function> functions,final Function operation)
    {
        return FluentIterable.from(functions).filter(new Predicate<Function>() {
            @Override
            public boolean apply(Function func) {
                return func!=null && !Objects.equal(func,operation) && func.compareTo(operation)>0 ;
            }
        }).toList();
    }





    private StateMachineNode getFinalNode(StateMachineTransitionInstance transitionInstance) {
        StateMachine stateMachine = getStateMachineByIdOrDescriptorId(transitionInstance.getStateMachineEntityId(),transitionInstance.getEntity().getBusinessEntityDescriptorId());

        StateMachineTransition transitionDefinition = getTransitionDefinition(transitionInstance);

        if(transitionDefinition.getStartNode() instanceof StateMachineDecisionNode && transitionDefinition.getFinalNode() instanceof StateMachineDecisionNode)
        {
            throw new IllegalStateException("Transition from decision node to decision node is not allowed");
        }

        // A transition from a state nested in a composite state to a final node leaves the
        // composite state through the parent's subOut transition. The parent must have one. If
        // that transition enters another composite state, the target is the first node of its
        // initial transition, which must not be a decision node.
        if(transitionDefinition.getStartNode().getParentState()!=null && transitionDefinition.getFinalNode() instanceof StateMachineFinalNode)
        {
            StateMachineTransition subOutTransition = transitionDefinition.getStartNode().getParentState().getSubOutTransition();
            Assert.notNull(subOutTransition,transitionDefinition.getStartNode().getParentState().getId()+" state must have a subOut transition");

            if(subOutTransition.getFinalNode() instanceof StateMachineCompositeState)
            {
                StateMachineCompositeState compositeState = (StateMachineCompositeState) subOutTransition.getFinalNode();

                StateMachineNode finalNode = compositeState.getStateMachine().getInitialTransition().getFinalNode();
                if(finalNode instanceof StateMachineDecisionNode)
                    throw new IllegalStateException("The start node of composite state must be not Decision node");
                return finalNode;
            }else
                return subOutTransition.getFinalNode();
        }


        // A self transition on a nested state keeps the entity in its current state and does not
        // follow the transition's final node.
        if(transitionDefinition.isSelfTransition() && 
        		stateMachine.getState(transitionInstance.getEntity().getState()) != null && 
        		stateMachine.getState(transitionInstance.getEntity().getState()).getParentState()!=null)
        {
        	return stateMachine.getState(transitionInstance.getEntity().getState());
        }

        // Entering a composite state means landing on the target of its inner initial transition,
        // not on the composite node itself.
        if(transitionDefinition.getFinalNode() instanceof StateMachineCompositeState)
        {
            StateMachineCompositeState compositeState = (StateMachineCompositeState) transitionDefinition.getFinalNode();
            StateMachineNode finalNode = compositeState.getStateMachine().getInitialTransition().getFinalNode();
            if(finalNode instanceof StateMachineDecisionNode)
                throw new IllegalStateException("The start node of composite state must be not Decision node");

            return finalNode;
        }else
            return transitionDefinition.getFinalNode();
    }


    private void handleHumanTasks(StateMachineTransitionInstance transitionInstance,StateMachineState finalState,TransitionExecutionContext context)
    {

		// For the internal workflow, current tasks are finished before the new state's tasks are
		// started. Any other workflow type does nothing here.
		switch (humanTaskManager.getWorkflowType()) {
		case PRIDATRA:
            finishHumanTasks(transitionInstance,context);
            startHumanTasks(transitionInstance, finalState);
			break;
		case EXTERNAL:
			startWorkflowProcess(transitionInstance, context);
			break;
		}
    }




    /**
     * Claims a task only when the user has exactly one task for the entity and it is unassigned.
     * The user's cache must also hold a task with the same id under this transition's cache key.
     */
    private void claimWorkflowTask(StateMachineTransition transition, TransitionExecutionContext context) {
		String userName = getUser(context.getUserId()).getLoginName();
    	List<WebDPUserTask> tasks = getWorkflowEngineManager().getTaskListByEntityInstance(context.getBusinessEntityDescriptorId(),context.getEntityId(),userName);
		if (tasks != null && tasks.size() == 1 && tasks.get(0).getAssignee() == null)
        {
            Map<String, WebDPUserTask> taskCache=claimableTaskForTransitionByUser.get(userName);
            String taskCacheKey= transition.generateCacheKey();

            if ((taskCache != null) && (taskCache.get(taskCacheKey) != null) && (taskCache.get(taskCacheKey).getId().equals(tasks.get(0).getId())))
            {
                getWorkflowEngineManager().claimTaskByUsername(tasks.get(0), userName);
			    // The cache entry is removed after claiming, so a single cached entry leads to at
			    // most one claim.
			    claimableTaskForTransitionByUser.get(userName).remove(taskCacheKey);
            }
        }
    }



    private void startWorkflowProcess(StateMachineTransitionInstance transitionInstance, TransitionExecutionContext context)
    {

    	BusinessEntityHolder businessEntity = transitionInstance.getEntity();
        BusinessEntityDescriptor descriptor = businessEntityManager.getBusinessEntity(businessEntity);
    	
    	// Processes are started only for the external workflow and for descriptors marked as
    	// workflow entities.
    	if(!WorkflowUtils.isExternalWorkflow() || !descriptor.getWorkflowEntity())
    	{
    		return;
    	}

    	StateMachineTransition transitionDefinition=getTransitionDefinition(transitionInstance);
		User user = userManager.findUserById(transitionInstance.getUserId());
		
		String processId = transitionDefinition.getProcessToStart();

		Map<String,Object> processVariables = new HashMap<String, Object>();
		
		processVariables.put("processStarterUser", user.getLoginName());
		
		// if the transition directly starts an event and a process is configured to start after the event start, start that one instead.
		if(EventEntityUtil.isDirectEventStarter(transitionInstance) && transitionDefinition.getProcessToStartAfterEventStart() != null)
		{

			// A direct event starter that has a post-event-start process configured must have an
			// event id in the context.
			Assert.notNull(context.getEventId());
			
			processId = transitionDefinition.getProcessToStartAfterEventStart();
			processVariables.put("eventId", context.getEventId());
			processVariables.put("eventType", eventEntityManager.findEventEntity(context.getEventId()).getEventDescriptor().getType().name());
			
		}
		
		// These are added last, so a transition variable with the same key replaces
		// "processStarterUser", "eventId" or "eventType".
		processVariables.putAll(WorkflowUtils.getTransitionProcessVariables(StateMachineTransition.CustomWorkflowParameter.RunType.START
                ,transitionDefinition,businessEntity,user.getLoginName()));
		
		// With no process configured, nothing is started and no process instance id is set on the
		// transition instance.
		if(processId != null){
			try
			{
				WorkflowEngineManager workflowEngineManager = getWorkflowEngineManager();
				String businessEntityDescriptorId=businessEntity.getBusinessEntityDescriptorId();
				String entityId=businessEntity.getId().toString();
				String entityDescription = humanTaskManager.generateEntityDescription(businessEntity,new MethodExecutionContext(user.getId(), context));
				BPMNProcessDefinition processDef = workflowEngineManager.getProcessDefinitionById(processId);
				Assert.notNull(processDef);
				BPMNProcessInstance process = workflowEngineManager.startProcess(processDef,businessEntityDescriptorId,entityId,entityDescription,user.getLoginName(),processVariables);
				Assert.notNull(process);
				transitionInstance.setProcessInstanceId(process.getInstanceId());
			}
			catch(Exception e)
			{
				logger.error("Exception occured when starting process "+processId+": ",e);
				// Any failure while starting the process, including failed assertions, becomes a
				// ValidationException after being logged.
				throw new ValidationException("wdp/externalWorkflow_ProcessStartFailed",false,new Object[]{transitionDefinition.getProcessToStart()});
			}
		}
    }


    private void updateWorkflowTask(UserTaskInfo userTaskInfo, String entityId)
    {
    	// Only the external workflow is updated, and only when the task info carries a process
    	// instance id. In that case entityId must contain text.
    	if(WorkflowType.EXTERNAL != humanTaskManager.getWorkflowType()
                || userTaskInfo==null
				|| StringUtils.isEmpty(userTaskInfo.getProcessInstanceId()))
    	{
    		return;
    	}
		
		Assert.hasText(entityId);

		WorkflowEngineManager workflowEngineManager = getWorkflowEngineManager();

		workflowEngineManager.setVariable(userTaskInfo.getProcessInstanceId(), "entityId", entityId,entityId);
    }


    private WebDPUserTask closeWorkflowUserTask(StateMachineTransitionInstance transitionInstance)
    {
    	BusinessEntityHolder businessEntity = transitionInstance.getEntity();
        BusinessEntityDescriptor descriptor = businessEntityManager.getBusinessEntity(businessEntity);
    	
    	if(!WorkflowUtils.isExternalWorkflow() || !descriptor.getWorkflowEntity())
    	{
    		return null;
    	}

    	WebDPUserTask userTask = null;

    	/**
    	 * Retrieve current userName
    	 */
    	String userName = userManager.findUserById(transitionInstance.getUserId()).getLoginName();
    	
    	WorkflowEngineManager workflowEngineManager = getWorkflowEngineManager();

        StateMachineTransition transitionDefinition = getTransitionDefinition(transitionInstance);
    	Serializable entityId = businessEntity.getId();
		String businessEntityDescriptorId = businessEntity.getBusinessEntityDescriptorId();

    	WebDPUserTask task = null;
    	
    	/**
    	 * First see userTaskInfo, which process has invoked current state machine
    	 */
    	UserTaskInfo userTaskInfo = transitionInstance.getCreateEntityUserTaskInfo();
    	// When the entity was created from a user task, the task is looked up through that task's
    	// process instance. Otherwise the process and task ids must be configured on the
    	// transition itself. In both cases nothing is closed unless the transition is marked to
    	// close a user task.
    	if(userTaskInfo != null && StringUtils.isNotEmpty(userTaskInfo.getProcessInstanceId()) && StringUtils.isNotEmpty(userTaskInfo.getProcessDefinitionId()))
    	{
			if(transitionDefinition.isCloseUserTask()){

				/**
				 * We have process instance, but we must guess task, and if process has more tasks
				 * then we have problem
				 * first search process instances with user and entity
				 */
				List<BPMNProcessInstance> processInstancesForEntity = workflowEngineManager.getProcessInstancesForEntity(businessEntity.getBusinessEntityDescriptorId(), businessEntity.getId().toString(), userName);
				if(processInstancesForEntity != null){

					/**
					 * Find that process instance which has created creation entity user task
					 */
					BPMNProcessInstance bpmnProcessInstance = Iterables.find(processInstancesForEntity,new Predicate<BPMNProcessInstance>() {
                        @Override
                        public boolean apply(BPMNProcessInstance input) {
                            return userTaskInfo.getProcessInstanceId().equals(input.getInstanceId());
                        }
                    }, null);

					/**
					 * Based on the user and entity search for current task
					 */
					if(bpmnProcessInstance != null){
						task = workflowEngineManager.getTaskForUserAndEntity(businessEntityDescriptorId, entityId.toString(), userName,
								userTaskInfo.getProcessDefinitionId(), bpmnProcessInstance.getProcessDefinition().getKey());
					}
				}
			}
    		
    	}else{

		    if(transitionDefinition.getProcessId() != null && transitionDefinition.getTaskId() != null && transitionDefinition.isCloseUserTask())
		    {
		    	task = workflowEngineManager.getTaskForUserAndEntity(businessEntityDescriptorId, entityId.toString(), userName, transitionDefinition.getTaskId(), transitionDefinition.getProcessId());
		    }
    	}
    	
    	
    	if(task != null)
    	{
    		try
    		{
    			Map<String,Object> variables = new HashMap<String, Object>();
    			variables.put("taskCloserTransition", transitionInstance.getTransitionId());
    			variables.put("taskCloserUser", userName);
                variables.putAll(WorkflowUtils.getTransitionProcessVariables(StateMachineTransition.CustomWorkflowParameter.RunType.CLOSE
                        ,transitionDefinition,businessEntity,userName));
    			// Variables are set before completion, so the process sees the closing transition
    			// and user when the task completes.
    			workflowEngineManager.setAllVariablesByProcessInstance(task.getProcessInstanceId(), variables, userName);
    			workflowEngineManager.completeTask(task, userName, null);
    			userTask = task;
    		}
    		catch(WebDPWorkflowException e)
    		{
    			throw new ValidationException("wdp/externalWorkflow_FinishTaskFailed",false,new Object[]{task.getName()});
    		}
    		
    	}
    	
    	// Returns the completed task, or null when no task was found or the workflow is not
    	// external.
    	return userTask;
    }


    private void handleDocuments(StateMachineTransitionInstance transitionInstance)
    {
        // Documents are handled only when the transition carries a document list holder.
        if(transitionInstance.getDocumentListHolder()!=null)
            documentManager.handleTransitionDocuments(transitionInstance.getDocumentListHolder(),transitionInstance.getEntity(),new MethodExecutionContext(transitionInstance.getUserId()));
    }

    private void deleteDocuments(StateMachineTransitionInstance transitionInstance)
    {
        documentManager.deleteDocuments(transitionInstance.getEntity(),new MethodExecutionContext(transitionInstance.getUserId()));
    }

    private void handleNewComment(StateMachineTransitionInstance transitionInstance)
    {
        // A null or empty comment saves nothing. A new comment always starts in the CREATED state.
        if(!StringUtils.isEmpty(transitionInstance.getComment()))
        {
            CommentEntity commentEntity=new CommentEntity();
            commentEntity.setBusinessEntityDescriptor(businessEntityManager.getBusinessEntity(transitionInstance.getEntity()));
            commentEntity.setComment(transitionInstance.getComment());
            commentEntity.setCommentDescription(transitionInstance.getCommentDescription());
            commentEntity.setConfidential(transitionInstance.isCommentConfidential());
            commentEntity.setEntityId(transitionInstance.getEntity().getId().toString());
            commentEntity.setState(DefaultStateMachine.Status.CREATED.toString());
            crudManager.save((AuditedEntity) commentEntity,new MethodExecutionContext(transitionInstance.getUserId()));
        }
    }

    private void deleteComments(StateMachineTransitionInstance transitionInstance)
    {

        BusinessEntityDescriptor businessEntityDescriptor=businessEntityManager.getBusinessEntityById(transitionInstance.getEntity().getBusinessEntityDescriptorId());
        // Deletes every comment of this entity under its descriptor. If the descriptor is not
        // found, nothing is deleted.
        if(businessEntityDescriptor!=null)
        {
            String jpql="DELETE FROM CommentEntity comment WHERE comment.entityId=?1 AND comment.businessEntityDescriptor=?2";
            crudManager.executeUpdate(jpql,transitionInstance.getEntity().getId().toString(),businessEntityDescriptor);
        }

    }

    private void handleSpreadsheetContent(StateMachineTransitionInstance transitionInstance,TransitionExecutionContext transitionExecutionContext)
    {
        if(transitionInstance.getEntityInfo()!=null)
        {
            // The spreadsheet content list must be non-null whenever entity info is present.
            List<SpreadsheetContent> contents = transitionInstance.getEntityInfo().getSpreadsheetContents();
            if(!contents.isEmpty())
            {
                // Flushes pending changes before the nested transitions run on the spreadsheet
                // rows.
                crudManager.getEntityManager().flush();

                // The state machine of the first row is used for all rows, so every row is
                // expected to share that business entity descriptor.
                StateMachine stateMachine = getStateMachine(contents.iterator().next().getBusinessEntityDescriptorId());
                StateMachineTransition createTransition = stateMachine.getInitialTransition();
                StateMachineTransition modifyTransition = stateMachine.getTransition("modify");

                List<SpreadsheetContent> savedContents = new ArrayList<SpreadsheetContent>(contents.size());
                for(SpreadsheetContent c : contents)
                {
                    // A row without a main entity is linked to the entity of this transition.
                    if(c.getMainEntityId()==null)
                        c.setMainEntityId(transitionInstance.getEntity().getId().toString());

                    // Rows without an id go through the initial (create) transition. Rows with an
                    // id go through the "modify" transition.
                    StateMachineTransition transition = c.getId()==null ? createTransition : modifyTransition;
                    TransitionExecutionContext context = transitionExecutionContext.copy(c.getBusinessEntityDescriptorId()
                            ,c.getId()==null ? null : c.getId().toString()
                            ,transition.getId(),null,null,false,false,false
                            ,false);

                    SpreadsheetContent saved =(SpreadsheetContent)executeTransition(c,transition,context).getEntity();
                    savedContents.add(saved);
                }

                // The saved entities replace the submitted rows, in the same order.
                transitionInstance.getEntityInfo().removeAllSpreadsheetContents();
                transitionInstance.getEntityInfo().addAllSpreadsheetContents(savedContents);
            }
        }
    }




}
