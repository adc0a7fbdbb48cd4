/*
 * Runs the functions configured on a state machine transition against the business entity held by
 * a transition instance. It dispatches on the function type to a business-method operation, a
 * calculation or validation rule, an auto-transition trigger on related entities, or the creation
 * of related entities through their initial transition. Each branch writes its outcome back into
 * the shared transition instance: the entity, generated reports, information messages, the
 * navigation request, report parameters and transition execution requests. Functions run in list
 * order, so each one sees the previous ones' changes. Failures are logged with transition,
 * function and entity ids and rethrown as BaseException, while ValidationException keeps its own
 * type. Two REQUIRES_NEW entry points first reattach the entity: one merges it, the other reloads
 * it from the database.
 */
package hu.pridatra.webdp.ejb.statemachine;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.authorization.UserAuthorizationManager;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessentity.BusinessEntityUtils;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.ruledata.RuleDataManager;
import hu.pridatra.webdp.api.ruleexecutor.MvelCalculationResult;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutor;
import hu.pridatra.webdp.api.rulelog.RuleLogManager;
import hu.pridatra.webdp.api.statemachine.AutoTransitionInstanceHolder;
import hu.pridatra.webdp.api.statemachine.FunctionExecutor;
import hu.pridatra.webdp.api.statemachine.FunctionExecutorRemote;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.statemachine.TransitionExecutionContext;
import hu.pridatra.webdp.api.statemachine.config.ConfigurationExecutionManager;
import hu.pridatra.webdp.api.statemachine.config.TransitionConfigurationDataManager;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.api.webdpbusinessmethod.RuleFiringContextFactory;
import hu.pridatra.webdp.api.webdpbusinessmethod.WebdpBusinessMethod;
import hu.pridatra.webdp.api.webdpbusinessmethod.WebdpBusinessMethodExecutor;
import hu.pridatra.webdp.api.webdpbusinessmethod.WebdpBusinessMethodManager;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor.BusinessEntityRelationType;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.RuleType;
import hu.pridatra.webdp.model.message.InformationMessage;
import hu.pridatra.webdp.model.page.WebdpPageId;
import hu.pridatra.webdp.model.report.PrintedReport;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.model.rule.WebdpRule.RuleFiringContext;
import hu.pridatra.webdp.model.rule.exception.RuleExecutionException;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineState;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.pridatra.webdp.model.statemachine.config.Function;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;
import hu.pridatra.webdp.model.statemachine.transexecution.TransitionExecutionRequestFactory;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.ReflectionUtils;
import hu.pridatra.webdp.util.StringUtils;
import hu.pridatra.webdp.util.context.WebdpConversionContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor.BusinessEntityRelationType.isToManyRelationType;

/**
 * State machine transition function executor
 */
