package hu.pridatra.webdp.ejb.statemachine;
import com.google.common.collect.Lists;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessentity.BusinessEntityUtils;
import hu.pridatra.webdp.api.evententity.EventEntityManager;
import hu.pridatra.webdp.api.evententity.EventEntityUtil;
import hu.pridatra.webdp.api.humantask.HumanTaskManager;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.statemachine.StateMachineManagerRemote;
import hu.pridatra.webdp.api.statemachine.TransitionExecutionContext;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.api.workflow.WebDPWorkflowException;
import hu.pridatra.webdp.api.workflow.WorkflowEngineManager;
import hu.pridatra.webdp.api.workflow.WorkflowUtils;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.association.AssociationModificationInfo;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BaseEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessEntityHolderReference;
import hu.pridatra.webdp.model.event.EventDescriptor;
import hu.pridatra.webdp.model.event.EventEntity;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineState;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.model.workflow.WebDPUserTask;
import hu.pridatra.webdp.model.workflow.WorkflowType;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.EntityUtils;
import hu.pridatra.webdp.util.ReflectionUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.FlushModeType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(StateMachineManager.class)
@Remote(StateMachineManagerRemote.class)
public class StateMachineManagerBean implements StateMachineManager {
    private static final Logger logger = LoggerFactory.getLogger(StateMachineManagerBean.class);

    @EJB
    BusinessEntityManager businessEntityManager;
    @EJB
    CrudManager crudManager;
    @EJB
    HumanTaskManager humanTaskManager;
    @EJB
    UserManager userManager;
    /**
     * Calls made through this container reference get transaction attributes applied. A plain
     * this-call to finishTransitionInNewTransaction would silently run in the caller's
     * transaction.
     */
    @EJB
    StateMachineManager self;
    @EJB
    EventEntityManager eventEntityManager;
    @Inject
    MergeHelper mergeHelper;

    private void sendWorkflowMessage(StateMachineTransitionInstance transitionInstance) {
        Assert.notNull(transitionInstance, "transitionInstance must be not null!");

        WorkflowEngineManager workflowEngineManager = getWorkflowEngineManager();
        StateMachineTransition transitionDefinition = getTransitionDefinition(transitionInstance);

        String processId = transitionDefinition.getProcessToSendMessage();
        // Without a workflow engine or a configured process, nothing is sent.
        if (workflowEngineManager != null && StringUtils.isNotEmpty(processId)) {

            // A named process requires message ids to be configured.
            Assert.hasText(transitionDefinition.getProcessMessageIds());

            String userName = userManager.findUserById(transitionInstance.getUserId()).getLoginName();
            BusinessEntityHolder businessEntity = transitionInstance.getEntity();

            String messageInfo = transitionDefinition.getProcessMessageIds();
            String messageId = messageInfo;
            String messageReference = messageInfo;
            // The configured value is either "id" or "id:reference". For example, "msgA:refB"
            // gives messageId "msgA" and messageReference "refB"; without a colon both take the
            // whole value.
            if (messageInfo.contains(":")) {
                String[] messageData = messageInfo.split(":");
                messageId = messageData[0];
                messageReference = messageData[1];
            }

            try {
                String processInstanceId = workflowEngineManager.getExecutionIdByProcessDefinitionAndNodeIdAndEntity(
                        processId, messageId, businessEntity.getBusinessEntityDescriptorId(),
                        businessEntity.getId().toString(), userName);

                workflowEngineManager.messageEvent(processInstanceId, messageReference,
                        WorkflowUtils.getTransitionProcessVariables(StateMachineTransition.CustomWorkflowParameter.RunType.SEND,
                                transitionDefinition, businessEntity, userName), userName);
            } catch (WebDPWorkflowException e) {
                // A failed send is only logged; the transition is not interrupted.
                logger.error("Sending workflow message has failed");
            }
        }
    }

