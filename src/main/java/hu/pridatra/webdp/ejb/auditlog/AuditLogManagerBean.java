/*
 * Decides whether an audit event is recorded, builds the AuditLog entity and saves it, and reads
 * Hibernate Envers revisions back for comparison. Every logging path first runs isLogEnabled,
 * which checks the global property, then the entity descriptor's flags, then the state machine
 * transition's flag. Login, logout and viewed entries are saved at once. Transition events are
 * fired as AuditLogCreateEvent, and AuditLogCreator saves them after the surrounding transaction
 * succeeds by calling back into createAndSaveAuditLog. For finished transitions the entry stores
 * an Envers revision id, which getHistoryRecordsToCompare later uses to load that revision and the
 * one before it.
 */
package hu.pridatra.webdp.ejb.auditlog;

import hu.pridatra.webdp.api.auditlog.AuditLogManager;
import hu.pridatra.webdp.api.auditlog.AuditLogManagerRemote;
import hu.pridatra.webdp.api.auditlog.BasicAuditLogParameters;
import hu.pridatra.webdp.api.auditlog.EntityRelatedAuditLogParameters;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.exception.ValidationException;
import hu.pridatra.webdp.api.exception.ValidationMessage;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.model.AuditLog;
import hu.pridatra.webdp.model.RevisionInfo;
import hu.pridatra.webdp.model.UniversalLanguage;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.AuditLogEventType;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.filter.FilterUtil;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.EntityUtils;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.StringUtils;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;

import org.hibernate.envers.AuditReader;
import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.envers.RevisionType;
import org.hibernate.envers.query.AuditEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(value = {AuditLogManager.class})
@Remote(value = {AuditLogManagerRemote.class})
public class AuditLogManagerBean extends AbstractManager implements AuditLogManager {

    // Only loadRelatedEntities logs, when a related history entity cannot be found.
    private static final Logger logger = LoggerFactory.getLogger(AuditLogManagerBean.class);

    @EJB
    BusinessEntityManager businessEntityManager;
    @EJB
    StateMachineManager stateMachineManager;
    @EJB
    UniversalLanguageManager universalLanguageManager;
    @Inject
    private Event<AuditLogCreateEvent> event;

    // Global switch. It stays false until init runs, and while it is false no logging path stores
    // anything.
    private boolean isLogEnabled = false;

    @PostConstruct
    public void init() {
        // Only the text "true", in any letter case, turns logging on, and a missing property falls
        // back to "false". For example "TRUE" enables logging and "yes" does not.
        isLogEnabled = "true".equalsIgnoreCase(ApplicationProperties.getProperty("enable_auditlog", "false"));
    }

    @Override
    public AuditLog save(AuditLog entity, MethodExecutionContext executionContext){
        Assert.notNull(entity, "entity must be not null!");
        // The state machine id comes from the transition context when there is one. Otherwise null
        // is passed to the state machine lookup together with the descriptor id.
        String stateMachineId = executionContext.getTransitionExecutionContext() != null ? executionContext.getTransitionExecutionContext().getStateMachineId() : null;
        if (isLogEnabled(entity.getEventType(), entity.getBusinessEntityDescriptor(), entity.getTransitionId(), stateMachineId)) {
            return saveAuditLog(entity, executionContext);
        } else {
            return null;
        }
    }

    // Save step shared by every path: it checks field presence against the event type, then
    // persists through AbstractManager.save.
    private AuditLog saveAuditLog(AuditLog entity, MethodExecutionContext executionContext) {
        Assert.notNull(entity, "entity must be not null!");
        validate(entity);
        return super.save(entity, executionContext);
    }

