/*
 * Carries one request to run a state machine transition on a business entity, and collects what
 * that run produces. The entity and transition id are fixed at construction. The user id is also
 * fixed, but other inputs (document list, comment, event, process instance id) can be changed
 * later through setters. The constructors chain 4 → 9 → 14 arguments, and only the last one
 * assigns fields. Reports, information messages, execution requests and report parameters live in
 * final lists and a final map that callers fill through the getters. The event is held either as a
 * full EventEntity or as a reference, and the entity always takes precedence.
 */
package hu.pridatra.webdp.model.statemachine;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessEntityHolderReference;
import hu.pridatra.webdp.model.document.DocumentListHolder;
import hu.pridatra.webdp.model.event.EventEntity;
import hu.pridatra.webdp.model.event.IndirectEventInfo;
import hu.pridatra.webdp.model.message.InformationMessage;
import hu.pridatra.webdp.model.report.PrintedReport;
import hu.pridatra.webdp.model.statemachine.transexecution.NavigationRequest;
import hu.pridatra.webdp.model.statemachine.transexecution.TransitionExecutionRequest;
import hu.pridatra.webdp.model.workflow.UserTaskInfo;
import hu.pridatra.webdp.util.Assert;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Egy állapotgép átmenet példányosítható osztálya.
 */
public class StateMachineTransitionInstance implements Serializable {

    /**
     * Az objektum, amelyen az állapotgép befut.
     */
    private BusinessEntityHolder entity;

    /**
     * Az állapotgépet futtató entitás adatai.
     */
    private EntityInfo entityInfo;

    /**
     * A futni kívánt állapotgép ID-ja
     */
    private String stateMachineEntityId;

    /**
     * A lefutó állapotgép átmenet ID-ja
     */
    private final String transitionId;

    /**
     * Ha az állapotgépet egy esemény indítja, az esemény referenciája.
     */
    private BusinessEntityHolderReference<Long> eventRef;

    /**
     * Ha az állapotgépet egy esemény indítja, maga az esemény. Beállításakor az eventRef törlődik.
     */
    private EventEntity eventEntity;

    /**
     * Engedélyezett-e a folyamatindítás a start-eseményre.
     */
    private boolean eventStartingAllowed = true;

    /**
     * Az átmeneteztető felhasználó azonosítója
     */
    private final Long userId;

    /**
     * Meghatározza, hogy a kiinduló és célállapotok azonos típusúak-e.
     */
    private boolean isComposite;

    /**
     * Az előző tranzíció azonosítója.
     */
    private String previousTransitionId;

    /**
     * Az átmenethez tartozó metaadatok.
     */
    private DocumentListHolder documentListHolder;

    /**
     * Megjegyzés
     */
    private String comment;

    /**
     * Megjegyzés leírása
     */
    private String commentDescription;

    /**
     * Megjegyzés bizalmas-e vagy sem?
     */
    private boolean commentConfidential = false;

    /**
     * A forrás komponens (Event, Action, ...) beégetett azonosítója.
     */
    private transient String sourceComponent;

    /**
     * Előállított riportok listája.
     */
    private final List<PrintedReport> generatedReports = Lists.newArrayList();

    /**
     * Információs üzenetek
     */
    private final List<InformationMessage> informationMessages = Lists.newArrayList();

    /**
     * Az action alapján keletkező navigáció kérés
     */
    private NavigationRequest navigationRequest;

    /**
     * A root asszociált entitást milyen relációs típussal lehet létrehozni?
     */
    private RelationFieldDescriptor.BusinessEntityRelationType rootAssocEntityExecutionRelationType;

    /**
     * Az átmenethez tartozó végrehajtási kérések (TransitionExecutionRequest példányok).
     */
    private final List<TransitionExecutionRequest> transitionExecutionRequests = Lists.newArrayList();

    /**
     * A folyamatpéldány azonosítója
     */
    private String processInstanceId;

    /**
     * Átmenet alapú-e a metaadatokhoz rendelt műveletek futtatása?
     */
    private boolean documentOnTransition = false;

    /**
     * Közvetett eseményt tároló objektum az állapotgép futtatásának indításakor.
     */
    private IndirectEventInfo indirectEventInfo;

    /**
     * User task info, nem létező entitás futásának indítása esetén.
     */
    private UserTaskInfo createEntityUserTaskInfo;

    /**
     * Nyomtatandó dokumentumba átadott paraméterek az átmenetnél
     */
    private final Map<String, Object> additionalReportParameters = new HashMap<>();

