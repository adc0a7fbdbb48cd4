/*
 * Holds the per-firing state that one rule run passes to the next, as the mutable implementation
 * of WebdpRule.RuleFiringContext. The constructor requires a user id, which is then fixed. The log
 * builder is created once and shared, and every other field can be replaced through its setter.
 * Almost every member is a plain getter or setter. The exception is the event pair: a non-null
 * event entity takes precedence over a bare event id, both when reading the id and when writing
 * it.
 */
package hu.pridatra.webdp.model.rule;

import com.google.common.collect.Maps;

import hu.pridatra.webdp.model.association.AssociationModificationInfo;
import hu.pridatra.webdp.model.component.ModifiableUIComponent;
import hu.pridatra.webdp.model.document.DocumentListHolder;
import hu.pridatra.webdp.model.event.EventEntity;
import hu.pridatra.webdp.model.page.DeviceType;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.pridatra.webdp.model.statemachine.WizardEntityInfo;
import hu.pridatra.webdp.util.Assert;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Only some setters are declared on the interface (custom variables, wizard info, entity info,
 * entity-copy flag, event id and entity, transition instance, app URL and comment), so code
 * holding just the interface type can change only those fields.
 */
public class RuleFiringContextImpl implements WebdpRule.RuleFiringContext {

    /**
     * Final and stored only after the constructor's null check, so getUserId returns the id given
     * at construction.
     */
    private final Long userId;
    /**
     * Final and created with the object, so every caller of getLogContent appends to the same
     * builder rather than to a copy.
     */
    private final StringBuilder logContent = new StringBuilder();
    /**
     * Starts as an empty HashMap, but setCustomVariables can replace it with another map or with
     * null, which addCustomVariable repairs.
     */
    private Map<String, Object> customVariables = Maps.newHashMap();
    private DocumentListHolder documentListHolder;
    private List<AssociationModificationInfo> associationModificationInfo;
    private AssociationModificationInfo associationModificationInfoOfParent;
    private List<WizardEntityInfo> wizardEntityInfo;
    private boolean clearEntityManager;
    private Set<String> propertyIdsToFetch;
    private EntityInfo entityInfo;
    /**
     * Both of these flags default to true, and the other boolean flags default to false, until a
     * setter changes them.
     */
    private boolean copyEntityWithoutId = true;
    private boolean entityOnlyAsCalculationResult = true;
    /**
     * Stays null until setUIRuleInInfo is called, and getUIRuleInInfo returns the nested map as
     * stored.
     */
    private Map<String, Map<String, Collection<ModifiableUIComponent>>> uiRuleInInfo = null;

    private boolean fetchEntityBeforeRule = false;
    private boolean entityCopyDisabled = false;
    private boolean desktopView = true;
    private String transitionId;
    private Long eventId;
    private EventEntity eventEntity;
    /**
     * Defaults to DESKTOP independently of desktopView, because no setter here updates one from
     * the other.
     */
    private DeviceType deviceType = DeviceType.DESKTOP;
    private String parentPageName;
    private String parentPageComponentName;
    private String parentPageBusinessEntityName;
    private StateMachineTransitionInstance transitionInstance;
    private String appUrl;
    private String comment;

    /**
     * Passes userId to Assert.notNull before storing it, so the only required input is checked up
     * front.
     */
    public RuleFiringContextImpl(Long userId) {
        Assert.notNull(userId, "userId is null");
        this.userId = userId;
    }

    @Override
    public Long getUserId() {
        return userId;
    }

    @Override
    public StringBuilder getLogContent() {
        return logContent;
    }

    @Override
    public Map<String, Object> getCustomVariables() {
        // Returns the live map, so a rule's puts are seen by later rules; after
        // setCustomVariables(null) this returns null.
        return customVariables;
    }



    @Override
    public void setCustomVariables(Map<String, Object> customVariables) {
        this.customVariables = customVariables;
    }

    @Override
    public void addCustomVariable(String name, Object value) {
        // A null map is first replaced through setCustomVariables with a new empty HashMap. For
        // example, setCustomVariables(null) then addCustomVariable("a", 1) yields a map holding
        // a=1. Adding an existing name overwrites its value, as Map.put does.
        if (customVariables == null) {
            Map<String, Object> empty = Maps.newHashMap();
            setCustomVariables(empty);
        }
        customVariables.put(name, value);
    }

    @Override
    public DocumentListHolder getDocumentListHolder() {
        return documentListHolder;
    }

    public void setDocumentListHolder(DocumentListHolder documentListHolder) {
        this.documentListHolder = documentListHolder;
    }

    @Override
    public List<AssociationModificationInfo> getAssociationModificationInfo() {
        return associationModificationInfo;
    }

    public void setAssociationModificationInfo(List<AssociationModificationInfo> associationModificationInfo) {
        this.associationModificationInfo = associationModificationInfo;
    }

    @Override
    public AssociationModificationInfo getAssociationModificationInfoOfParent() {
        return associationModificationInfoOfParent;
    }

    @Override
    public boolean clearEntityManager() {
        // Only reports the flag stored by setClearEntityManager and clears nothing itself.
        return clearEntityManager;
    }

    public void setClearEntityManager(boolean clearEntityManager) {
        this.clearEntityManager = clearEntityManager;
    }