    // Each step either returns or throws. Global flag off gives false, and a missing eventType
    // raises a validation error. LOGIN or LOGOUT gives true without any entity. Any other type
    // requires a descriptor id whose enableAuditLog is TRUE. Example: TRANSITION_FINISHED on a
    // descriptor with auditing on, for transition "approve" whose own flag is true, gives true.
    // The same event on a descriptor with auditing off gives false before the transition is looked
    // up.
    private boolean isLogEnabled(AuditLogEventType eventType, String entityDescriptor, String transitionId, String stateMachineId) {
        if (!isLogEnabled) {
            return false;
        }
        if (eventType == null) {
            ValidationException exception = new ValidationException();
            exception.addValidationMessage(createMandatoryValidationMessage("eventType"));
            throw exception;
        }
        if (AuditLogEventType.LOGIN.equals(eventType) || AuditLogEventType.LOGOUT.equals(eventType)) {
            return true;
        } else {
            if (entityDescriptor == null) {
                ValidationException exception = new ValidationException();
                exception.addValidationMessage(createMandatoryValidationMessage("businessEntityDescriptor"));
                throw exception;
            }
            BusinessEntityDescriptor entityDescriptorEntity = getBusinessEntityDescriptor(entityDescriptor);
            // A null enableAuditLog counts as false because of the Boolean.TRUE comparison.
            if (!Boolean.TRUE.equals(entityDescriptorEntity.getEnableAuditLog())) {
                return false;
            } if (AuditLogEventType.ENTITY_VIEWED.equals(eventType) && entityDescriptorEntity.getEnableEntityViewedAuditlog()) {
                return true;
            }else {
                if (StringUtils.isEmpty(transitionId)) {
                    ValidationException exception = new ValidationException();
                    exception.addValidationMessage(createMandatoryValidationMessage("transitionId"));
                    throw exception;
                }
                // Gives true only when the named transition exists on the resolved state machine
                // and has its own audit flag set. An unknown transitionId gives false, not an
                // error.
                StateMachine stateMachine = stateMachineManager.getStateMachineByIdOrDescriptorId(stateMachineId, entityDescriptor);
                StateMachineTransition transition = stateMachine.getTransition(transitionId);
                return transition != null && transition.getEnableAuditLog();
            }
        }
    }

    // Login and logout entries must not reference a module, descriptor, entity or transition,
    // while every other type requires moduleId and entityId. A descriptor id is not checked here
    // for those types because isLogEnabled already demands it before any save.
    private void validate(AuditLog entity) {
        ValidationException exception = new ValidationException();
        if (AuditLogEventType.LOGIN.equals(entity.getEventType()) || AuditLogEventType.LOGOUT.equals(entity.getEventType())) {
            if (StringUtils.isNotEmpty(entity.getModuleId())) {
                exception.addValidationMessage(createMustBeNullValidationMessage("moduleId"));
            }
            if (entity.getBusinessEntityDescriptor() != null) {
                exception.addValidationMessage(createMustBeNullValidationMessage("businessEntityDescriptor"));
            }
            if (StringUtils.isNotEmpty(entity.getEntityId())) {
                exception.addValidationMessage(createMustBeNullValidationMessage("entityId"));
            }
            if (StringUtils.isNotEmpty(entity.getTransitionId())) {
                exception.addValidationMessage(createMustBeNullValidationMessage("transitionId"));
            }
        } else {
            if (StringUtils.isEmpty(entity.getModuleId())) {
                exception.addValidationMessage(createMandatoryValidationMessage("moduleId"));
            }
            if (StringUtils.isEmpty(entity.getEntityId())) {
                exception.addValidationMessage(createMandatoryValidationMessage("entityId"));
            }
        }
        // All problems go into one exception, which is passed to throwThis only at the end, so a
        // single save can report several fields.
        exception.throwThis();
    }

    // Pairs the field name and a label key of the form "wdp/AuditLog/<field>" with the generic
    // mandatory-value key. For example "entityId" gets the label "wdp/AuditLog/entityId".
    private ValidationMessage createMandatoryValidationMessage(String fieldName){
        return new ValidationMessage(fieldName, "wdp/AuditLog/" + fieldName,
                "wdp/obligatoryWithoutParams", new Object[0]);
    }

    // Uses the same label scheme as the mandatory message, paired with the must-be-null key used
    // for login and logout entries.
    private ValidationMessage createMustBeNullValidationMessage(String fieldName){
        return new ValidationMessage(fieldName, "wdp/AuditLog/" + fieldName,
                "wdp/mustBeNull", new Object[0]);
    }

    // Login entries are saved at once in this call, not deferred like transition events, and run
    // as the user named in the parameters.
    public void logLoginEvent(BasicAuditLogParameters context) {
        if (isLogEnabled(AuditLogEventType.LOGIN, null, null, null)) {
            AuditLog entity = createNewAuditLog(AuditLogEventType.LOGIN, context);
            saveAuditLog(entity, createMethodExecutionContext(context));
        }
    }

    // Mirrors logLoginEvent for logout.
    public void logLogoutEvent(BasicAuditLogParameters context) {
        if (isLogEnabled(AuditLogEventType.LOGOUT, null, null, null)) {
            AuditLog entity = createNewAuditLog(AuditLogEventType.LOGOUT, context);
            saveAuditLog(entity, createMethodExecutionContext(context));
        }
    }

    // A started transition is never a delete, so isDelete is always false here.
    @Override
    public void logTransitionStartedEvent(EntityRelatedAuditLogParameters context) {
        fireAuditLogCreateEvent(AuditLogEventType.TRANSITION_STARTED, context, false);
    }