    /**
     * Shortest form: no source component, documents or comment, and the comment is not
     * confidential. The 9-argument constructor then fills in the remaining defaults.
     */
    public StateMachineTransitionInstance(BusinessEntityHolder entity, String stateMachineEntityId, final String transitionId, final Long userId) {
        this(entity, stateMachineEntityId, transitionId, null, userId, null, null, null, false);
    }

    public StateMachineTransitionInstance(final BusinessEntityHolder entity, String stateMachineEntityId, final String transitionId,
                                          final String sourceComponent, final Long userId, DocumentListHolder documents,
                                          String comment, String commentDescription, boolean commentConfidential) {
        // Defaults used by the shorter constructors: not composite, metadata operations not
        // transition based, no event reference, no indirect event, and event starting allowed.
        this(entity, stateMachineEntityId, transitionId, sourceComponent, userId, documents, comment, commentDescription, commentConfidential, false, false, null, null, true);
    }

    /**
     * The only constructor that assigns fields. It checks entity and transitionId up front, while
     * stateMachineEntityId, userId and every other argument may be null. eventEntity stays null
     * here, so any given eventRef is the event source until setEventEntity is called.
     */
    @SuppressWarnings("checkstyle:ParameterNumber")
    public StateMachineTransitionInstance(final BusinessEntityHolder entity,
                                          String stateMachineEntityId,
                                          final String transitionId,
                                          final String sourceComponent,
                                          final Long userId,
                                          DocumentListHolder documents,
                                          String comment,
                                          String commentDescription,
                                          boolean commentConfidential,
                                          boolean isComposite,
                                          boolean documentOnTransition,
                                          BusinessEntityHolderReference eventRef,
                                          IndirectEventInfo indirectEventInfo,
                                          boolean eventStartingAllowed) {
        // Both checks run before any assignment, so a rejected call leaves no partly built object
        // behind.
        Assert.notNull(entity, "Entity is mandatory");
        Assert.notNull(transitionId, "StateMachineTransition is mandatory");
        this.entity = entity;
        this.transitionId = transitionId;
        this.userId = userId;
        this.documentListHolder = documents;
        this.comment = comment;
        this.commentDescription = commentDescription;
        this.commentConfidential = commentConfidential;
        // sourceComponent is transient, so after serialization and deserialization it comes back
        // null even if it was set here.
        this.sourceComponent = sourceComponent;
        this.isComposite = isComposite;
        this.documentOnTransition = documentOnTransition;
        this.eventRef = eventRef;
        this.stateMachineEntityId = stateMachineEntityId;
        this.indirectEventInfo = indirectEventInfo;
        this.eventStartingAllowed = eventStartingAllowed;
    }

    /**
     * Returns the live list rather than a copy. The field is final and has no setter, so
     * everything that is run adds to this one instance.
     */
    public List<PrintedReport> getGeneratedReports() {
        return generatedReports;
    }

    /**
     * Same live-list rule as the reports: messages added through this getter stay on the instance.
     */
    public List<InformationMessage> getInformationMessages() {
        return informationMessages;
    }

    /**
     * Null until something calls the setter; no constructor sets it.
     */
    public NavigationRequest getNavigationRequest() {
        return navigationRequest;
    }

    public void setNavigationRequest(NavigationRequest navigationRequest) {
        this.navigationRequest = navigationRequest;
    }

    public RelationFieldDescriptor.BusinessEntityRelationType getRootAssocEntityExecutionRelationType() {
        return rootAssocEntityExecutionRelationType;
    }

    public void setRootAssocEntityExecutionRelationType(RelationFieldDescriptor.BusinessEntityRelationType rootAssocEntityExecutionRelationType) {
        this.rootAssocEntityExecutionRelationType = rootAssocEntityExecutionRelationType;
    }

    /**
     * Live final list; callers append execution requests directly to it.
     */
    public List<TransitionExecutionRequest> getTransitionExecutionRequests() {
        return transitionExecutionRequests;
    }

    public BusinessEntityHolder getEntity() {
        return entity;
    }

    public String getTransitionId() {
        return transitionId;
    }

    public String getPreviousTransitionId() {
        return previousTransitionId;
    }

    public void setPreviousTransitionId(String previousTransitionId) {
        this.previousTransitionId = previousTransitionId;
    }

    public Long getUserId() {
        return userId;
    }