    private final void executeEventStarterTransitionPostFunctions(
            StateMachineTransitionInstance currentTransaction,
            TransitionExecutionContext parentContext) {
        // Applies only when the current transition closes an event positively and carries an event
        // id.
        if (EventEntityUtil.isEventPositiveCloser(getTransitionDefinition(currentTransaction))
                && currentTransaction.getEventId() != null) {
            EventEntity eventEntity = eventEntityManager.findEventEntity(currentTransaction.getEventId());
            AuditedEntity mainEntity = businessEntityManager.getEntityByDescriptorAndId(eventEntity.getMainEntityDescrId(), eventEntity.getMainEntityId());
            StateMachineTransition eventStarterTransition = getStateMachine(eventEntity.getMainEntityDescrId(), null).getTransition(eventEntity.getEventStarterTransition());

            TransitionExecutionContext transitionExecutionContext = new TransitionExecutionContext(currentTransaction.getUserId());
            transitionExecutionContext.setEntityId(mainEntity.getId().toString());
            transitionExecutionContext.setBusinessEntityDescriptorId(mainEntity.getBusinessEntityDescriptorId());
            transitionExecutionContext.setNewTransactionEnabled(parentContext.isNewTransactionEnabled());
            // Reruns the event starter transition on the main entity, requesting post-functions
            // only, with the rest of the caller's context copied over.
            transitionExecutionContext.setExecuteOnlyPostFunctions(true);
            transitionExecutionContext.setWorkstationIpAddress(parentContext.getWorkstationIpAddress());
            transitionExecutionContext.setServerIpAddress(parentContext.getServerIpAddress());
            transitionExecutionContext.setGlobalParameters(parentContext.getGlobalParameters());
            transitionExecutionContext.setTransitionId(eventStarterTransition.getId());
            transitionExecutionContext.setEntityBeforeSave(parentContext.getEntityBeforeSave());
            transitionExecutionContext.setExecutedFromJob(parentContext.isExecutedFromJob());

            StateMachineTransitionInstance eventStarterTransitionInstance = executeTransition(mainEntity, eventStarterTransition, transitionExecutionContext);
            // Requests and reports from the rerun are collected on the current instance so the
            // caller receives them.
            currentTransaction.getTransitionExecutionRequests().addAll(eventStarterTransitionInstance.getTransitionExecutionRequests());
            currentTransaction.getGeneratedReports().addAll(eventStarterTransitionInstance.getGeneratedReports());
        }
    }