    @Override
    public void logTransitionFinishedEvent(EntityRelatedAuditLogParameters context, boolean isDelete) {
        fireAuditLogCreateEvent(AuditLogEventType.TRANSITION_FINISHED, context, isDelete);
    }

    // The enablement check runs now, inside the business transaction. The entry is only built when
    // AuditLogCreator receives the event after commit, and createAndSaveAuditLog checks enablement
    // again at that point.
    private void fireAuditLogCreateEvent(AuditLogEventType eventType, EntityRelatedAuditLogParameters context, boolean isDelete) {
        if (isLogEnabled(eventType, context.getBusinessEntityDescriptorId(), context.getTransitionId(), context.getStateMachineId())) {
            event.fire(new AuditLogCreateEvent(context, eventType, isDelete));
        }
    }
    
    // Returns without logging when there is no entity id but an eventId is given. Otherwise the
    // entry is built and saved at once, through the same enablement checks as other events.
    public void logEntityViewedEvent(EntityRelatedAuditLogParameters context, Long eventId){
        if(context.getEntityId() == null && eventId != null){
            return;
        }
        createAndSaveAuditLog(context,AuditLogEventType.ENTITY_VIEWED, false);
    }

    // Extends the basic entry with transition, entity, descriptor, module and system ids. The
    // module id is read from the descriptor's business module, so the descriptor id must resolve.
    // When both descriptor and transition ids have text, the transition's universal-language texts
    // are stored as XML built from their map.
    private AuditLog createNewAuditLog(AuditLogEventType eventType, EntityRelatedAuditLogParameters context, boolean isDelete) {
        // The cast selects the two-argument overload below, which sets the fields shared by every
        // event type.
        AuditLog entity = createNewAuditLog(eventType, (BasicAuditLogParameters)context);

        String businessEntityDescriptorId = context.getBusinessEntityDescriptorId();
        String transitionId = context.getTransitionId();
        entity.setTransitionId(transitionId);
        entity.setEntityId(context.getEntityId());
        entity.setBusinessEntityDescriptor(businessEntityDescriptorId);
        entity.setModuleId(getBusinessEntityDescriptor(businessEntityDescriptorId).getBusinessModuleEntity().getId());
        entity.setSystemId(context.getSystemId());
        if (StringUtils.isNotEmpty(businessEntityDescriptorId) && StringUtils.isNotEmpty(transitionId)) {
            UniversalLanguage universalLanguage = getUniversalLanguage(businessEntityDescriptorId, transitionId, context.getStateMachineId());
            if (universalLanguage != null) {
                entity.setTransitionUnivValues(EntityUtils.toXml(universalLanguage.convertToMap()));
            }
        }
        // Only finished transitions get a revision id, and getHistoryRecordsToCompare returns null
        // for any other type.
        if(AuditLogEventType.TRANSITION_FINISHED.equals(eventType)) {
            entity.setHistoryEntityId(getHistoryEntityId(context, isDelete));
        }

        return entity;
    }

    // Base entry for every event. It starts in the CREATED state of the default state machine and
    // records the workstation and server addresses.
    private AuditLog createNewAuditLog(AuditLogEventType eventType, BasicAuditLogParameters context) {
        AuditLog entity = new AuditLog();
        entity.setState(DefaultStateMachine.Status.CREATED.toString());
        entity.setEventType(eventType);
        entity.setWorkstationIpAddress(context.getWorkstationIpAddress());
        entity.setServerIpAddress(context.getServerIpAddress());
        return entity;
    }