    /**
     * Prints only the transition id, so log lines show which transition ran but not which entity
     * it ran on.
     */
    @Override
    public String toString() {
        return transitionId;
    }

    public DocumentListHolder getDocumentListHolder() {
        return documentListHolder;
    }

    public void setDocumentListHolder(DocumentListHolder documentListHolder) {
        this.documentListHolder = documentListHolder;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Transient field: a value set here does not survive serialization.
     */
    public String getSourceComponent() {
        return sourceComponent;
    }

    public void setSourceComponent(String sourceComponent) {
        this.sourceComponent = sourceComponent;
    }

    public boolean isComposite() {
        return isComposite;
    }

    public void setComposite(boolean composite) {
        isComposite = composite;
    }

    /**
     * Replaces the entity without the null check the constructor applies.
     */
    public void setEntity(BusinessEntityHolder entity) {
        this.entity = entity;
    }

    public EntityInfo getEntityInfo() {
        return entityInfo;
    }

    public void setEntityInfo(EntityInfo entityInfo) {
        this.entityInfo = entityInfo;
    }

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public String getCommentDescription() {
        return commentDescription;
    }

    public void setCommentDescription(String commentDescription) {
        this.commentDescription = commentDescription;
    }

    public boolean isDocumentOnTransition() {
        return documentOnTransition;
    }

    public void setDocumentOnTransition(boolean documentOnTransition) {
        this.documentOnTransition = documentOnTransition;
    }

    /**
     * Takes the id from eventEntity first, then falls back to eventRef, and returns null if
     * neither is set. For example, with an entity whose id is 42 it returns 42 even if an older
     * reference is still stored.
     */
    public Long getEventId() {
        if (eventEntity != null) {
            return eventEntity.getId();
        }

        return eventRef == null ? null : eventRef.getId();
    }

    /**
     * While an EventEntity is set, this builds a new reference from its descriptor id and id on
     * every call instead of returning the stored field. Callers therefore get equal but distinct
     * objects.
     */
    public BusinessEntityHolderReference<Long> getEventRef() {
        if (eventEntity != null) {
            return new BusinessEntityHolderReference<>(
                    eventEntity.getBusinessEntityDescriptorId(),
                    eventEntity.getId());
        }
        return eventRef;
    }

    /**
     * Ignored while an EventEntity is set, so the entity stays the single source of the event. To
     * switch to a reference, first call setEventEntity(null).
     */
    public void setEventRef(BusinessEntityHolderReference<Long> eventRef) {
        if (eventEntity == null) {
            this.eventRef = eventRef;
        }
    }

    public EventEntity getEventEntity() {
        return eventEntity;
    }

    /**
     * A non-null entity clears the stored reference. Passing null keeps whatever reference is
     * currently held, which is null if an entity had been set before.
     */
    public void setEventEntity(EventEntity eventEntity) {
        this.eventEntity = eventEntity;
        if (eventEntity != null) {
            this.eventRef = null;
        }
    }

    /**
     * Defaults to true unless a constructor or this setter turns it off.
     */
    public boolean isEventStartingAllowed() {
        return eventStartingAllowed;
    }

    public void setEventStartingAllowed(boolean eventStartingAllowed) {
        this.eventStartingAllowed = eventStartingAllowed;
    }

    public String getStateMachineEntityId() {
        return stateMachineEntityId;
    }

    public void setStateMachineEntityId(String stateMachineEntityId) {
        this.stateMachineEntityId = stateMachineEntityId;
    }

    public IndirectEventInfo getIndirectEventInfo() {
        return indirectEventInfo;
    }

    public void setIndirectEventInfo(IndirectEventInfo indirectEventInfo) {
        this.indirectEventInfo = indirectEventInfo;
    }

    public UserTaskInfo getCreateEntityUserTaskInfo() {
        return createEntityUserTaskInfo;
    }

    public void setCreateEntityUserTaskInfo(UserTaskInfo createEntityUserTaskInfo) {
        this.createEntityUserTaskInfo = createEntityUserTaskInfo;
    }

    /**
     * Live mutable map with no setter; parameters for printed reports are put straight into it.
     */
    public Map<String, Object> getAdditionalReportParameters() {
        return additionalReportParameters;
    }

    /**
     * Defaults to false in the field and in the shorter constructors.
     */
    public boolean isCommentConfidential() {
        return commentConfidential;
    }

    public void setCommentConfidential(boolean commentConfidential) {
        this.commentConfidential = commentConfidential;
    }
}