@Stateless
@Remote(FunctionExecutorRemote.class)
@Local(FunctionExecutor.class)
public class FunctionExecutorBean extends AbstractManager
        implements FunctionExecutor {

    /**
     * Uses a fixed logger name instead of the class name, so these messages go wherever that named
     * logger is configured.
     */
    private static final Logger logger = LoggerFactory.getLogger("hu.pridatra.webdp.methods.logger");

    /**
     * Used for persistence-context membership checks, finds by id, saving the main entity, the
     * paged JPQL queries over relations and entity-manager refreshes.
     */
    @EJB
    CrudManager crudManager;

    /**
     * Fires rules by id: calculation and validation rules, transition preconditions and the rule
     * that yields how many related entities to create.
     */
    @EJB
    RuleExecutor ruleExecutor;

    /**
     * Runs the business method resolved for an OPERATION function with a MethodExecutionContext
     * built from the transition instance.
     */
    @EJB
    WebdpBusinessMethodExecutor businessMethodExecutor;

    /**
     * Resolves a business method from the full URL stored as the function's reference id.
     */
    @EJB
    WebdpBusinessMethodManager webdpBusinessMethodManager;

    /**
     * Supplies entity descriptors and their items, and creates new entity instances for
     * CREATE_RELATED_ENTITY_TRIGGER.
     */
    @EJB
    BusinessEntityManager businessEntityManager;

    /**
     * Supplies transition definitions and state machines, starts and finishes transitions on
     * related or new entities, and evaluates auto-transition preconditions.
     */
    @EJB
    StateMachineManager stateMachineManager;

    /**
     * Loaded only to take the user's language code for the conversion context of newly created
     * entities.
     */
    @EJB
    UserManager userManager;

    @EJB
    RuleDataManager ruleDataManager;

    /**
     * Receives the start and finish messages of each operation through logInNewTransaction,
     * alongside the debug log.
     */
    @EJB
    RuleLogManager ruleLogManager;

    @EJB
    TransitionConfigurationDataManager businessConfigurationDataManager;

    /**
     * Checked after a new entity's initial-transition precondition passes, to decide whether the
     * user may create that entity at all.
     */
    @EJB
    UserAuthorizationManager userAuthorizationManager;

    /**
     * Chooses the page of a new entity's initial transition; a non-null page means that transition
     * is continued on the web side instead of being finished here.
     */
    @EJB
    ConfigurationExecutionManager configurationExecutionManager;

    @Inject
    private MergeHelper mergeHelper;

    /**
     * Runs in the caller's transaction with inNewTransaction false, so calculation rules get a
     * rule context whose copyEntityWithoutId flag is false.
     */
    @Override
    public Object executeFunction(Function function, StateMachineTransitionInstance transitionInstance, TransitionExecutionContext executionContext) {
        return executeFunction(function, transitionInstance, executionContext, false);
    }

    /**
     * inNewTransaction only affects CALCULATION_RULE, where it becomes copyEntityWithoutId;
     * validation always passes true. An unknown function type yields null and leaves the
     * transition instance untouched.
     */
    private Object executeFunction(Function function, StateMachineTransitionInstance transitionInstance, TransitionExecutionContext executionContext, boolean inNewTransaction) {
        Assert.notNull(transitionInstance, "Transition instance must be not null");
        Assert.notNull(function, "Function must be not null");
        Assert.notNull(transitionInstance.getEntity(), "Business Entity must be not null");
        // Captured before dispatch so both catch blocks log the ids of the entity the function was
        // started on.
        BusinessEntityHolder entity = transitionInstance.getEntity();
        try{
            // Executing the appropriate function
            Object result;
            // Every branch except VALIDATION_RULE and the default writes its result into the
            // transition instance, which is how later functions in the same list see it.
            switch (function.getType()) {
                case OPERATION:
                    result = executeOperation(function, transitionInstance, executionContext);
                    // The entity is replaced only by an instance of the same class or a subclass;
                    // a business method returning an entity of another type leaves the
                    // transition's entity as it was.
                    if (result instanceof BusinessEntityHolder
                            && entity.getClass().isAssignableFrom(result.getClass())) {
                        transitionInstance.setEntity((BusinessEntityHolder) result);
                    }
                    else if (result instanceof PrintedReport) {
                        transitionInstance.getGeneratedReports().add((PrintedReport) result);
                    }
                    else if(result instanceof List) {
                        List<?> reportList = (List)result;
                        if(CollectionUtils.isNotEmpty(reportList) && reportList.get(0) instanceof PrintedReport) {
                            transitionInstance.getGeneratedReports().addAll((List)result);
                        }
                    }
                    break;
                case RELATIONS_STATE_TRIGGER:
                    result = executeRelationsStateTrigger(function, transitionInstance, executionContext);
                    // The trigger returns either the unchanged entity or, after related
                    // transitions ran, a freshly found or refreshed copy of it.
                    transitionInstance.setEntity((BusinessEntityHolder) result);
                    break;
                case CREATE_RELATED_ENTITY_TRIGGER:
                    result = executeCreateRelatedEntityTrigger(function, transitionInstance, executionContext);
                    transitionInstance.setEntity((BusinessEntityHolder) result);
                    break;
                case CALCULATION_RULE:
                    result = executeRule(function, transitionInstance, RuleType.CALCULATION, executionContext, inNewTransaction);
                    // A calculation either returns an MvelCalculationResult, whose entity, event
                    // entity and comment all overwrite the instance's (a null comment clears it),
                    // or, when calculation is disabled, the unchanged entity itself.
                    if (result instanceof MvelCalculationResult) {
                        MvelCalculationResult<?> calcResult = (MvelCalculationResult<?>) result;
                        transitionInstance.setEntity(calcResult.getEntity());
                        transitionInstance.setEventEntity(calcResult.getEventEntity());
                        transitionInstance.setComment(calcResult.getComment());
                    }
                    else {
                        transitionInstance.setEntity((BusinessEntityHolder) result);
                    }
                    break;
                case VALIDATION_RULE:
                    // The result is not stored: a passing validation returns an empty list and a
                    // failing one throws ValidationException.
                    result = executeRule(function, transitionInstance, RuleType.VALIDATION, executionContext, true);
                    break;
                default:
                    result = null;
            }
            return result;
        } catch (ValidationException e) {
            // Ids already set by the rule are kept; only missing ones are filled in, so the caller
            // can tell which transition and function produced the validation errors.
            if(e.getTransitionId() == null) {
                e.setTransitionId(transitionInstance.getTransitionId());
            }
            if(e.getFunctionId() == null) {
                e.setFunctionId(function.getId());
            }
            logFunctionExecutionException(function, executionContext, entity, e);
            throw e;
        } catch (Exception e) {
            logFunctionExecutionException(function, executionContext, entity, e);
            if (!(e instanceof BaseException)) {
                e = new BaseException(e);
            }
            throw (BaseException) e;
        }
    }

    /**
     * Logs the root cause together with the context's transition id, the function's reference id
     * (rule id or method URL) and the entity's descriptor id and id.
     */
    private void logFunctionExecutionException(Function function, TransitionExecutionContext executionContext, BusinessEntityHolder entity, Exception e) {
        //szól, hogy hol dobódott el
        String exCeptionMessageFormat = "Exception occured during function excecution: {transitionId: %s,functionId: %s, businessEntityDescriptorId: %s, entityId: %s}";
        logger.error(String.format(exCeptionMessageFormat,
                executionContext.getTransitionId(), function.getReferenceId(), entity.getBusinessEntityDescriptorId(), entity.getId()),
                ExceptionUtils.getRootCause(e));

    }

    /**
     * Executes a rule with the appropriate rule type
     *
     * @param function function
     * @param transitionInstance state machine transition instance
     * @param ruleType rule type
     * @param executionContext transition execution context
     * @return the value or the entity of the fired rule
     */
    private Object executeRule(Function function, StateMachineTransitionInstance transitionInstance, RuleType ruleType,
            TransitionExecutionContext executionContext, boolean copyEntityWithoutId) {
        // For rule functions the reference id is the id of the rule to fire.
        String ruleId = function.getReferenceId();
        // The copyEntityWithoutId flag is forwarded unchanged; the context also carries the
        // instance's document list holder.
        RuleFiringContextImpl ruleFiringContext = createRuleFiringContext(transitionInstance, executionContext, copyEntityWithoutId);
        ruleFiringContext.setTransitionInstance(transitionInstance);
        // The multiDocUploadEnabled custom parameter of the entity info, when present, is exposed
        // to the rule as the variable isMultiDocumentUpload; without entity info or that key no
        // variable is added.
        if(transitionInstance.getEntityInfo() != null
                && transitionInstance.getEntityInfo().getCustomParameters().containsKey("multiDocUploadEnabled")) {
            ruleFiringContext.addCustomVariable("isMultiDocumentUpload", transitionInstance.getEntityInfo().getCustomParameters().get("multiDocUploadEnabled"));
        }
        Object ruleResult = null;
        // ellenőrizzük, hogy az adott tranzakcióhoz számolás vagy
        // validáció engedélyezve van-e
        StateMachineTransition transitionDefinition = stateMachineManager.getTransitionDefinition(transitionInstance);
        // When validation is disabled on the transition definition, no rule fires and the method
        // returns null.
        if (ruleType == RuleType.VALIDATION ) {
            // Ha a validáció engedélyezve van csak akkor lefuttatjuk
            if (transitionDefinition.isPageAndValidationEnabled()) {
                // The validation rule's result is expected to be a list of ValidationResult.
                List<ValidationResult> validationResults = (List<ValidationResult>) ruleExecutor.fireRule(ruleId, transitionInstance.getEntity(), ruleFiringContext);
                if(CollectionUtils.isNotEmpty(validationResults)) {
                    List<ValidationResult> criticalValidationResults = new ArrayList<>();
                    // A warning is dropped only if the context records it as accepted for this
                    // transition, function and message univ id; errors and unaccepted warnings are
                    // kept. Example: one accepted warning and one error lead to a
                    // ValidationException carrying just the error.
                    for(ValidationResult res: validationResults) {
                        if(res.isWarning() && executionContext.isWarningAccepted(transitionDefinition.getId(), function.getId(), res.getValidationMessageUnivId())) {
                            continue;
                        }
                        criticalValidationResults.add(res);
                    }
                    if(!criticalValidationResults.isEmpty()) {
                        throw new ValidationException(criticalValidationResults);
                    }
                }
                // A passed validation returns an empty list, so callers can tell it apart from the
                // null returned when validation is disabled.
                ruleResult = new ArrayList<>();
            }
        } else if (ruleType == RuleType.CALCULATION) {
            // Ha a számolás engedélyezve van csak akkor
            // lefuttatjuk
            if (transitionDefinition.isCalculationEnabled()) {
                // Before firing, the entity-only flag is cleared and the instance's current
                // comment is handed to the rule; executeFunction then reads the result as an
                // MvelCalculationResult or as an entity.
                ruleFiringContext.setEntityOnlyAsCalculationResult(false);
                ruleFiringContext.setComment(transitionInstance.getComment());
                ruleResult = ruleExecutor.fireRule(ruleId, transitionInstance.getEntity(),ruleFiringContext);
            }
            else {
                // a transition entitát átrakjuk a result entitába
                ruleResult = transitionInstance.getEntity();
            }
        } else {
            // Only VALIDATION and CALCULATION are handled; any other rule type fails the function.
            throw new BaseException("Unsupported rule type " + ruleType);
        }
        return ruleResult;
    }

    /**
     * Executes a RELATIONS_STATE_TRIGGER function
     *
     * @param function state machine transition instance function
     * @param transitionInstance state machine transition instance
     * @param executionContext transition execution context
     * @return the entity in the transition instance
     */
    private BusinessEntityHolder executeRelationsStateTrigger(Function function, StateMachineTransitionInstance transitionInstance, TransitionExecutionContext executionContext) {
        // loading the relations
        List<String> relationNames = getTriggerableRelationNames(function);
        // if the relation is present we have reload it
        if (CollectionUtils.isNotEmpty(relationNames)) {
            // The names are already deduplicated and unquoted; with no names configured the entity
            // is returned without running any query.
            return executeRelationsStateTrigger(transitionInstance, relationNames, executionContext, function.getId());
        }
        return transitionInstance.getEntity();
    }

    /**
     * Executes a CREATE_RELATED_ENTITY_TRIGGER function.
     *
     * @param function state machine transition instance function
     * @param transitionInstance state machine transition instance
     * @param executionContext transition execution context
     * @return the entity in the transition instance
     */
    private BusinessEntityHolder executeCreateRelatedEntityTrigger(Function function, StateMachineTransitionInstance transitionInstance, TransitionExecutionContext executionContext) {
        // entityToCreate names the relation field of the main entity to fill, and numberOfEntity
        // names a rule that returns how many entities to create.
        String descriptorItemName = (String) function.getParameters().get("entityToCreate");
        String ruleName = (String) function.getParameters().get("numberOfEntity");
        BusinessEntityHolder mainEntity = transitionInstance.getEntity();
        Class<? extends BusinessEntityHolder> mainEntityClass = mainEntity.getClass();
        RuleFiringContext ruleFiringContext = createRuleFiringContext(transitionInstance, executionContext, false);
        User user = userManager.findUserById(executionContext.getUserId());
        // The relation field name is asserted only after the rule context and user have been
        // built.
        Assert.hasText(descriptorItemName);
        // Defaults to one; the rule result replaces it only when it is an Integer, so a missing
        // rule name or any other result type keeps one.
        int numberOfEntity = 1;
        if (StringUtils.isNotEmpty(ruleName)) {
            Object result = ruleExecutor.fireRule(ruleName, mainEntity, ruleFiringContext);
            if (result instanceof Integer) {
                numberOfEntity = (int) result;
            }
        }
        BusinessEntityDescriptorItem descriptorItem = businessEntityManager.getBusinessEntityItemEntity(
                transitionInstance.getEntity().getBusinessEntityDescriptorId(), descriptorItemName);
        // When the named item is not a relation field nothing is created and the main entity is
        // returned unchanged.
        if (descriptorItem.getDescriptor() instanceof RelationFieldDescriptor) {
            RelationFieldDescriptor relationFieldDescriptor = (RelationFieldDescriptor) descriptorItem.getDescriptor();
            Object relationFieldValue = ReflectionUtils.invokeGetterByFieldName(descriptorItemName, mainEntity);
            int relatedEntitiesSize = 0;
            // On a delete transition the multiplicity limits are not applied and the new entities
            // are not linked back to the main entity.
            boolean isDeleteTransition = isDeleteTransition(transitionInstance);
            if(!isDeleteTransition) {
                // Existing related entities count as the collection size for to-many values, one
                // for a non-null single value and zero for null.
                if (relationFieldValue instanceof Collection) {
                    relatedEntitiesSize = ((Collection) relationFieldValue).size();
                } else if (relationFieldValue != null) {
                    relatedEntitiesSize = 1;
                }
                // Raises the count so the minimum multiplicity is reached. Example: minimum 3, one
                // existing entity, one requested gives 3 - 1 = 2 new entities.
                if (relationFieldDescriptor.getMinMultiplicity() != null
                        && relatedEntitiesSize + numberOfEntity < relationFieldDescriptor.getMinMultiplicity()) {
                    logger.error("ExecuteCreateRelatedEntityTrigger: Cannot create {} new entities! Relation field name: {}, minimum multiplicity: {}",
                            numberOfEntity, descriptorItemName, relationFieldDescriptor.getMinMultiplicity());
                    numberOfEntity = relationFieldDescriptor.getMinMultiplicity() - relatedEntitiesSize;
                    logger.error("{} new entities will be created!", numberOfEntity < 0 ? 0 : numberOfEntity);
                }
                // Applied after the minimum check, so the maximum wins when both limits apply.
                // Example: maximum 2 with two existing entities gives 2 - 2 = 0, and the creation
                // loop then does not run.
                if (relationFieldDescriptor.getMaxMultiplicity() != null
                        && relatedEntitiesSize + numberOfEntity > relationFieldDescriptor.getMaxMultiplicity()) {
                    logger.error("ExecuteCreateRelatedEntityTrigger: Cannot create {} new entities! Relation field name: {}, maximum multiplicity: {}",
                            numberOfEntity, descriptorItemName, relationFieldDescriptor.getMaxMultiplicity());
                    numberOfEntity = relationFieldDescriptor.getMaxMultiplicity() - relatedEntitiesSize;
                    logger.error("{} new entities will be created!", numberOfEntity < 0 ? 0 : numberOfEntity);
                }
            }
            // The new entities use the state machine of the relation's target descriptor, looked
            // up by descriptor id, and start with its initial transition.
            BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(relationFieldDescriptor.getTargetBusinessEntityId());
            StateMachine stateMachine = stateMachineManager.getStateMachineByIdOrDescriptorId(null, businessEntityDescriptor.getId());
            StateMachineTransition initialTransition = stateMachine.getInitialTransition();
            // This first entity is created before the loop so the precondition and page choice can
            // be checked on it; it becomes the first entity the loop processes.
            BusinessEntityHolder newEntity = businessEntityManager.createNewEntity(businessEntityDescriptor, new WebdpConversionContext(user.getLanguageCode()));
            if (newEntity != null) {
                // The precondition and user right are checked once, on the first entity only;
                // failing either aborts the whole function with a BaseException.
                if(!validateInitTransition(initialTransition, businessEntityDescriptor.getId(), executionContext.getUserId(), newEntity, ruleFiringContext)) {
                    throw new BaseException("New element cannot be created due to permission or business limitations");
                }
                WebdpPageId webdpPageId = configurationExecutionManager
                        .choosePage(initialTransition.getId(),
                                newEntity,
                                initialTransition.getStateMachineEntityId(),
                                RuleFiringContextFactory.createRuleFiringContext(executionContext),
                                false);
                // Decided once for all new entities: true when a page was chosen or the state
                // machine reports manual-choice printing or custom-parameter printing for the
                // initial transition.
                boolean continueExecutionOnWebSide = webdpPageId != null || stateMachineManager.isManualChoicePrinting(
                        stateMachineManager.getStateMachine(newEntity, executionContext.getEventId()).getStatMachineEntityId(),
                        newEntity.getBusinessEntityDescriptorId(), initialTransition.getId(), executionContext.getEventId()) || stateMachineManager.isCustomParameterHandlingPrinting(
                        stateMachineManager.getStateMachine(newEntity, executionContext.getEventId()).getStatMachineEntityId(),
                        newEntity.getBusinessEntityDescriptorId(), initialTransition.getId(), executionContext.getEventId());
                // With numberOfEntity zero or negative the loop does not run and the first created
                // entity is not processed further here.
                for(int i = 0; i < numberOfEntity; i++) {
                    try {
                        // Each later iteration works on a freshly created entity instead of the
                        // pre-created one.
                        if (i > 0) {
                            newEntity = businessEntityManager.createNewEntity(businessEntityDescriptor, new WebdpConversionContext(user.getLanguageCode()));
                        }
                        // setup relation
                        if(!isDeleteTransition) {
                            // Points the new entity's mappedBy field back at the main entity
                            // before its initial transition runs.
                            BusinessEntityUtils.setRelationOwner(relationFieldDescriptor.getTargetMappedBy(), newEntity, mainEntityClass, mainEntity);
                        }
                        // The copied context targets the new descriptor and its initial
                        // transition; refreshSourcePage is true only for the first entity (i ==
                        // 0).
                        StateMachineTransitionInstance initialTransitionInstance = executeInitialTransition(newEntity, initialTransition, mainEntity,
                                descriptorItem.getReferenceName(), relationFieldDescriptor.getTargetMappedBy(),
                                executionContext.copy(businessEntityDescriptor.getId(), null, initialTransition.getId(), null, null, false, false, false, executionContext.isExecutedFromJob()),
                                continueExecutionOnWebSide, i == 0, function.getId());
                        // auto assigment executed only when a transition execution request is not present
                        if(initialTransitionInstance != null ) {
                            // Reports generated by the new entity's initial transition are added
                            // to the parent transition's reports.
                            if (!initialTransitionInstance.getGeneratedReports().isEmpty()) {
                                transitionInstance.getGeneratedReports().addAll(initialTransitionInstance.getGeneratedReports());
                            }
                            // When the initial transition is left for the web side its requests
                            // are forwarded and the main entity is not linked here; otherwise the
                            // new entity is set on the main entity's relation field, and the main
                            // entity is saved only when setRelationOwner reports a change.
                            if(!initialTransitionInstance.getTransitionExecutionRequests().isEmpty()) {
                                transitionInstance.getTransitionExecutionRequests().addAll(initialTransitionInstance.getTransitionExecutionRequests());
                            } else if(!isDeleteTransition) {
                                if(BusinessEntityUtils.setRelationOwner(descriptorItem.getReferenceName(), mainEntity, initialTransitionInstance.getEntity().getClass(), initialTransitionInstance.getEntity())) {
                                    crudManager.saveBusinessEntityHolder(mainEntity, new MethodExecutionContext(executionContext.getUserId(), executionContext));
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failure for one entity is logged and swallowed, so the remaining
                        // entities are still created and the function itself does not fail.
                        logger.error("Executing initial transtion (entity descriptor id: " +
                                stateMachine.getBusinessEntityDescriptorId() + ") ended with exception!", e);
                        // try to get more log info about the exception
                        if (e instanceof RuleExecutionException) {
                            // When the exception or its direct cause is a RuleExecutionException,
                            // its rule log is written as well.
                            logger.error(((RuleExecutionException) e).getLog().toString());
                        } else if (e.getCause() instanceof RuleExecutionException) {
                            logger.error(((RuleExecutionException) e.getCause()).getLog().toString());
                        }
                    }
                }
            } else {
                // A null result from createNewEntity fails the function before any entity is
                // processed.
                throw new BaseException("Cannot create new entity! Business entity descriptor id: " + businessEntityDescriptor.getId());
            }
        }
        // Returns the transition's entity object, which may have been saved and relinked during
        // the loop.
        return transitionInstance.getEntity();
    }

    /**
     * Reads the transition definition anew on every call; callers in this class call it once per
     * use site, including once per page of related entities.
     */
    private boolean isDeleteTransition(StateMachineTransitionInstance transitionInstance) {
        StateMachineTransition transitionDef = stateMachineManager.getTransitionDefinition(transitionInstance);
        return transitionDef.isDeleteTransition();
    }

    /**
     * The precondition id is taken from the transition configuration only when both exist and the
     * id is non-empty; without one, only the user right decides.
     */
    private boolean validateInitTransition(StateMachineTransition transition, String businessEntityDescriptorId, Long userId, BusinessEntityHolder entity, RuleFiringContext ruleFiringContext) {
        Assert.notNull(transition);
        String preConditionId = transition.getConfiguration() != null && StringUtils.isNotEmpty(transition.getConfiguration().getPreConditionId())
                ? transition.getConfiguration().getPreConditionId() : null;
        if(StringUtils.isNotEmpty(preConditionId)) {
            // The precondition rule must return a Boolean; false rejects the creation without
            // consulting the authorization manager.
            boolean value =  (Boolean)ruleExecutor.fireRule(preConditionId, entity, ruleFiringContext);
            if(!value) {
                return false;
            }
        }
        // Reached only when there is no precondition or it returned true.
        return userAuthorizationManager.hasRightToEntityAndInitialTransition(userId, businessEntityDescriptorId);
    }

    /**
     * For an operation the reference id is the business method's full URL; an unknown URL fails
     * the assertion before anything is logged.
     */
    private Object executeOperation(Function function, StateMachineTransitionInstance transitionInstance, TransitionExecutionContext executionContext) {
        BusinessEntityHolder<?> entity = transitionInstance.getEntity();
        String fullUrl = function.getReferenceId();
        WebdpBusinessMethod<Serializable, Serializable> businessMethod = webdpBusinessMethodManager.getBusinessMethodByFullUrl(fullUrl);
        Assert.notNull(businessMethod, "BusinessMethod " + fullUrl + " does not exist!");
        Object result;
        try{
            // Start and finish are written both to the debug log and to the rule log; the finish
            // messages sit in the finally block so they are written even when the method throws.
            logger.debug("Operation business method {} started on entity {} with id {}",
                    function.getReferenceId(), (entity == null) ? "null" : entity.getBusinessEntityDescriptorId(),
                    (entity == null) ? "null" : entity.getId());
            ruleLogManager.logInNewTransaction(String.format("Operation business method %s started on entity %s with id %s",
                    function.getReferenceId(), (entity == null) ? "null" : entity.getBusinessEntityDescriptorId(), (entity == null) ? "null" : entity.getId()));
            // The method context is filled from the transition instance: function id and
            // parameters, entity info, event entity, navigation request, report parameters and
            // document list holder.
            MethodExecutionContext methodExecutionContext = new MethodExecutionContext(executionContext.getUserId(), executionContext);
            methodExecutionContext.setFunctionId(function.getId());
            methodExecutionContext.setMethodExecutionParameters(function.getParameters());
            methodExecutionContext.setEntityInfo(transitionInstance.getEntityInfo());
            methodExecutionContext.setEventEntity(transitionInstance.getEventEntity());
            methodExecutionContext.setNavigationRequest(transitionInstance.getNavigationRequest());
            methodExecutionContext.getAdditionalReportParameters().putAll(transitionInstance.getAdditionalReportParameters());
            methodExecutionContext.setDocumentListHolder(transitionInstance.getDocumentListHolder());
            result = businessMethodExecutor.executeMethod(entity, methodExecutionContext, businessMethod);
            // copying informationMessages to transition instance
            for (InformationMessage message : methodExecutionContext.getInformationMessages()) {
                // Each information message raised by the method is tagged with the transition and
                // function ids before it is added to the transition instance.
                message.setTransitionId(transitionInstance.getTransitionId());
                message.setFuncionId(function.getId());
                transitionInstance.getInformationMessages().add(message);
            }
            // nav request
            transitionInstance.setNavigationRequest(methodExecutionContext.getNavigationRequest());
            // The method's navigation request replaces the instance's, and its report parameters
            // are merged in, so later functions and the caller see both.
            transitionInstance.getAdditionalReportParameters().putAll(methodExecutionContext.getAdditionalReportParameters());
        } finally {
            logger.debug("Operation business method {} finished on entity {} with id {}",
                    function.getReferenceId(), (entity == null) ? "null" : entity.getBusinessEntityDescriptorId(),
                    (entity == null) ? "null" : entity.getId());
            ruleLogManager.logInNewTransaction(String.format("Operation business method %s finished on entity %s with id %s",
                    function.getReferenceId(), (entity == null) ? "null" : entity.getBusinessEntityDescriptorId(), (entity == null) ? "null" : entity.getId()));
        }
        return result;
    }

    /**
     * Runs in its own transaction; an entity that is not managed in that persistence context is
     * merged first (except on delete transitions), and calculation rules then get
     * copyEntityWithoutId true.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Object executeFunctionInNewTransaction(Function function, StateMachineTransitionInstance transitionInstance, TransitionExecutionContext executionContext) {
        if(!crudManager.contains(transitionInstance.getEntity()) && !isDeleteTransition(transitionInstance)) {
            transitionInstance.setEntity(merge((AuditedEntity) transitionInstance.getEntity()));
        }
        return executeFunction(function, transitionInstance, executionContext, true);
    }

    /**
     * Functions run in list order on the same transition instance; the first exception stops the
     * rest, and only the last function's result is returned (null for an empty list).
     */
    @Override
    public Object executeFunctions(List<Function> functions, StateMachineTransitionInstance transitionInstance, TransitionExecutionContext executionContext) {
        Object result = null;
        for (Function function : functions) {
            result = executeFunction(function, transitionInstance, executionContext);
            logger.debug("Function {} executed", function.getId());
        }
        return result;
    }

    /**
     * Runs the whole list in one new transaction after reloading the entity, so the functions work
     * on the database state plus the entity's transient fields.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Object executeFunctionsInNewTransaction(List<Function> functions, StateMachineTransitionInstance transitionInstance, TransitionExecutionContext executionContext) {
        fetchTransitionEntityFromDb(transitionInstance);
        return executeFunctions(functions, transitionInstance, executionContext);
    }

    /**
     * An entity without an id is left as it is; otherwise it is replaced by the database copy,
     * with transient fields copied over from the in-memory instance, so its other unsaved changes
     * are not used.
     */
    private void fetchTransitionEntityFromDb(StateMachineTransitionInstance transitionInstance) {
        if(transitionInstance.getEntity().getId() != null) {
            AuditedEntity fetchedEntity = crudManager.find((Class) transitionInstance.getEntity().getClass(), transitionInstance.getEntity().getId());
            BusinessEntityUtils.copyTransientFields(transitionInstance.getEntity(), fetchedEntity);
            transitionInstance.setEntity(fetchedEntity);
        }
    }

    /**
     * Reloads a Set of relations
     *
     * @param transitionInstance state machine transition instance
     * @param relationNames set of relations
     * @param executionContext source transition execution context
     * @param functionId function id for transition execution request
     * @return the entity in the transition instance
     */
    private BusinessEntityHolder executeRelationsStateTrigger(StateMachineTransitionInstance transitionInstance,
                                                              List<String> relationNames,
                                                              TransitionExecutionContext executionContext,
                                                              Long functionId) {
        BusinessEntityHolder<?> entity = transitionInstance.getEntity();
        BusinessEntityDescriptor entityDescriptor = businessEntityManager.getBusinessEntityById(entity.getBusinessEntityDescriptorId());
        // The descriptor items are matched against the requested names; an unknown name or a
        // non-relation item aborts the function.
        Set<BusinessEntityDescriptorItem> items = businessEntityManager.getBusinessEntityItems(entityDescriptor.getId());
        // check if any of the relation names are invalid
        List<BusinessEntityDescriptorItem> relationItems = validateRelationNames(entity, relationNames, entityDescriptor, items);
        // toMany relations first, then in alphabetical order
        Collections.sort(relationItems, new RelatedEntityItemComparator());

        // Maps descriptor id to state machine for this call only, so related entities of the same
        // type share one lookup.
        Map<String, StateMachine> stateMachineCache = new HashMap<>();
        // Set when any relation had related entities, and it makes the main entity reload at the
        // end.
        boolean relationChanged = false;
        // Once a related transition returns execution requests, later related entities are not
        // executed here; each later relation that has entities only gets one request for the web
        // side and is skipped.
        boolean generateTransExecRequests = false;
        relationLoop:
        for (BusinessEntityDescriptorItem relation : relationItems) {
            RelationFieldDescriptor relationDescriptor = (RelationFieldDescriptor) relation.getDescriptor();
            // param1 binds the main entity's id in both the count query and the select query.
            Map<String, Object> params = new HashMap<>(1);
            params.put("param1", entity.getId());

            int count;
            // To-one relations skip the count query and are treated as one row; the select then
            // returns zero or one entity.
            if (relationDescriptor != null
                    && (BusinessEntityRelationType.ONE_TO_ONE.equals(relationDescriptor.getRelationType())
                    || BusinessEntityRelationType.MANY_TO_ONE.equals(relationDescriptor.getRelationType()))) {
                count = 1;
            } else {
                count = getCountOfRelatedEntities(entityDescriptor, relation, transitionInstance, params);
            }

            if (count > 0) {
                // there are related entities to refresh
                int startIndex = 0; // used for paging

                while (startIndex < count) {
                    // Pages of at most 1000 rows. Example: a count of 2500 gives pages starting at
                    // 0, 1000 and 2000 with sizes 1000, 1000 and 500.
                    int queryCount = Math.min(1000, (count - startIndex));

                    List<AuditedEntity> relatedEntities = getRelatedEntities(entityDescriptor, relation,
                            transitionInstance, params, startIndex, queryCount);

                    // The start index advances before the page is handled, so a page with no rows
                    // still moves the loop forward.
                    startIndex += queryCount;
                    if(CollectionUtils.isNotEmpty(relatedEntities)) {
                        // After that switch the relation must be to-one; one request naming the
                        // main entity and the relation replaces executing its related entities,
                        // and its remaining pages are skipped.
                        if(generateTransExecRequests) {
                            Assert.isTrue(BusinessEntityRelationType.isToOneRelationType(relationDescriptor.getRelationType()), "ToOne association expected!");
                            transitionInstance.getTransitionExecutionRequests().add(TransitionExecutionRequestFactory
                                    .createForToOneRelatedEntityAutoTransition(
                                            entity.getId(),
                                            entity.getBusinessEntityDescriptorId(),
                                            relation.getReferenceName(), functionId));
                            continue relationLoop;
                        } else {
                            for (BusinessEntityHolder<?> relatedEntity : relatedEntities) {
                                StateMachine stateMachine = null;
                                // Reuses the state machine already found for the related entity's
                                // descriptor.
                                if (stateMachineCache.containsKey(relatedEntity.getBusinessEntityDescriptorId())) {
                                    stateMachine = stateMachineCache.get(relatedEntity.getBusinessEntityDescriptorId());
                                } else {
                                    stateMachine = stateMachineManager.getStateMachine(relatedEntity, null);
                                    stateMachineCache.put(relatedEntity.getBusinessEntityDescriptorId(), stateMachine);
                                }
                                // searching and executing the auto transition
                                AutoTransitionInstanceHolder autoTransitionInstanceHolder = getAutoTransition(relatedEntity, stateMachine, executionContext);
                                // No holder means the entity's state is not in the state machine,
                                // the state has no transition list, an auto transition lacks
                                // configuration, or two auto transitions matched.
                                if (autoTransitionInstanceHolder == null) {
                                    continue;
                                }
                                StateMachineTransition effectiveAutoTransition = autoTransitionInstanceHolder.getStateMachineTransition();
                                // A holder without a transition means no auto transition applies,
                                // so the related entity is left as it is.
                                if (effectiveAutoTransition != null) {
                                    try {
                                        // The related transition is either finished here or
                                        // returned unfinished with a request for the web side;
                                        // null means it was dropped because the chain involves a
                                        // to-many relation.
                                        StateMachineTransitionInstance relatedTransitionInstance = executeTransition(relatedEntity,
                                                effectiveAutoTransition, transitionInstance,
                                                autoTransitionInstanceHolder.getExecutionContext(), relation, functionId);

                                        if (relatedTransitionInstance != null) {
                                            if (!relatedTransitionInstance.getGeneratedReports().isEmpty()) {
                                                transitionInstance.getGeneratedReports().addAll(relatedTransitionInstance.getGeneratedReports());
                                            }
                                            // Receiving requests here switches the rest of this
                                            // call to request-only mode through
                                            // generateTransExecRequests.
                                            if (!relatedTransitionInstance.getTransitionExecutionRequests().isEmpty()) {
                                                generateTransExecRequests = true;
                                                transitionInstance.getTransitionExecutionRequests().addAll(relatedTransitionInstance.getTransitionExecutionRequests());
                                            }
                                            transitionInstance.getInformationMessages().addAll(relatedTransitionInstance.getInformationMessages());
                                            // Each related instance overwrites the navigation
                                            // request, so the last related entity processed
                                            // decides it.
                                            transitionInstance.setNavigationRequest(relatedTransitionInstance.getNavigationRequest());
                                            transitionInstance.getAdditionalReportParameters().putAll(relatedTransitionInstance.getAdditionalReportParameters());

                                        }
                                    } catch (Exception e) {
                                        relatedEntity = null;
                                        // A failed related transition is logged and the loop
                                        // continues with the next related entity, so one failure
                                        // does not stop the trigger.
                                        logger.error("Executing autoTransition '" + effectiveAutoTransition.getId() +
                                                "' (entity descriptor id: " + stateMachine.getBusinessEntityDescriptorId() + ") ended with exception!", e);
                                        // try to get more log info about the exception
                                        if (e instanceof RuleExecutionException) {
                                            logger.error(((RuleExecutionException) e).getLog().toString());
                                        } else if (e.getCause() instanceof RuleExecutionException) {
                                            logger.error(((RuleExecutionException) e.getCause()).getLog().toString());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Marked even when no related transition actually ran, as long as the relation had
                // rows.
                relationChanged = true;
            }
        }
        // The main entity is reloaded only when some relation had rows, it is an AuditedEntity and
        // it is not flagged deleted.
        if (relationChanged && entity instanceof AuditedEntity) {
            if (!BooleanUtils.toBoolean(((AuditedEntity)entity).isDeleted())) {
                AuditedEntity auditedEntity = (AuditedEntity) entity;
                if (!crudManager.contains(entity)) {
                    // A detached entity is replaced by the copy found by id; when none is found
                    // the in-memory object is returned.
                    BusinessEntityHolder fetchedEntity = (BusinessEntityHolder) crudManager.getEntityManager().find(entity.getClass(), entity.getId());
                    if (fetchedEntity != null) {
                        entity = fetchedEntity;
                    }
                } else {
                    // A managed entity is refreshed in place, discarding in-memory state that the
                    // related transitions may have made stale.
                    crudManager.getEntityManager().refresh(entity);
                }
            }
        }
        return entity;
    }

    /**
     * Gets related entities
     *
     * @param entityDescriptor entity descriptor
     * @param relation related business entity item
     * @param params query params
     * @param startIndex pointer to the first element of the result list to
     *                   return
     * @param queryCount the maximum number of elements to return
     * @return the result list
     */
    private List<AuditedEntity> getRelatedEntities(BusinessEntityDescriptor entityDescriptor,
                                                   BusinessEntityDescriptorItem relation,
                                                   StateMachineTransitionInstance transitionInstance,
                                                   Map<String, Object> params,
                                                   int startIndex,
                                                   int queryCount) {

        List<AuditedEntity> relatedEntities;

        // Outside delete transitions the related rows come from a paged JPQL join that uses the
        // descriptor's Java class simple name as the entity name.
        if(!isDeleteTransition(transitionInstance)) {
            StringBuilder selectQueryBuilder = new StringBuilder();
            selectQueryBuilder.append("SELECT relatedEntity").append(" FROM ")
                    .append(entityDescriptor.getJavaClass().getSimpleName()).append(" entity")
                    .append(" JOIN entity.").append(relation.getReferenceName())
                    .append(" AS relatedEntity").append(" WHERE entity.id = :param1");

            relatedEntities = new ArrayList<>();
            for (AuditedEntity auditedEntity : crudManager.runJPQLQuery(selectQueryBuilder.toString(), AuditedEntity.class,
                    params, startIndex, queryCount)) {
                // Each row is passed through getEntityImplementation before being returned.
                relatedEntities.add((AuditedEntity) BusinessEntityUtils.getEntityImplementation(auditedEntity));
            }
        } else {
            // On a delete transition the related entity is read through the getter of the
            // in-memory entity instead of a query; only to-one relations are allowed, and because
            // their count is one a single page is read.
            RelationFieldDescriptor relationDescriptor = (RelationFieldDescriptor)relation.getDescriptor();
            if(!BusinessEntityRelationType.isToOneRelationType(relationDescriptor.getRelationType())) {
                // Thrown for to-many relations configured on a delete transition's refresh
                // trigger.
                throw new BaseException("The entity refresher function on delete transitions must be used on 1-1 or N-1 associations!");
            }
            relatedEntities = Lists.newArrayList();
            AuditedEntity relationEntity = (AuditedEntity)ReflectionUtils.invokeGetterByFieldName(relation.getReferenceName(), transitionInstance.getEntity());
            if(relationEntity != null) {
                relatedEntities.add(relationEntity);
            }
        }

        return relatedEntities;
    }

    private int getCountOfRelatedEntities(BusinessEntityDescriptor entityDescriptor,
                                          BusinessEntityDescriptorItem relation,
                                          StateMachineTransitionInstance transitionInstance,
                                          Map<String, Object> params) {
        StringBuilder countQueryBuilder = new StringBuilder();
        // Counts the rows of the same join the select query pages through; only to-many relations
        // reach this method.
        countQueryBuilder.append("SELECT COUNT(relatedEntity.id)").append(" FROM ")
                .append(entityDescriptor.getJavaClass().getSimpleName()).append(" entity")
                .append(" JOIN entity.").append(relation.getReferenceName())
                .append(" AS relatedEntity")
                .append(" WHERE entity.id = :param1");

        // The first row of the result is converted through its string form into an int.
        int count = new Integer(crudManager.runJPQLQuery(countQueryBuilder.toString(), params).get(0).toString());

        return count;
    }

    /**
     * Util for executing the transition of a related entity
     *
     * @param entity related entity for the transition
     * @param transition state machine transition
     * @param parentTransitionInstance source state machine transition instance
     * @param executionContext transition execution context
     * @param relationItem related entity descriptor item
     * @return the created transition instance if the execution succeeded
     */
    private StateMachineTransitionInstance executeTransition(BusinessEntityHolder<?> entity,
                                                             StateMachineTransition transition,
                                                             StateMachineTransitionInstance parentTransitionInstance,
                                                             TransitionExecutionContext executionContext,
                                                             BusinessEntityDescriptorItem relationItem,
                                                             Long functionId) {
        // The root relation type is the one stored on the parent instance, or this relation's type
        // when the parent has none, so nested triggers keep the type of the first relation in the
        // chain.
        BusinessEntityRelationType relationType = ((RelationFieldDescriptor) relationItem.getDescriptor()).getRelationType();
        BusinessEntityRelationType rootRelationType = parentTransitionInstance.getRootAssocEntityExecutionRelationType() == null
                ? relationType : parentTransitionInstance.getRootAssocEntityExecutionRelationType();
        // The transition goes to the web side when it is an auto transition with a page or the
        // state machine reports manual-choice or custom-parameter printing for it.
        boolean continueExecutionOnWebSide = transition.isAutoWithPage() || stateMachineManager.isManualChoicePrinting(
                stateMachineManager.getStateMachine(entity, executionContext.getEventId()).getStatMachineEntityId(),
                entity.getBusinessEntityDescriptorId(), transition.getId(), executionContext.getEventId())
                || stateMachineManager.isCustomParameterHandlingPrinting(
                stateMachineManager.getStateMachine(entity, executionContext.getEventId()).getStatMachineEntityId(),
                entity.getBusinessEntityDescriptorId(), transition.getId(), executionContext.getEventId());
        // Web-side continuation is not offered through to-many relations. Example: a parent
        // reached over a to-many relation marks the root as to-many, so a web-side transition on a
        // to-one child is dropped as well.
        if(continueExecutionOnWebSide
                && (isToManyRelationType(relationType) || isToManyRelationType(rootRelationType))) {
            return null;
        }
        // elinditjuk a tranziciot
        StateMachineTransitionInstance transitionInstance = stateMachineManager.startTransition(entity, null,
                transition.getId(), executionContext, false);
        // The related instance starts with a fresh EntityInfo and inherits the root relation type
        // and the parent's navigation request.
        transitionInstance.setEntityInfo(new EntityInfo());
        //setting root relation type
        transitionInstance.setRootAssocEntityExecutionRelationType(rootRelationType);
        transitionInstance.setNavigationRequest(parentTransitionInstance.getNavigationRequest());
        // The started transition is left unfinished; the request refers to the parent entity and
        // the relation name, not to the related entity itself.
        if(continueExecutionOnWebSide) {
            transitionInstance.getTransitionExecutionRequests().add(TransitionExecutionRequestFactory
                    .createForToOneRelatedEntityAutoTransition(
                            parentTransitionInstance.getEntity().getId(),
                            parentTransitionInstance.getEntity().getBusinessEntityDescriptorId(),
                            relationItem.getReferenceName(), functionId));
            return transitionInstance;
        } else {
            // Otherwise the transition is completed server-side in the current transaction.
            return stateMachineManager.finishTransition(transitionInstance, executionContext);
        }
    }

    /**
     * Starts the initial transition of a newly created entity; unlike executeTransition it clears
     * the root relation type and never drops the transition for to-many relations.
     */
    private StateMachineTransitionInstance executeInitialTransition(BusinessEntityHolder<?> entity,
                                                             StateMachineTransition transition,
                                                                    BusinessEntityHolder<?> mainEntity,
                                                                    String mainEntityRelationFieldName,
                                                                    String newEntityTargetFieldName,
                                                             TransitionExecutionContext executionContext,
                                                                    boolean continueExecutionOnWebSide,
                                                                    boolean refreshSourcePage,
                                                                    Long functionId) {
        // elinditjuk a tranziciot
        StateMachineTransitionInstance transitionInstance = stateMachineManager.startTransition(entity, null,
                transition.getId(), executionContext, false);
        transitionInstance.setEntityInfo(new EntityInfo());
        transitionInstance.setRootAssocEntityExecutionRelationType(null);
        // For the web side the request carries the new entity's descriptor, the main entity's id
        // and descriptor, both relation field names, the refresh flag and the function id.
        if(continueExecutionOnWebSide) {
            transitionInstance.getTransitionExecutionRequests().add(TransitionExecutionRequestFactory
                    .createForCreateEntityTransition(
                            entity.getBusinessEntityDescriptorId(),
                            mainEntity.getId(), mainEntity.getBusinessEntityDescriptorId(), transition.getId(),
                            mainEntityRelationFieldName, newEntityTargetFieldName,
                            refreshSourcePage, null, functionId));
            return transitionInstance;
        } else {
            // Otherwise the initial transition is finished here, which is when the new entity gets
            // its first state.
            return stateMachineManager.finishTransition(transitionInstance, executionContext);
        }
    }

    /**
     * Returns the matching items in the iteration order of the item set; the caller sorts them
     * afterwards.
     */
    private List<BusinessEntityDescriptorItem> validateRelationNames(BusinessEntityHolder<?> entity,
                                                                     List<String> relationNames, BusinessEntityDescriptor entityDescriptor,
                                                                     Set<BusinessEntityDescriptorItem> items) {
        // Starts with all requested names and removes each one found, so whatever remains is
        // unknown to the descriptor.
        Set<String> invalidRelationNames = new HashSet<>(relationNames);
        List<BusinessEntityDescriptorItem> relationItems = new ArrayList<>(relationNames.size());
        for (BusinessEntityDescriptorItem item : items) {
            if (invalidRelationNames.contains(item.getReferenceName())) {
                // A name that matches an item of another field type fails immediately, before the
                // remaining items are checked.
                if (!FieldType.RelationField.name().equals(item.getFieldType())) {
                    throw new BaseException("Cannot refresh the relation '"
                            + item.getReferenceName() + "' of entity '"
                            + entityDescriptor.getId() + "' because it is not a relation!");
                }

                invalidRelationNames.remove(item.getReferenceName());
                relationItems.add(item);
            }
        }

        // All missing names are reported together in one message.
        if (!invalidRelationNames.isEmpty()) {
            throw new BaseException("Cannot find the following relations of entity '"
                    + entityDescriptor.getId() + "' to refresh: "
                    + invalidRelationNames);
        }

        return relationItems;
    }

    /**
     * Parses relationsToRefresh as a comma-separated list, stripping at most one leading and one
     * trailing double quote from each part and dropping empty parts and duplicates while keeping
     * order. Example: "\"orders\",items,,\"orders\"" gives [orders, items]. Spaces are not
     * trimmed, so " items" keeps its leading space.
     */
    private List<String> getTriggerableRelationNames(Function function) {
        List<String> names = new ArrayList<>();

        if (function.getParameters() != null) {
            String parameterAsString = (String)function.getParameters().get("relationsToRefresh");

            if (StringUtils.isNotEmpty(parameterAsString)) {
                String[] tmp = parameterAsString.split(",");
                String param;
                if(tmp != null) {
                    for (int i = 0; i < tmp.length; i++) {
                        param = tmp[i];
                        if (StringUtils.isNotEmpty(param)) {
                            int start = param.startsWith("\"") ? 1 : 0;
                            int end = param.endsWith("\"") ? param.length() - 1 : param.length();

                            param = param.substring(start, end);
                            if (StringUtils.isNotEmpty(param) && !names.contains(param)) {
                                names.add(param);
                            }
                        }
                    }
                }
            }
        }

        return names;
    }

    /**
     * Picks the single auto transition of the entity's current state whose precondition holds; a
     * transition without a precondition always counts. Example: A fails its precondition and B has
     * none, so B is returned; if A also passed, the warning is logged and null is returned.
     */
    public AutoTransitionInstanceHolder getAutoTransition(BusinessEntityHolder<?> entity, StateMachine stateMachine, TransitionExecutionContext executionContext) {
        StateMachineState state = stateMachine.getState(entity.getState());
        if(state != null) {
            if(state.getTransitions() != null) {
                // Only transitions marked auto are candidates, in the order of the state's
                // transition list.
                List<StateMachineTransition> autoTransitionsList = state.getTransitions().stream().filter(input -> input.isAuto()).collect(Collectors.toList());
                StateMachineTransition effectiveAutoTransition = null;
                TransitionExecutionContext effectiveExecutionContext = null;
                for (StateMachineTransition autoTransition : autoTransitionsList) {
                    TransitionConfiguration autoTransitionConfiguration = autoTransition.getConfiguration();
                    // One auto transition without configuration ends the whole search with null,
                    // even if another candidate would match.
                    if(autoTransitionConfiguration == null) {
                        logger.error("AutotransitionConfiguration for '"+autoTransition+"' cannot be null");
                        return null;
                    }
                    // The copied context targets the entity and the candidate transition, and it
                    // needs a non-null entity id.
                    effectiveExecutionContext = executionContext.copy(entity.getBusinessEntityDescriptorId(), entity.getId().toString(), autoTransition.getId(), null, null, false, false, false, executionContext.isExecutedFromJob());
                    // van e autotranzícóhoz  precondition
                    if(autoTransitionConfiguration.getPreConditionId() != null) {
                        // teljesül e a precondition?
                        boolean preConditionFulfilled = stateMachineManager.firePreCondition(autoTransitionConfiguration.getPreConditionId(), entity, createRuleFiringContext(null, effectiveExecutionContext, true));
                        // A candidate whose precondition fails is skipped and the search goes on.
                        if(!preConditionFulfilled) {
                            logger.debug("AutoTransition "+autoTransition + "'s preconditon not fulfilled");
                            continue;
                        }
                    }
                    // A second matching candidate makes the choice ambiguous, so the search stops
                    // and no transition is returned.
                    if(effectiveAutoTransition != null) {
                        logger.warn("AutoTransition "+effectiveAutoTransition + " and "+ autoTransition + " both preconditon fulfilled. Can not determine next state. Other autotransition precondition evaluation skipped. Transition stopped.");
                        return null;
                    }
                    effectiveAutoTransition = autoTransition;
                }
                // Reached even when nothing matched, in which case the holder carries a null
                // transition.
                return new AutoTransitionInstanceHolder(effectiveAutoTransition, null, effectiveExecutionContext);
            }
        }
        return null;
    }

    /**
     * The document list holder is copied only when a transition instance is given;
     * getAutoTransition passes null, so precondition rules get none.
     */
    private RuleFiringContextImpl createRuleFiringContext(StateMachineTransitionInstance transitionInstance, TransitionExecutionContext executionContext, boolean copyEntityWithoutId) {
        RuleFiringContextImpl context = RuleFiringContextFactory.createRuleFiringContext(executionContext, transitionInstance);
        context.setCopyEntityWithoutId(copyEntityWithoutId);
        if(transitionInstance != null) {
            context.setDocumentListHolder(transitionInstance.getDocumentListHolder());
        }
        return context;    }

    /**
     * Orders relation items with to-many relations first and by reference name within each group.
     * Example: "b" one-to-many and "a" many-to-one sort as b, a.
     */
    private static class RelatedEntityItemComparator implements Comparator<BusinessEntityDescriptorItem> {

        @Override
        public int compare(BusinessEntityDescriptorItem o1, BusinessEntityDescriptorItem o2) {
            // válaszanak a toManyRelationok sorrendje alapján.
            boolean isToManyRelation1 = isToManyRelationType(((RelationFieldDescriptor)o1.getDescriptor()).getRelationType());
            boolean isToManyRelation2 = isToManyRelationType(((RelationFieldDescriptor)o2.getDescriptor()).getRelationType());
            // Every item must carry a RelationFieldDescriptor; validateRelationNames guarantees
            // this for the items sorted here.
            if(isToManyRelation1 != isToManyRelation2) {
                return isToManyRelation1 ? -1 : 1;
            }
            // ha nincs különbség, akkor alfabetikus sorrendbe rendezem
            return o1.getReferenceName().compareTo(o2.getReferenceName());
        }
    }
}