    // Finds the Envers revision number that matches the event, or returns null when history is
    // disabled, the entity class is not audited, or a query finds nothing. For a delete it takes
    // the revision whose REVTYPE is DEL for this id. Otherwise it reads the live entity's lastTime
    // and picks the audit row with that same lastTime. Example: entity 42 with lastTime T and
    // audit rows at revision 7 (older time) and revision 9 (time T) gives "9".
    private String getHistoryEntityId(EntityRelatedAuditLogParameters context, boolean isDelete){
        if (!businessEntityManager.isHistoryEnabled()) {
            return null;
        }
        BusinessEntityDescriptor entityDescriptor = getBusinessEntityDescriptor(context.getBusinessEntityDescriptorId());
        Assert.notNull(entityDescriptor, "entityDescriptor '" + context.getBusinessEntityDescriptorId() + "' must be not null!");
        if (!businessEntityManager.isEntityClassAudited(entityDescriptor.getJavaClass()))
            return null;
        // The string id from the parameters is converted to the entity's id type so it can be
        // bound as a query parameter.
        Object castedEntityId = businessEntityManager.getCastedId(entityDescriptor, context.getEntityId());
        Long historyEntityId;
        if (isDelete) {
            List<RevisionInfo> revisionInfoList = (List<RevisionInfo>) runJPQLQuery("select e.id.REV from " + entityDescriptor.getJavaType() + "_AUD e where e.id.id = ? and e.REVTYPE = ?", castedEntityId, RevisionType.DEL);
            if (revisionInfoList == null || revisionInfoList.isEmpty() || revisionInfoList.get(0) == null) {
                return null;
            }
            // If several rows match, the first one returned is used, because the query has no
            // ordering.
            historyEntityId = revisionInfoList.get(0).getId();
        } else {
            // Reads the current lastTime from the live table. An entity with no row here gives an
            // empty list, and the method returns null.
            List<Date> lastTimeList = (List<Date>) runJPQLQuery("select e.lastTime from " + entityDescriptor.getJavaType() + " e where e.id = ?", castedEntityId);
            if (lastTimeList == null || lastTimeList.isEmpty() || lastTimeList.get(0) == null) {
                return null;
            }

            List<RevisionInfo> revisionInfoList = (List<RevisionInfo>) runJPQLQuery("select e.id.REV from " + entityDescriptor.getJavaType() + "_AUD e where e.id.id = ? and e.lastTime = ?", castedEntityId, lastTimeList.get(0));
            if (revisionInfoList == null || revisionInfoList.isEmpty() || revisionInfoList.get(0) == null) {
                return null;
            }
            historyEntityId = revisionInfoList.get(0).getId();
        }
        return Long.toString(historyEntityId);
    }

    @Override
    public void createAndSaveAuditLog(EntityRelatedAuditLogParameters context, AuditLogEventType eventType, boolean isDelete) {
        // Enablement is checked on every call, including events already checked before they were
        // fired, so the descriptor and transition flags are read again at save time.
        if (isLogEnabled(eventType, context.getBusinessEntityDescriptorId(), context.getTransitionId(), context.getStateMachineId())) {
            AuditLog entity = createNewAuditLog(eventType, context, isDelete);
            saveAuditLog(entity, createMethodExecutionContext(context));
        }
    }

    private MethodExecutionContext createMethodExecutionContext(BasicAuditLogParameters context) {
        // The saved entry's execution context carries only the user id from the parameters.
        return new MethodExecutionContext(context.getUserId());
    }

    // Returns the entity at the logged revision and its most recent earlier revision, for a
    // before-and-after comparison. It returns null for events other than finished transitions, a
    // missing history id, disabled history, or a logged revision that cannot be found. The second
    // element is null when no earlier revision exists.
    public <T extends AuditedEntity<?>> Pair<T, T> getHistoryRecordsToCompare(AuditLog entity) {
        Assert.notNull(entity, "entity must be not null!");
        if (!AuditLogEventType.TRANSITION_FINISHED.equals(entity.getEventType()) || StringUtils.isEmpty(entity.getHistoryEntityId()) || !businessEntityManager.isHistoryEnabled())
            return null;
       
        BusinessEntityDescriptor entityDescriptor = getBusinessEntityDescriptor(entity.getBusinessEntityDescriptor());
        Object castedEntityId = businessEntityManager.getCastedId(entityDescriptor, entity.getEntityId());
        AuditReader auditReader = AuditReaderFactory.get(getEntityManager());

        T historyEntity1 = null;
        try{
            // With selectEntitiesOnly true, Envers returns the entity itself, and
            // selectDeletedEntities true lets a revision of a deleted entity be found as well.
            historyEntity1 = (T)auditReader.createQuery().forRevisionsOfEntity(entityDescriptor.getJavaClass(), true, true)
                    .add(AuditEntity.and(AuditEntity.id().eq(castedEntityId),
                            AuditEntity.revisionNumber().eq(Long.valueOf(entity.getHistoryEntityId())))).getSingleResult();
        }catch (NoResultException e) {
            return null;    
        }
        loadRelatedEntities(historyEntity1, entityDescriptor, Long.parseLong(entity.getHistoryEntityId()));
        
        T historyEntity2 = null;
        try{
            // With selectEntitiesOnly false, Envers returns an array of the entity, the revision
            // entity and the revision type. Ordering by lastTime descending and taking one row
            // picks the revision just before the logged one, and element 1 supplies its revision
            // id for loading relations.
            Object[] historyEntity2RevisionInfoArray = (Object[])auditReader.createQuery().forRevisionsOfEntity(entityDescriptor.getJavaClass(), false, true)
                    .add(AuditEntity.and(AuditEntity.id().eq(castedEntityId),
                            AuditEntity.property("lastTime").lt(historyEntity1.getLastTime()))).addOrder(AuditEntity.property("lastTime").desc()).setMaxResults(1).getSingleResult();
            historyEntity2 = (T)historyEntity2RevisionInfoArray[0];
            loadRelatedEntities(historyEntity2, entityDescriptor, ((RevisionInfo)historyEntity2RevisionInfoArray[1]).getId());
        }catch (NoResultException e) {
        }
        
        return new Pair(historyEntity1, historyEntity2);
    }