    public void setAssociationModificationInfoOfParent(AssociationModificationInfo associationModificationInfoOfParent) {
        this.associationModificationInfoOfParent = associationModificationInfoOfParent;
    }

    @Override
    public List<WizardEntityInfo> getWizardEntityInfo() {
        return wizardEntityInfo;
    }

    @Override
    public void setWizardEntityInfo(List<WizardEntityInfo> wizardEntityInfo) {
        this.wizardEntityInfo = wizardEntityInfo;
    }

    public void setPropertyIdsToFetch(Set<String> propertyIdsToFetch) {
        this.propertyIdsToFetch = propertyIdsToFetch;
    }

    @Override
    public Set<String> getPropertyIdsToFetch() {
        return propertyIdsToFetch;
    }

    @Override
    public EntityInfo getEntityInfo() {
        return entityInfo;
    }

    @Override
    public void setEntityInfo(EntityInfo entityInfo) {
        this.entityInfo = entityInfo;
    }

    @Override
    public boolean isCopyEntityWithoutId() {
        return copyEntityWithoutId;
    }

    public void setCopyEntityWithoutId(boolean copyEntityWithoutId) {
        this.copyEntityWithoutId = copyEntityWithoutId;
    }

    @Override
    public boolean isEntityOnlyAsCalculationResult() {
        return entityOnlyAsCalculationResult;
    }

    public void setEntityOnlyAsCalculationResult(boolean entityOnlyAsCalculationResult) {
        this.entityOnlyAsCalculationResult = entityOnlyAsCalculationResult;
    }

    @Override
    public boolean isFetchEntityBeforeRule() {
        return fetchEntityBeforeRule;
    }

    /**
     * Returns this so the call can be chained, e.g. new
     * RuleFiringContextImpl(id).setFetchEntityBeforeRule(true).
     */
    public RuleFiringContextImpl setFetchEntityBeforeRule(boolean fetchEntityBeforeRule) {
        this.fetchEntityBeforeRule = fetchEntityBeforeRule;
        return this;
    }

    @Override
    public Map<String, Map<String, Collection<ModifiableUIComponent>>> getUIRuleInInfo() {
        return uiRuleInInfo;
    }

    public void setUIRuleInInfo(Map<String, Map<String, Collection<ModifiableUIComponent>>> modifiableUIComponents) {
        this.uiRuleInInfo = modifiableUIComponents;
    }

    @Override
    public boolean isEntityCopyDisabled() {
        return entityCopyDisabled;
    }

    @Override
    public void setEntityCopyDisabled(boolean entityCopyDisabled) {
        this.entityCopyDisabled = entityCopyDisabled;
    }

    @Override
    public boolean isDesktopView() {
        return desktopView;
    }

    public void setDesktopView(boolean desktopView) {
        this.desktopView = desktopView;
    }

    @Override
    public String getTransitionId() {
        return transitionId;
    }

    /**
     * The order of calls matters: once a non-null entity is set, this call is dropped silently. To
     * store a bare id again, call setEventEntity(null) first.
     */
    @Override
    public void setEventId(Long eventId) {
        // if eventEntity is present it overrides eventId
        if (this.eventEntity == null) {
            this.eventId = eventId;
        }
    }

    @Override
    public Long getEventId() {
        // The entity's id wins over any stored id. For example, with an entity whose id is 7
        // already set, a later setEventId(5) is ignored and this returns 7.
        if (eventEntity != null) {
            return eventEntity.getId();
        }

        return eventId;
    }

    @Override
    public EventEntity getEventEntity() {
        return eventEntity;
    }

    @Override
    public void setEventEntity(EventEntity eventEntity) {
        // Passing null removes the entity but leaves eventId as it is. If an entity had been set
        // earlier, eventId was already nulled, so getEventId returns null until setEventId is
        // called again.
        this.eventEntity = eventEntity;

        // remove in favor of eventEntity
        if (eventEntity != null) {
            // Clearing the stored id keeps the two fields from disagreeing; getEventId then
            // derives the id from the entity alone.
            this.eventId = null;
        }

    }

    public void setTransitionId(String transitionId) {
        this.transitionId = transitionId;
    }

    @Override
    public DeviceType getDeviceType() {
        return this.deviceType;
    }

    public void setDeviceType(DeviceType deviceType){
        this.deviceType = deviceType;
    }

    @Override
    public StateMachineTransitionInstance getTransitionInstance() {
        return transitionInstance;
    }

    @Override
    public void setTransitionInstance(StateMachineTransitionInstance transitionInstance) {
        this.transitionInstance = transitionInstance;
    }

    @Override
    public String getParentPageName() {
        return parentPageName;
    }

    public void setParentPageName(String parentPageName) {
        this.parentPageName = parentPageName;
    }

    @Override
    public String getParentPageComponentName() {
        return parentPageComponentName;
    }

    public void setParentPageComponentName(String parentPageComponentName) {
        this.parentPageComponentName = parentPageComponentName;
    }

    @Override
    public String getParentPageBusinessEntityName() {
        return parentPageBusinessEntityName;
    }

    @Override
    public String getAppUrl() {
        return appUrl;
    }

    @Override
    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public void setParentPageBusinessEntityName(String parentPageBusinessEntityName) {
        this.parentPageBusinessEntityName = parentPageBusinessEntityName;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public void setComment(String comment) {
        this.comment = comment;
    }
}