    public StateMachineTransitionInstance finishTransitionInContextDefinedTransaction(
            StateMachineTransitionInstance transitionInstance, TransitionExecutionContext context)
            throws ValidationException {
        if (context.isNewTransactionEnabled()) {
            // Goes through self so that REQUIRES_NEW takes effect. The work then commits on its
            // own, and a later rollback in the caller does not undo it.
            return self.finishTransitionInNewTransaction(transitionInstance, context);
        } else {
            return finishTransitionInTransaction(transitionInstance, context);
        }
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public StateMachineTransitionInstance finishTransitionInNewTransaction(
            StateMachineTransitionInstance transitionInstance, TransitionExecutionContext context)
            throws ValidationException {
        // With COMMIT flush mode, pending changes are written at commit rather than before each
        // query in this transaction.
        crudManager.getEntityManager().setFlushMode(FlushModeType.COMMIT);
        return finishTransitionInTransaction(transitionInstance, context);
    }

    private StateMachineTransitionInstance finishTransitionInTransaction(
            StateMachineTransitionInstance transitionInstance, TransitionExecutionContext context) {
        Assert.notNull(transitionInstance, "transitionInstance must be not null!");

        // Keeps the pre-merge reference so a validation failure can restore new composite entities
        // from it.
        BusinessEntityHolder entityBeforeMerge = transitionInstance.getEntity();
        // The stored state is snapshotted only for audited entities that already have an id. It
        // must be loaded before mergeEntity below, or the snapshot would show the merged values.
        if (transitionInstance.getEntity() instanceof AuditedEntity && transitionInstance.getEntity().getId() != null) {
            AuditedEntity entityBeforeSave;
            entityBeforeSave = getOldEntity(transitionInstance.getEntity().getId(), transitionInstance.getEntity()
                    .getBusinessEntityDescriptorId(), transitionInstance.getEntityInfo(), context.getUserId());
            context.setEntityBeforeSave(entityBeforeSave);
        }
        mergeHelper.mergeEntity(transitionInstance, context.getAssociationModificationInfo(), false, false);
        try {
            // Still no id after the merge means the entity is new. Only then are create and last
            // user filled; an existing create user is kept.
            if (((transitionInstance.getEntity().getId() == null) && (transitionInstance.getEntity() instanceof AuditedEntity))) {
                if (((AuditedEntity) transitionInstance.getEntity()).getCreateUser() == null) {
                    ((AuditedEntity) transitionInstance.getEntity()).setCreateUser(getUser(transitionInstance.getUserId()).getLoginName());
                }
                if (transitionInstance.getEntity() instanceof AuditedEntity) {
                    if (transitionInstance.getUserId() != null) {
                        ((AuditedEntity) transitionInstance.getEntity()).setLastUser(getUser(transitionInstance.getUserId()).getLoginName());
                    }
                }
            }

            if (context.getWizardEntityInfo() != null) {
                businessEntityManager.processWizardEntityInfo(transitionInstance.getEntity(), context.getWizardEntityInfo(), transitionInstance.getUserId());
            }

            prepareSiblings(transitionInstance.getEntity(), transitionInstance.getEntityInfo(), context, transitionInstance.isComposite());

            StateMachineTransitionInstance inst = doFinishTransition(transitionInstance, context);

            // Composite and document transitions clear the persistence context on both sides of
            // sibling removal. No entity managed during the transition stays attached across the
            // removal or is handed back to the caller.
            if (transitionInstance.isComposite() || transitionInstance.isDocumentOnTransition()) {
                crudManager.clear();
                removeSiblings(transitionInstance.getEntity(), context);
                crudManager.clear();
                return inst;
            } else if (isEventTransition(transitionInstance)
                    || EventEntityUtil.isDirectEventStarter(transitionInstance)) {
                // Must run before the clear below, while the main entity is still managed and its
                // relations can still be loaded.
                beforeHandleDirectEvent(transitionInstance, context);
                // detach all managed entities before handling the event
                crudManager.clear();
                // For event starters this returns a different instance, bound to the event state
                // machine, instead of inst.
                return handleDirectEvent(transitionInstance, context);
            } else {
                handleInDirectEvent(transitionInstance, context);

                return inst;
            }
        } catch (ValidationException e) {
            // restore new entities
            mergeHelper.restoreNewCompositeEntities(transitionInstance.getEntity(), entityBeforeMerge, transitionInstance.getEntityInfo());

            // Validation failures propagate unchanged. Any other exception is wrapped in
            // BaseException.
            throw e;
        } catch (Exception e) {
            throw new BaseException("Transition execution failed!", e);
        } finally {
            if (transitionInstance.isComposite()) {
            }
        }
    }

    private boolean mustSaveClientDefinitionValuesIntoEvent(BusinessEntityDescriptor mainEntityDescr) {
        if (mainEntityDescr.getClientDefinition() != null) {
            BusinessEntityDescriptorItem item = businessEntityManager.getBusinessEntityItemByPath(mainEntityDescr.getId(), mainEntityDescr.getClientDefinition());
            // True only for a to-one reference relation field named by the client definition path.
            if (FieldType.RelationField.name().equals(item.getFieldType())
                    && item.getDescriptor() instanceof RelationFieldDescriptor
                    && RelationFieldDescriptor.BusinessEntityRelationKind.REFERENCE.equals(((RelationFieldDescriptor) item.getDescriptor()).getRelationKind())
                    && RelationFieldDescriptor.BusinessEntityRelationType.isToOneRelationType(((RelationFieldDescriptor) item.getDescriptor()).getRelationType())) {
                return true;
            }
        }
        return false;
    }

    private void beforeHandleDirectEvent(StateMachineTransitionInstance mainTransInstance,
                                         TransitionExecutionContext mainTec) {
        BusinessEntityDescriptor mainEntityDescr = businessEntityManager.getBusinessEntityById(mainTransInstance.getEntity().getBusinessEntityDescriptorId());

        if (mustSaveClientDefinitionValuesIntoEvent(mainEntityDescr)) {
            // resolve the client definition relation before the persistence context is cleared
            BusinessEntityUtils.callRelationGetterMethodsOfEntity(mainTransInstance.getEntity(),
                    Arrays.asList(mainEntityDescr.getClientDefinition()));
        }
    }

    private StateMachineTransitionInstance handleDirectEvent(StateMachineTransitionInstance mainTransInstance,
                                                       TransitionExecutionContext mainTec) {
        User user = userManager.findUserById(mainTransInstance.getUserId());
        StateMachineTransition transition = getTransitionDefinition(mainTransInstance);
        // A transition that is not an event starter and carries no event id leaves all event
        // handling out.
        if (!EventEntityUtil.hasEventStarterType(transition)
                && mainTransInstance.getEventId() == null) {
            return mainTransInstance;
        }

        EventEntity eventEntity = mainTransInstance.getEventEntity();
        // The persistence context was cleared before this method is called. A carried event is
        // merged back to get a managed copy; otherwise it is loaded by id.
        if (mainTransInstance.getEventId() != null) {
            // refresh
            if (eventEntity != null) {
                eventEntity = crudManager.merge(eventEntity);
            } else {
                eventEntity = eventEntityManager.findEventEntity(mainTransInstance.getEventId());
            }
        }
        EventDescriptor eventDescriptor = null;
        if (eventEntity != null) {
            eventDescriptor = eventEntity.getEventDescriptor();
        } else {
            eventDescriptor = eventEntityManager.findEventDescriptor(transition.getConfiguration().getEventDescriptorId());
        }
        BusinessEntityDescriptor mainEntityDescr = businessEntityManager.getBusinessEntityById(mainTransInstance.getEntity().getBusinessEntityDescriptorId());
        BusinessEntityHolder<?> originalEntity = mainTec.getEntityBeforeSave();
        // A new entity has no before-save snapshot. A freshly instantiated entity is used as the
        // original, so every set value shows up as modified data.
        if (originalEntity == null
                && EventEntityUtil.isInitialEvent(eventEntity)) {
            // this can be occur on new entity where the entityOld not set
            originalEntity = BusinessEntityUtils.instantiateEntity(mainEntityDescr);
        }

        Assert.notNull(eventDescriptor, "EventDescriptor must be not null");
        Assert.notNull(eventDescriptor.getStateMachineEntity(), "The stateMachine must be set on EventDescriptor(" + eventDescriptor.getId() + ")");

        StateMachine eventStateMachine = getStateMachineByIdOrDescriptorId(eventDescriptor.getStateMachineEntity().getId(), null);
        StateMachineTransition eventEntityTransition;
        // Both the event state and the main entity state become the final node of the event state
        // machine's initial transition.
        if (EventEntityUtil.hasEventStarterType(transition)) {
            if (eventEntity == null) {
                Serializable id = mainTransInstance.getEntity().getId();
                eventEntity = EventEntityUtil.createEventEntity(id != null ? id.toString() : null,
                        mainEntityDescr.getId(), eventDescriptor, transition.getId());
            }
            // Direct event handling
            eventEntityTransition = getStateMachine(eventEntity.getBusinessEntityDescriptorId(), null).getInitialTransition();
            String finalState = eventStateMachine.getInitialTransition().getFinalNode().getId();
            eventEntity.setEventState(finalState);

            // The main entity's last time is recorded on the event only for blocked transitions
            // whose original is a BaseEntity.
            if (originalEntity instanceof BaseEntity
                    && isBlockedTransition(transition, Lists.newArrayList(transition))) {
                eventEntity.setMainEntityLastTime(((BaseEntity) originalEntity).getLastTime());
            }

            mainTransInstance.getEntity().setState(finalState);
        } else {
            eventEntity.setEventState(getTransitionDefinition(mainTransInstance).getFinalNode().getId());
            String transitionName;
            // Negative closing is checked first, so a transition flagged both ways uses "reject".
            // Anything that closes neither way uses "modify".
            if (EventEntityUtil.isEventNegativeCLoser(transition))
                transitionName = "reject";
            else if (EventEntityUtil.isEventPositiveCloser(transition))
                transitionName = "approve";
            else
                transitionName = "modify";
            eventEntityTransition = getStateMachine(eventEntity.getBusinessEntityDescriptorId(), null).getTransition(transitionName);
        }
        // refreshing modifiedData...
        Map<String, AssociationModificationInfo> assocInfoMap = null;
        // Infos are keyed by the owner's association reference name; a later duplicate replaces an
        // earlier one. The map stays null when there is no info.
        if (CollectionUtils.isNotEmpty(mainTec.getAssociationModificationInfo())) {
            assocInfoMap = new HashMap<>();
            for (AssociationModificationInfo assocInfo : mainTec.getAssociationModificationInfo()) {
                assocInfoMap.put(assocInfo.getReferenceNameOfAssociationFieldDescriptorOfOwnerEntity(), assocInfo);
            }
        }
        eventEntity.setModifiedData(eventEntityManager.createModifiedData(originalEntity,
                mainTransInstance.getEntity(), mainTransInstance.getEntityInfo(), assocInfoMap));
        // The XML is derived from the modified data just set, so these two calls must stay in this
        // order.
        eventEntity.setModifiedDataXml(EntityUtils.toXml(eventEntity.getModifiedData()));

        BusinessEntityHolder<?> primaryEntity = null;
        // All primary entity fields stay null unless the client definition is a to-one reference
        // with a related entity. The association name is set only when that entity yields an id.
        if (mustSaveClientDefinitionValuesIntoEvent(mainEntityDescr)) {
            primaryEntity = (BusinessEntityHolder<?>) ReflectionUtils.invokeGetterByFieldName(
                    mainEntityDescr.getClientDefinition(), mainTransInstance.getEntity());
        }
        Object primaryId = primaryEntity == null ? null : BusinessEntityUtils.getIdFromEntity(primaryEntity);
        eventEntity.setPrimaryEntityId(primaryId == null ? null : primaryId.toString());
        eventEntity.setPrimaryEntityDescrId(primaryEntity == null ? null : primaryEntity.getBusinessEntityDescriptorId());
        eventEntity.setPrimaryAssociation(primaryId == null ? null : mainEntityDescr.getClientDefinition());

        TransitionExecutionContext tec = mainTec.copy(eventEntity.getBusinessEntityDescriptorId(), eventEntity.getId() == null ? null : eventEntity.getId().toString(), eventEntityTransition.getId(), null, null, false, true, false, mainTec.isExecutedFromJob());
        StateMachineTransitionInstance eventEntityTransitionInstance = startTransition(eventEntity, eventEntityTransition, tec, false);
        eventEntityTransitionInstance.setComment(mainTransInstance.getComment());
        eventEntityTransitionInstance.setCommentDescription(mainTransInstance.getCommentDescription());
        eventEntityTransitionInstance.setNavigationRequest(mainTransInstance.getNavigationRequest());
        // The event transition may change the navigation request, so the result is copied back to
        // the main instance.
        eventEntityTransitionInstance = finishTransition(eventEntityTransitionInstance, tec);
        mainTransInstance.setNavigationRequest(eventEntityTransitionInstance.getNavigationRequest());


        // Read back from the finished instance, since the event id exists only after the event
        // transition has been saved.
        eventEntity = (EventEntity) eventEntityTransitionInstance.getEntity();
        if (EventEntityUtil.hasEventStarterType(transition)) {
            Long eventId = eventEntity.getId();
            // Links the main entity to the event state machine's initial transition. The event
            // reference and state machine id are also put into the main context for the caller.
            StateMachineTransitionInstance eventStateMachineStartTransitionInstance = new StateMachineTransitionInstance(mainTransInstance.getEntity(),
                    eventStateMachine.getStatMachineEntityId(),
                    eventStateMachine.getInitialTransition().getId(),
                    mainTec.getUserId());
            eventStateMachineStartTransitionInstance.setEntityInfo(new EntityInfo());
            eventStateMachineStartTransitionInstance.setEventRef(new BusinessEntityHolderReference(eventEntity.getBusinessEntityDescriptorId(), eventId));
            eventStateMachineStartTransitionInstance.setEventEntity(eventEntity);
            mainTec.setEventRef(eventStateMachineStartTransitionInstance.getEventRef());
            mainTec.setStateMachineId(eventStateMachine.getStatMachineEntityId());

            WebDPUserTask userTask = closeWorkflowUserTask(mainTransInstance);
            // The eventId and eventType variables are set only when a user task was closed and the
            // transition continues to the next task on the event. They are removed again when the
            // event closes under an external workflow.
            if (userTask != null && transition.isNextTaskOnEvent()) {
                Map<String, Object> eventIdVariable = new HashMap<>();
                eventIdVariable.put("eventId", eventId);
                eventIdVariable.put("eventType", eventDescriptor.getType().name());
                getWorkflowEngineManager().addVariables(userTask.getProcessInstanceId(), eventIdVariable, user.getLoginName());
            }

            // send workflow event
            startWorkflowProcess(mainTransInstance, mainTec);

            // Detaches everything before returning, as on the other event path.
            crudManager.getEntityManager().clear();
            return eventStateMachineStartTransitionInstance;
        } else if (EventEntityUtil.isEventPositiveCloser(transition)) {
            // executing post-function of eventStarter initial transaction..
            finishEventStarterTransition(eventEntity, mainTransInstance, mainTec);

            // With the built-in workflow, tasks of the closing transition are finished on the
            // reloaded main entity. Then tasks for the final state of the original starter
            // transition are started.
            if (WorkflowType.PRIDATRA.equals(humanTaskManager.getWorkflowType())) {
                StateMachineTransition eventStarterTransition = getStateMachine(eventEntity.getMainEntityDescrId(), null).getTransition(eventEntity.getEventStarterTransition());
                // reload the main entity after the event
                AuditedEntity entityAfterEvent = businessEntityManager.getEntityByDescriptorAndId(eventEntity.getMainEntityDescrId(), eventEntity.getMainEntityId());
                finishHumanTasks(transition.getId(), null, transition.getStartNode(),
                        transition.getFinalNode(), entityAfterEvent,
                        mainTransInstance.getUserId(), mainTec);
                startHumanTasks(eventStarterTransition,
                        (StateMachineState) eventStarterTransition.getFinalNode(),
                        entityAfterEvent, mainTransInstance.getUserId());
            }
        }

        // Starter transitions have already returned above, so at most one branch closes a workflow
        // user task.
        if (EventEntityUtil.isEventCloser(transition)
                && WorkflowType.EXTERNAL.equals(humanTaskManager.getWorkflowType())) {
            WebDPUserTask userTask = closeWorkflowUserTask(mainTransInstance);
            if (userTask != null) {
                getWorkflowEngineManager().deleteVariable(userTask.getProcessInstanceId(),
                        "eventId", user.getLoginName());
                getWorkflowEngineManager().deleteVariable(userTask.getProcessInstanceId(),
                        "eventType", user.getLoginName());
            }
        }
        return mainTransInstance;
    }

}