    // Replaces each audited to-one relation on a history entity with that related entity's state
    // at the same revision, leaving to-many relations, relations with no type and non-audited
    // targets unchanged. The value is set through a public setter named "set" plus the capitalized
    // reference name, taking the target class. For example, reference "owner" needs
    // setOwner(TargetClass). A related revision that cannot be found is logged and null is set,
    // while a failing setter raises BaseException.
    private <T extends AuditedEntity<?>> void loadRelatedEntities(T historyEntity, BusinessEntityDescriptor historyEntityDescriptor, long historyId) {
        AuditReader auditReader = null;
        for(BusinessEntityDescriptorItem item : businessEntityManager.getBusinessEntityItems(historyEntityDescriptor.getId())){
            if(FieldType.RelationField.name().equals(item.getFieldType()) && item.getDescriptor() instanceof RelationFieldDescriptor ){
                RelationFieldDescriptor fieldDescriptor = (RelationFieldDescriptor)item.getDescriptor();
                if(fieldDescriptor.getRelationType() != null && !RelationFieldDescriptor.BusinessEntityRelationType.isToManyRelationType(fieldDescriptor.getRelationType())
                        && businessEntityManager.isEntityClassAudited(getBusinessEntityDescriptor(fieldDescriptor.getTargetBusinessEntityId()).getJavaClass())){
                    Object relatedEntity = FilterUtil.getValue(historyEntity, item.getReferenceName());
                    BusinessEntityDescriptor relatedEntityDescr = getBusinessEntityDescriptor(fieldDescriptor.getTargetBusinessEntityId());
                    if(relatedEntity instanceof BusinessEntityHolder){
                        BusinessEntityHolder<?> entityHolder = (BusinessEntityHolder<?>)relatedEntity;
                        // The reader is created only when at least one relation actually needs
                        // loading.
                        if(auditReader == null){
                            auditReader = AuditReaderFactory.get(getEntityManager());
                        }
                        Object fieldValue = null;
                        try{
                            // Loads the related entity as it was at historyId, the same revision
                            // as the owning history entity.
                            fieldValue = auditReader.find(relatedEntityDescr.getJavaClass(), entityHolder.getId(), historyId);
                        }
                        catch( EntityNotFoundException e)
                        {
                            logger.error("Cannot find related history entity '" + item.getReferenceName() + "' of history entity '" + historyId + "'(Business entityDescriptor id='" + historyEntityDescriptor.getId()+ "')!", e);
                        }
                        try{
                            Method setMehod = historyEntity.getClass().getMethod("set" + StringUtils.firstLetterUpper(item.getReferenceName()), relatedEntityDescr.getJavaClass());
                            setMehod.invoke(historyEntity, fieldValue);
                        }
                        catch (Exception e) {
                            throw new BaseException("Cannot set related history entity '" + item.getReferenceName() + "' of history entity '" + historyId + "'(Business entityDescriptor id='" + historyEntityDescriptor.getId()+ "')!");
                        }
                    }
                }
            }
        }
    }

    // A null id gives null without calling the business entity manager.
    private BusinessEntityDescriptor getBusinessEntityDescriptor(String businessEntityDescriptorId) {
        return businessEntityDescriptorId == null ? null : businessEntityManager
                .getBusinessEntityById(businessEntityDescriptorId);
    }

    // Looks up the transition's universal-language entry through its nameUniv key. Both ids must
    // have text, and the transition must exist on the resolved state machine.
    private UniversalLanguage getUniversalLanguage(String businessEntityDescriptorId, String transitionId, String stateMachineId) {
        Assert.hasText(businessEntityDescriptorId);
        Assert.hasText(transitionId);

        StateMachine stateMachine = stateMachineManager.getStateMachineByIdOrDescriptorId(stateMachineId, businessEntityDescriptorId);
        StateMachineTransition transition = stateMachine.getTransition(transitionId);
        String transitionNameUniv = transition.getNameUniv();

        return universalLanguageManager.getUniversalLanguageById(transitionNameUniv);
    }

}
