package hu.pridatra.webdp.ejb.statemachine;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessentity.BusinessEntityUtils;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.document.DocumentManager;
import hu.pridatra.webdp.api.evententity.EventEntityUtil;
import hu.pridatra.webdp.api.statemachine.AutoTransitionInstanceHolder;
import hu.pridatra.webdp.api.statemachine.FunctionExecutor;
import hu.pridatra.webdp.api.statemachine.IncorrectFieldsException;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.statemachine.StateMachineManagerRemote;
import hu.pridatra.webdp.api.statemachine.TransitionExecutionContext;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.filter.FilterUtil;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.model.statemachine.FieldValueToVerify;
import hu.pridatra.webdp.model.statemachine.StateMachineNode;
import hu.pridatra.webdp.model.statemachine.StateMachineState;
import hu.pridatra.webdp.model.statemachine.StateMachineTerminateNode;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.pridatra.webdp.model.statemachine.config.Function;
import hu.pridatra.webdp.model.statemachine.config.FunctionType;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;
import hu.pridatra.webdp.model.statemachine.transexecution.TransitionExecutionRequestFactory;
import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.CompareUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.apache.commons.lang3.exception.ExceptionUtils;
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
    FunctionExecutor functionExecutor;

    @EJB
    DocumentManager documentManager;

    /**
     * Calls through this injected container reference, so the transaction attributes on the called
     * method take effect; a plain call on this instance would skip the container and run in the
     * caller's transaction.
     */
    @EJB
    StateMachineManager self;

    /**
     * Collects the property paths of the composite one-to-one relations recursively.
     */
    private void getCompositeOneToOneJoinsForOldEntity(Set<String> propertiesToJoin, EntityInfo entityInfo,
            String propertyPrefix, BusinessEntityDescriptor entityDescr) {
        // Paths are built by dot-joining. With prefix "a" and association "b" the path is "a.b",
        // and an empty prefix gives just "b". Each lookup uses the full path against the root
        // descriptor.
        for (String assocName : entityInfo.getCompositeEntityInfosAssociationNames()) {
            String propertyId = StringUtils.isEmpty(propertyPrefix) ? assocName : propertyPrefix + "." + assocName;
            BusinessEntityDescriptorItem item = businessEntityManager.getBusinessEntityItemByPath(entityDescr,
                    propertyId);
            if (item.getDescriptor() instanceof RelationFieldDescriptor) {
                RelationFieldDescriptor fieldDescriptor = (RelationFieldDescriptor) item.getDescriptor();
                // Only composite one-to-one relations are collected and descended into. Other
                // relations and non-relation items are skipped together with their subtrees.
                if (fieldDescriptor.isComposite()
                        && RelationFieldDescriptor.BusinessEntityRelationType.ONE_TO_ONE.equals(fieldDescriptor
                                .getRelationType())) {
                    propertiesToJoin.add(propertyId);
                    for (EntityInfo info : entityInfo.getCompositeEntityInfo(assocName).values()) {
                        getCompositeOneToOneJoinsForOldEntity(propertiesToJoin, info, propertyId, entityDescr);
                    }
                }
            }
        }
    }

    /**
     * Determines the auto transition that could be executed after the current transition.
     * @param transitionInstance - current transition instance
     * @param context - the context instance
     * @return in case of next auto transition exists, it will be returned, else null
     */
    public AutoTransitionInstanceHolder getAutoTransitionInContextDefinedTransaction(
            StateMachineTransitionInstance transitionInstance, TransitionExecutionContext context) {
        // Goes through self so that REQUIRES_NEW on getAutoTransitionInNewTransaction really opens
        // a new transaction; otherwise the search runs in the caller's transaction.
        if (context.isNewTransactionEnabled()) {
            return self.getAutoTransitionInNewTransaction(transitionInstance, context);
        } else {
            return getAutoTransitionInTransaction(transitionInstance, context);
        }
    }

    /**
     * Determines the auto transition that could be executed after the current transition, in a new transaction.
     * 
     * @param transitionInstance
     *            - current transition instance
     * @param context
     *            - the context of the transition
     * @return in case of last transition step is auto, new transition will be returned, else {@code null}
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @Override
    public AutoTransitionInstanceHolder getAutoTransitionInNewTransaction(
            StateMachineTransitionInstance transitionInstance, TransitionExecutionContext context) {
        return getAutoTransitionInTransaction(transitionInstance, context);
    }

    /**
     * If the transition instance has an entity, get the underlying entity from DB and overwrite transitionInstance's
     * entity with it. The transient fields are copied, too.
     * 
     * @param transitionInstance
     *            - the transition instance whose entity is refreshed
     */
    private void fetchTransitionEntityFromDb(StateMachineTransitionInstance transitionInstance) {
        // An entity without an id is not persisted yet and keeps its in-memory instance.
        if (transitionInstance.getEntity().getId() != null) {
            AuditedEntity fetchedEntity = crudManager.find(transitionInstance.getEntity().getClass(), transitionInstance
                    .getEntity().getId());
            // Copies the transient fields before the swap, because the swap drops the only
            // reference to the instance holding them.
            BusinessEntityUtils.copyTransientFields(transitionInstance.getEntity(), fetchedEntity);
            transitionInstance.setEntity(fetchedEntity);
        }
    }

    /**
     * Getting the auto transition in the current transaction.
     * @param transitionInstance - transition instance
     * @param context - the context
     * @return auto transitions
     */
    private AutoTransitionInstanceHolder getAutoTransitionInTransaction(
            StateMachineTransitionInstance transitionInstance, TransitionExecutionContext context) {
        final StateMachineNode finalNode = getFinalNode(transitionInstance);
        // Only a plain transition can chain into an auto transition: not composite, not a
        // document-on-transition, and either not a direct event starter or running only post
        // functions. Every other case falls through to null.
        if (!transitionInstance.isComposite() && !transitionInstance.isDocumentOnTransition()
                && ((!EventEntityUtil.isDirectEventStarter(transitionInstance) || context.isExecuteOnlyPostFunctions()))) {
            // find the single auto transition whose precondition is fulfilled
            if (finalNode.getAutoTransitions() == null) {
                return null;
            }
            try {
                StateMachineTransition effectiveAutoTransition = null;
                // Reloads the entity only when there are candidates, so the preconditions see the
                // persisted state. An empty list skips the reload, runs no loop and returns null.
                if (!CollectionUtils.isEmpty(finalNode.getAutoTransitions())) {
                    fetchTransitionEntityFromDb(transitionInstance);
                }
                for (StateMachineTransition autoTransition : finalNode.getAutoTransitions()) {
                    // evaluate each auto transition precondition
                    final TransitionConfiguration autoTransitionConfiguration = autoTransition.getConfiguration();
                    // A missing configuration stops the whole search, not just this candidate.
                    if (autoTransitionConfiguration == null) {
                        logger.error("AutotransitionConfiguration for '" + autoTransition + "' cannot be null");
                        return null;
                    }
                    // creating rule firng context
                    final RuleFiringContextImpl firingContext = createRuleFiringContext(transitionInstance, context,
                            false);
                    // Replaces the entity info set by createRuleFiringContext with an empty one.
                    firingContext.setEntityInfo(new EntityInfo()); // auto transition has no entityInfo yet
                    // A candidate with no precondition id counts as fulfilled.
                    if (!StringUtils.isEmpty(autoTransitionConfiguration.getPreConditionId())) {
                        // invoke precondition rule
                        if (!firePreCondition(autoTransitionConfiguration.getPreConditionId(),
                                transitionInstance.getEntity(), firingContext)) {
                            logger.debug("AutoTransition " + autoTransition + "'s preconditon not fulfilled");
                            continue;
                        }
                    }
                    // Exactly one candidate may be fulfilled. A second match returns null at once,
                    // and the remaining candidates are never evaluated.
                    if (effectiveAutoTransition != null) {
                        // more than one is fulfilled (there are more than one auto transition)
                        logger.warn("AutoTransition " + effectiveAutoTransition + " and " + autoTransition
                                + " both preconditon fulfilled. Can not determine next state. "
                                + "Other autotransition precondition evaluation skipped."
                                + " Transition stopped.");
                        return null;
                    }
                    effectiveAutoTransition = autoTransition;
                }
                if (effectiveAutoTransition != null) {
                    // if an auto transition is ready to run
                    final boolean isNotToManyRootAssocEntityExecutionOrigin = !RelationFieldDescriptor.BusinessEntityRelationType
                            .isToManyRelationType(transitionInstance.getRootAssocEntityExecutionRelationType());
                    final StateMachineTransition transitionDefinition = getTransitionDefinition(transitionInstance);
                    final String businessEntityDescriptorId = transitionInstance.getEntity()
                            .getBusinessEntityDescriptorId();
                    // get the state machine entity id
                    final String statMachineEntityId = getStateMachineByIdOrDescriptorId(
                            transitionInstance.getStateMachineEntityId(),
                            transitionInstance.getEntity().getBusinessEntityDescriptorId()).getStatMachineEntityId();
                    // print page if it requested
                    final boolean continueExecutionOnWebSide = context.isExecutedFromJob() ? false
                            : (isNotToManyRootAssocEntityExecutionOrigin
                                    && !transitionInstance.getTransitionExecutionRequests().isEmpty())
                                    // print manual choice page on current transition
                                    || isManualChoicePrinting(statMachineEntityId, businessEntityDescriptorId,
                                            transitionDefinition.getId(), transitionInstance.getEventId())
                                    // print auto with page
                                    || effectiveAutoTransition.isAutoWithPage()
                                    // print manual choice page on auto transition
                                    || isManualChoicePrinting(statMachineEntityId, businessEntityDescriptorId,
                                            effectiveAutoTransition.getId(), transitionInstance.getEventId())
                                    // print custom parameter handling on current transition
                                    || isCustomParameterHandlingPrinting(statMachineEntityId, businessEntityDescriptorId,
                                            transitionDefinition.getId(), transitionInstance.getEventId())
                                    // print custom parameter handling on auto transition
                                    || isCustomParameterHandlingPrinting(statMachineEntityId, businessEntityDescriptorId,
                                            effectiveAutoTransition.getId(), transitionInstance.getEventId());

                    // Control passes to the web side, so nothing is started here. A request is
                    // queued only when the origin is not to-many, but null is returned either way.
                    if (continueExecutionOnWebSide) {
                        if (isNotToManyRootAssocEntityExecutionOrigin) {
                            transitionInstance.getTransitionExecutionRequests().add(
                                    TransitionExecutionRequestFactory.createForMainEntityAutoTransition(transitionInstance
                                            .getEntity().getId(), businessEntityDescriptorId, transitionInstance
                                            .getEntityInfo().newInstanceWithCustomParameters(), transitionInstance
                                            .getEventId(), effectiveAutoTransition.getId()));
                        }
                        return null;
                    }
                    // create new context but carry out the entity context
                    final TransitionExecutionContext contextOfAutoTransition = context.copy(
                            context.getBusinessEntityDescriptorId(), context.getEntityId(),
                            effectiveAutoTransition.getId(), context.getEventRef(), context.getStateMachineId(),
                            isEventTransition(transitionInstance), true, context.isNewTransactionEnabled(),
                            context.isExecutedFromJob());

                    // start auto transition but not execute
                    try {
                        final StateMachineTransitionInstance autoTransitionInstance = startTransition(
                                transitionInstance.getEntity(), effectiveAutoTransition, contextOfAutoTransition, false);

                        // The page flag is read from the started instance's own definition, not
                        // from effectiveAutoTransition.
                        if (getTransitionDefinition(autoTransitionInstance).isAutoWithPage()) {
                            // auto transition with page continues on the web side
                            transitionInstance.getTransitionExecutionRequests().add(
                                    TransitionExecutionRequestFactory.createForMainEntityAutoTransition(transitionInstance
                                            .getEntity().getId(), businessEntityDescriptorId, transitionInstance
                                            .getEntityInfo().newInstanceWithCustomParameters(), transitionInstance
                                            .getEventId(), autoTransitionInstance.getTransitionId()));
                            return null;
                        } else {
                            // Carries everything gathered so far over to the new instance:
                            // reports, messages, execution requests, navigation and report
                            // parameters. Otherwise the chained step would drop them.
                            autoTransitionInstance.setEntityInfo(transitionInstance.getEntityInfo()
                                    .newInstanceWithCustomParameters());
                            autoTransitionInstance.getGeneratedReports().addAll(transitionInstance.getGeneratedReports());
                            autoTransitionInstance.getInformationMessages().addAll(
                                    transitionInstance.getInformationMessages());
                            autoTransitionInstance.setRootAssocEntityExecutionRelationType(transitionInstance
                                    .getRootAssocEntityExecutionRelationType());
                            autoTransitionInstance.getTransitionExecutionRequests().addAll(
                                    transitionInstance.getTransitionExecutionRequests());
                            autoTransitionInstance.setNavigationRequest(transitionInstance.getNavigationRequest());
                            autoTransitionInstance.getAdditionalReportParameters().putAll(
                                    transitionInstance.getAdditionalReportParameters());
                            return new AutoTransitionInstanceHolder(effectiveAutoTransition, autoTransitionInstance,
                                    contextOfAutoTransition);
                        }
                    } catch (Exception e) {
                        // A failure while starting the auto transition is logged, with its root
                        // cause when there is one, and not rethrown. The method then ends with
                        // null.
                        Throwable rootCause = ExceptionUtils.getRootCause(e);
                        logger.error("Auto transition " + effectiveAutoTransition.getId()
                                + " executed with exception", rootCause != null ? rootCause : e);
                    }
                }
            } finally {
                // Runs on every exit, including the early returns. The persistence context is
                // cleared only when there is an event entity, and entities loaded before the clear
                // are then detached.
                if (transitionInstance.getEventEntity() != null) {
                    crudManager.clear(); // detach entities
                }
            }
        }
        return null;
    }

    /**
     * Create the rule firig context for the precondition ruleset.
     * 
     * @param transitionInstance
     *            - current transition instance
     * @param context
     *            - the context
     * @param clearPersistentContext
     *            - a flag needed to clear the meantime the entity context in persistent layer
     * @return rule firing context
     */
    private RuleFiringContextImpl createRuleFiringContext(StateMachineTransitionInstance transitionInstance,
            TransitionExecutionContext context, boolean clearPersistentContext) {
        // A null entity info is replaced by an empty one, so the rules always get an instance.
        final RuleFiringContextImpl firingContext = new RuleFiringContextImpl(transitionInstance.getUserId());
        firingContext.setDesktopView(context.isDesktopView());
        firingContext.setClearEntityManager(clearPersistentContext);
        firingContext.setEntityInfo(transitionInstance.getEntityInfo() != null ? transitionInstance.getEntityInfo()
                : new EntityInfo());
        firingContext.setTransitionId(transitionInstance.getTransitionId());
        firingContext.setEventEntity(transitionInstance.getEventEntity());
        firingContext.setEventId(transitionInstance.getEventId());
        firingContext.setAppUrl(context.getApplicationUrl());
        firingContext.setDeviceType(context.getDeviceType());
        firingContext.setTransitionInstance(transitionInstance);
        // Global parameters are set only when there are some. An empty or absent map leaves the
        // custom variables untouched.
        if (CollectionUtils.isNotEmpty(context.getGlobalParameters())) {
            firingContext.setCustomVariables(context.getGlobalParameters());
        }
        return firingContext;
    }

    /**
     * Delete entity and a related entities such as comment etc.
     * @param transitionInstance - the current transition instance
     * @param context - the transition environment context
     */
    private void deleteEntityAndAssociatedEntities(StateMachineTransitionInstance transitionInstance,
            TransitionExecutionContext context) {
        // Associated records go first and the business entity goes last.
        deleteComments(transitionInstance);
        deleteDocuments(transitionInstance);
        deleteSpreadsheetContents(transitionInstance);

        // delete BusinessEntity at last
        deleteBusinessEntity(transitionInstance, context);
    }

    private void deleteBusinessEntity(StateMachineTransitionInstance transitionInstance,
            TransitionExecutionContext context) {
        // A document-on-transition never deletes the business entity.
        if (transitionInstance.isDocumentOnTransition()) {
            return;
        }
        // The operation is addressed as "<descriptorId>/deleteBusinessEntityMethod".
        Function deleteFunction = new Function(transitionInstance.getEntity().getBusinessEntityDescriptorId() + "/"
                + "deleteBusinessEntityMethod", FunctionType.OPERATION, "");
        deleteFunction.setId(-3743L);
        functionExecutor.executeFunction(deleteFunction, transitionInstance, context);
    }

    /**
     * Verifies all the field values specified by the {@code transitionInstance}'s {@code fieldValuesToVerify}. If there
     * are any incorrect fields, an {@code IncorrectFieldsException} will be thrown.
     * 
     * @param transitionInstance
     *            - to verify all the fields from {@code fieldValuesToVerify}
     * @throws IncorrectFieldsException
     *             if there are incorrect fields on the entity or on the event entity
     */
    private void verifyFieldValues(StateMachineTransitionInstance transitionInstance,
            TransitionExecutionContext context) throws IncorrectFieldsException {
        // Entity and event-entity mismatches are gathered separately. When both sets are empty,
        // nothing is thrown.
        final Set<String> incorrectFields = Sets.newHashSet();
        final Set<String> incorrectEventFields = Sets.newHashSet();
        verifyFieldValues(transitionInstance.getEntity(), transitionInstance.getEntityInfo().getFieldValuesToVerify(),
                transitionInstance.getEntityInfo().getFieldVerificationsDisabled(), incorrectFields);
        if (transitionInstance.getEventEntity() != null) {
            verifyFieldValues((BusinessEntityHolder) transitionInstance.getEventEntity(), transitionInstance
                    .getEntityInfo().getEventFieldValuesToVerify(), transitionInstance.getEntityInfo()
                    .getEventFieldVerificationsDisabled(), incorrectEventFields);
        }
        if (incorrectFields.isEmpty() && incorrectEventFields.isEmpty()) {
            return;
        }
        // An empty set is passed as null. If only event fields differ, the first argument is null
        // and the second holds the event property ids.
        final ValidationException exception = new IncorrectFieldsException(incorrectFields.isEmpty() ? null
                : incorrectFields, incorrectEventFields.isEmpty() ? null : incorrectEventFields);
        exception.setTransitionId(transitionInstance.getTransitionId());
        throw exception;
    }

    private void verifyFieldValues(BusinessEntityHolder<?> entity, Collection<FieldValueToVerify> valuesToVerify,
            Set<String> disabledFields, Set<String> incorrectFields) {
        Assert.notNull(entity, "entity must be not null!");
        Assert.notNull(incorrectFields, "incorrectFields must be not null!");
        // A null collection checks nothing. Disabled property ids are skipped, and each incorrect
        // id is recorded once because the target is a set.
        if (valuesToVerify != null) {
            for (FieldValueToVerify fieldValueToVerify : valuesToVerify) {
                if (disabledFields != null && disabledFields.contains(fieldValueToVerify.getPropertyId())) {
                    continue;
                }
                boolean isIncorrenctField = false;
                try {
                    final Object entityValue = FilterUtil.getValue(entity, fieldValueToVerify.getPropertyId(), false);
                    if (!CompareUtils.valuesAreEqual(fieldValueToVerify.getValue(), entityValue)) {
                        isIncorrenctField = true;
                    }
                } catch (FilterUtil.NullValueNavigationException e) {
                    // the property path cannot be navigated, so the field counts as incorrect
                    isIncorrenctField = true;
                }
                if (isIncorrenctField) {
                    incorrectFields.add(fieldValueToVerify.getPropertyId());
                }
            }
        }
    }

    /**
     * Execute that business entity is persisted in database and associated entities.
     * @param transitionInstance - the transition instance
     * @param context - transition environment context
     */
    private void executeOperations(StateMachineTransitionInstance transitionInstance,
            TransitionExecutionContext context, StateMachineState finalState) {
        final TransitionConfiguration transitionConfiguration = getTransitionDefinition(transitionInstance)
                .getConfiguration();
        // With a configuration, the save runs through the first transaction of the post functions.
        // Without one, a plain save runs only for a non-composite, non-document, non-event,
        // non-direct-starter transition.
        if (transitionConfiguration != null) {
            executeBeforeSaveAndSave(transitionInstance, context);
        } else if (!transitionInstance.isComposite() && !transitionInstance.isDocumentOnTransition()
                && !isEventTransition(transitionInstance) && !EventEntityUtil.isDirectEventStarter(transitionInstance)) {
            functionExecutor.executeFunction(createSaveFunction(transitionInstance), transitionInstance, context);
        }
        // Links a subprocessed entity to its main entity. The main entity is saved only when
        // setRelationOwner reports a change. The main info is then cleared, so the link is not
        // made again.
        if (transitionInstance.getEntityInfo() != null && transitionInstance.getEntityInfo().getMainEntityInfo() != null) {
            // assign main entity to subprocessed entity
            String mainEntityDescriptorId = transitionInstance.getEntityInfo().getMainEntityInfo()
                    .getBusinessEntityDescriptorId();
            Serializable mainEntityId = transitionInstance.getEntityInfo().getMainEntityInfo().getEntityId();
            String fieldName = transitionInstance.getEntityInfo().getMainEntityInfo().getFieldName();
            BusinessEntityHolder mainEntity = businessEntityManager.getEntityByDescriptorAndId(mainEntityDescriptorId,
                    mainEntityId.toString());
            if (mainEntity != null
                    && BusinessEntityUtils.setRelationOwner(fieldName, mainEntity, transitionInstance.getEntity()
                            .getClass(), transitionInstance.getEntity())) {
                crudManager.saveBusinessEntityHolder(mainEntity,
                        new MethodExecutionContext(context.getUserId(), context));
            }
            transitionInstance.getEntityInfo().setMainEntityInfo(null);
        }
        // The document, comment, spreadsheet, human-task and event-log steps run only for a
        // non-composite, non-event, non-direct-starter transition.
        if (!transitionInstance.isComposite() && !isEventTransition(transitionInstance)
                && !EventEntityUtil.isDirectEventStarter(transitionInstance)) {
            handleDocuments(transitionInstance);

            handleNewComment(transitionInstance);

            handleSpreadsheetContent(transitionInstance, context);

            handleHumanTasks(transitionInstance, finalState, context);

            // A context without an entity id whose entity now has one means the entity was created
            // by this transition. The workflow task gets the new id.
            if (context.getEntityId() == null && transitionInstance.getEntity().getId() != null
                    && transitionInstance.getCreateEntityUserTaskInfo() != null) {
                updateWorkflowTask(transitionInstance.getCreateEntityUserTaskInfo(), transitionInstance.getEntity()
                        .getId().toString());
            }

            // set context variable pointing to transition managed entity
            context.setEntityId(transitionInstance.getEntity().getId() == null ? null : transitionInstance.getEntity()
                    .getId().toString());
            context.setBusinessEntityDescriptorId(transitionInstance.getEntity().getBusinessEntityDescriptorId());

            // logging a new event
            logTransitionFinishedEvent(context, false);
        }
    }

    /**
     * Create the {@code saveBusinessEntityMethod} business method function for the entity of the given transition
     * instance.
     * 
     * @param transitionInstance
     *            - object contain information to create a save business method function
     * @return Function instance
     */
    private Function createSaveFunction(StateMachineTransitionInstance transitionInstance) {
        // The operation is addressed as "<descriptorId>/saveBusinessEntityMethod".
        return new Function(transitionInstance.getEntity().getBusinessEntityDescriptorId() + "/"
                + "saveBusinessEntityMethod", FunctionType.OPERATION, "");
    }

    /**
     * Execute the before save transactions and create and save the business entity instance.
     * 
     * @param transitionInstance
     *            - the transition instance
     * @throws ValidationException
     */
    private void executeBeforeSaveAndSave(StateMachineTransitionInstance transitionInstance,
            TransitionExecutionContext context) {
        final TransitionConfiguration transitionConfiguration = getTransitionDefinition(transitionInstance)
                .getConfiguration();
        // Copied, so the configuration's own list is not changed by the partitioning.
        final List<Function> postFunctions = new ArrayList<Function>(transitionConfiguration.getPostFunctions());
        final List<Function> functions;
        // Composite, document, event and direct-starter transitions run the functions before the
        // save function. Other transitions run the first transaction partition, or an empty list
        // when there are no partitions.
        if (transitionInstance.isComposite() || transitionInstance.isDocumentOnTransition()
                || isEventTransition(transitionInstance) || EventEntityUtil.isDirectEventStarter(transitionInstance)) {
            functions = getFunctionsBeforeOperation(postFunctions, getSaveFunction(transitionInstance));
        } else {
            final List<List<Function>> transactions = partitionByTransactionBoundary(postFunctions);
            functions = Iterables.getFirst(transactions, Lists.<Function> newArrayList());
        }
        executeTransaction(functions, transitionInstance, context, false);
    }

    /**
     * This method does the post function execution.
     * 
     * @param transitionInstance
     *            - transition data
     * @param context
     *            - the context
     * @throws ValidationException
     */
    public StateMachineTransitionInstance executePostFunctions(StateMachineTransitionInstance transitionInstance,
            TransitionExecutionContext context) {
        // Uses the same guard as the auto-transition search, and additionally excludes event
        // transitions. A transition outside the guard is returned unchanged.
        if (!transitionInstance.isComposite() && !transitionInstance.isDocumentOnTransition()
                && ((!EventEntityUtil.isDirectEventStarter(transitionInstance) || context.isExecuteOnlyPostFunctions()))
                && !isEventTransition(transitionInstance)) {
            final StateMachineNode finalNode = getFinalNode(transitionInstance);
            final TransitionConfiguration transitionConfiguration = getTransitionDefinition(transitionInstance)
                    .getConfiguration();
            if (transitionConfiguration != null) {
                final List<Function> postFunctions = new ArrayList<Function>(transitionConfiguration
                        .getPostFunctions());
                // On a terminate node, the first transaction is skipped and the later ones run
                // only when getSaveFunction finds a function.
                if ((Object) finalNode instanceof StateMachineTerminateNode) {
                    if (CollectionUtils.isNotEmpty(postFunctions)) {
                        Function deleteOperation = getSaveFunction(transitionInstance);
                        if (deleteOperation != null) {
                            // it's a remove transition or in the same transaction a save and remove
                            final List<List<Function>> transactionsAfterDelete = getTransactionsAfterFirstTransaction(postFunctions);
                            executeTransactions(transactionsAfterDelete, transitionInstance, context);
                        }
                    }
                } else {
                    if (CollectionUtils.isNotEmpty(postFunctions)) {
                        // amennyiben nincs delete és vannvalamilyen post function
                        final List<List<Function>> transactionsAfterSave = getTransactionsAfterFirstTransaction(postFunctions);
                        executeTransactions(transactionsAfterSave, transitionInstance, context);
                        // Documents are handled again only when later transactions ran and dirty
                        // documents remain.
                        if (CollectionUtils.isNotEmpty(transactionsAfterSave)
                                && transitionInstance.getDocumentListHolder() != null) {
                            if (CollectionUtils.isNotEmpty(transitionInstance
                                    .getDocumentListHolder().getDirtyDocuments())) {
                                documentManager.handleTransitionDocuments(transitionInstance.getDocumentListHolder(),
                                        transitionInstance.getEntity(), new MethodExecutionContext(context.getUserId(),
                                                context));
                            }
                        }
                    }
                }
            }
            return transitionInstance;
        }
        return transitionInstance;
    }

}
