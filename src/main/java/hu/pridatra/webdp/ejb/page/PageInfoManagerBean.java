/*
 * Builds a PageInfo that tells the web layer what a user may see and do with one business entity.
 * The first getPageInfo overload resolves the entity, either directly by id or through an event's
 * association paths, and then hands it to the six-argument overload. That overload computes
 * authorization flags, the business-identifier caption, the entity's running human tasks, the
 * enabled state transitions and the configured page, and packs them with PageInfoBuilder. While
 * this runs, the shared entity manager is switched to COMMIT flush mode, and the persistence
 * context may be cleared at the end when the rule firing context asks for it.
 */
package hu.pridatra.webdp.ejb.page;

import hu.pridatra.webdp.api.authorization.AuthorizationData;
import hu.pridatra.webdp.api.authorization.UserAuthorizationManager;
import hu.pridatra.webdp.api.authorization.exception.UnauthorizedAccessException;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.evententity.EventEntityManager;
import hu.pridatra.webdp.api.humantask.HumanTaskManager;
import hu.pridatra.webdp.api.page.EntityNotExistsException;
import hu.pridatra.webdp.api.page.PageInfoManager;
import hu.pridatra.webdp.api.page.PageInfoManagerRemote;
import hu.pridatra.webdp.api.ruledata.RuleDataManager;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutor;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.statemachine.config.ConfigurationExecutionManager;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.authorization.BusinessEntityAccessAuthorizable;
import hu.pridatra.webdp.model.authorization.HistoryViewAccessAuthorizable;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.event.AssociationPath;
import hu.pridatra.webdp.model.event.EventEntity;
import hu.pridatra.webdp.model.humantask.HumanTaskInstance;
import hu.pridatra.webdp.model.page.PageInfo;
import hu.pridatra.webdp.model.page.PageInfoBuilder;
import hu.pridatra.webdp.model.page.WebdpPageId;
import hu.pridatra.webdp.model.queryrow.BusinessEntityDataSourceUtil;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.workflow.WorkflowType;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BeanUtils;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.util.Collections;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.persistence.FlushModeType;

/**
 * Stateless session bean exposed through both a local and a remote interface; it keeps no state
 * between calls apart from the injected managers.
 */
@Stateless
@Local(PageInfoManager.class)
@Remote(PageInfoManagerRemote.class)
public class PageInfoManagerBean implements PageInfoManager {

    @EJB
    private BusinessEntityManager businessEntityManager;

    @EJB
    private UserAuthorizationManager userAuthorizationManager;

    @EJB
    private UserManager userManager;

    @EJB
    RuleDataManager ruleDataManager;

    @EJB
    RuleExecutor ruleExecutor;

    @EJB
    private StateMachineManager stateMachineManager;

    /**
     * Supplies the entity manager whose flush mode and persistence context this bean changes
     * during page building.
     */
    @EJB
    private CrudManager crudManager;

    @EJB
    private HumanTaskManager humanTaskManager;

    @EJB
    private EventEntityManager eventEntityManager;

    /**
     * Used only by getWebdpPageId to pick the page for a transition or a state.
     */
    @EJB
    ConfigurationExecutionManager configurationExecutionManager;


    @Override
    public PageInfo getPageInfo(String businessEntityDescriptorId, String entityId, Long eventId, List<AssociationPath> eventAssociationPaths, WebdpRule.RuleFiringContext ruleFiringContext) {
        // Captured so the finally block can put back the caller's flush mode, even if the lookup
        // throws.
        FlushModeType oldFlushModeType = crudManager.getEntityManager().getFlushMode();
        try {
            // With COMMIT mode, JPA queries issued while rules and lookups run do not trigger an
            // automatic flush of pending changes.
            crudManager.getEntityManager().setFlushMode(FlushModeType.COMMIT);
            AuditedEntity<?> entity;
            if (eventId == null) {
                // forceReload is true here, so even a negative (temporary) id is looked up; an id
                // that is not found throws EntityNotExistsException, and a null id yields a fresh
                // instance.
                entity = (AuditedEntity<?>) getEntityById(businessEntityDescriptorId, entityId, true);
            } else {
                EventEntity eventEntity = eventEntityManager.findEventEntity(eventId);
                // An empty entityId is passed as null, so the event association paths alone
                // determine which entity is returned.
                entity = (AuditedEntity<?>) eventEntityManager.findAssociatedEntity(eventEntity, StringUtils.isEmpty(entityId) ? null : businessEntityManager.getCastedId(businessEntityDescriptorId, entityId), businessEntityDescriptorId, eventAssociationPaths).getEntity();
                // Fills in entityId from the associated entity when the caller supplied none.
                if (entity.getId() != null && StringUtils.isEmpty(entityId)) {
                    entityId = entity.getId().toString();
                }
                // Entity copying in rule firing is switched off when the entity has no last time
                // or when the event is closed.
                if (entity.getLastTime() == null || eventEntityManager.isClosedEvent(eventEntity)) {
                    ruleFiringContext.setEntityCopyDisabled(true);
                }
            }
            // reloadEntity is false because the entity was just loaded; non-empty association
            // paths mark the entity as composite inside the event, which suppresses use of eventId
            // further on.
            return getPageInfo(businessEntityDescriptorId, entity, eventId, ruleFiringContext, false, CollectionUtils.isNotEmpty(eventAssociationPaths));
        } finally {
            crudManager.getEntityManager().setFlushMode(oldFlushModeType);
        }
    }

    /**
     * Page for a new entity: a null entity with reloadEntity true leads getEntityById to
     * instantiate an empty entity of the descriptor's class.
     */
    public PageInfo getPageInfo(String businessEntityDescriptorId, WebdpRule.RuleFiringContext ruleFiringContext) {
        return getPageInfo(businessEntityDescriptorId, null, null, ruleFiringContext, true, false);
    }

    /**
     * Core assembly step; the order matters because the persistence context is cleared only after
     * every lookup that needs managed entities has run.
     */
    public PageInfo getPageInfo(String businessEntityDescriptorId, BusinessEntityHolder<?> entity, Long eventId, WebdpRule.RuleFiringContext ruleFiringContext, boolean reloadEntity, boolean compositeInEvent) {
        BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
        // An unknown descriptor id fails here, before any entity or authorization work starts.
        Assert.notNull(businessEntityDescriptor, "BusinessEntityDescriptor '" + businessEntityDescriptorId + "' doesn't exists");

        crudManager.getEntityManager().setFlushMode(FlushModeType.COMMIT);

        EventEntity eventEntity = null;
        // When the entity is composite in the event, eventEntity stays null, so no event
        // descriptor id reaches page selection.
        if (eventId != null && !compositeInEvent) {
            eventEntity = eventEntityManager.findEventEntity(eventId);
        }

        //az entity újratöltése a sessionből
        if (reloadEntity) {
            // With forceReload false, a temporary id such as -3L makes getEntityById return null,
            // so the entity passed in is kept; a null entity or null id produces a new instance.
            BusinessEntityHolder<?> reloadedEntity = getEntityById(businessEntityDescriptorId, entity != null && entity.getId() != null ? entity.getId().toString() : null, false);
            if (reloadedEntity != null) {
                entity = reloadedEntity;
            }
        }

        // The clear flag is read once and then reset on the context, so rule firings made during
        // this method see false; the cast requires the context to be a RuleFiringContextImpl.
        boolean clearPersistenceContext = ruleFiringContext.clearEntityManager();
        ((RuleFiringContextImpl) ruleFiringContext).setClearEntityManager(false);

        //jogosultságok vizsgálata
        boolean hasEntityAccessRight;
        boolean hasRighToEntity;
        boolean hasRightToHumanTask;
        boolean hasRightToHistory;
        if (userAuthorizationManager.isAuthorizationEnabled()) {
            AuthorizationData authorizationData = userAuthorizationManager.authorize(ruleFiringContext.getUserId(), new BusinessEntityAccessAuthorizable(businessEntityDescriptorId));
            // A null authorization result counts as having no access right.
            hasEntityAccessRight = authorizationData != null && authorizationData.hasRight();
            try {
                // Entity-level check on top of descriptor-level access; a denial arrives as
                // UnauthorizedAccessException instead of a return value.
                userAuthorizationManager.authorizeBusinessEntity(authorizationData, entity, ruleFiringContext);
                hasRighToEntity = true;
            }
            catch (UnauthorizedAccessException e) {
                hasRighToEntity = false;
            }

            // Short-circuits, so the human-task and history checks run only when the entity itself
            // is accessible.
            hasRightToHumanTask = hasRighToEntity && hasRightToHumanTask(businessEntityDescriptorId, entity, ruleFiringContext);
            hasRightToHistory = hasRighToEntity && hasRightToHistory(businessEntityDescriptorId, entity,  ruleFiringContext);
        } else {
            hasEntityAccessRight = true;
            hasRighToEntity = true;
            // With authorization off, the human-task right still depends on whether human workflow
            // is enabled.
            hasRightToHumanTask = isHumanWorkflowEnabled();
            hasRightToHistory = true;
        }

        //Az üzleti azonosító mező
        String businessIdentifierCaption = ruleDataManager.getBusinessIdentifierRuleResult(ruleFiringContext.getEntityInfo() != null && ruleFiringContext.getEntityInfo().hasAnyModification() ? (BusinessEntityHolder<?>) BeanUtils.deepCloneBean(entity) : entity, ruleFiringContext);
        //A futó humán taskok
        List<HumanTaskInstance> humanTaskInstancesForEntity = entity != null && entity.getId() != null && humanTaskManager.getWorkflowType() == WorkflowType.PRIDATRA ? humanTaskManager.findAllHumanTaskInstances(entity) : Collections.emptyList();
        //Az engedelyezett állapotátmenetek
        List<String> enabledTransitionIds = stateMachineManager.getEnabledTransitionIds(businessEntityDescriptor, entity, compositeInEvent ? null : eventId, ruleFiringContext, humanTaskInstancesForEntity);
        //Az állapotgéphez tartozó oldal
        StateMachine stateMachine = stateMachineManager.getStateMachine(businessEntityDescriptorId, compositeInEvent ? null : eventId);
        // The event descriptor id is passed only when an event was loaded above; the entity's
        // current state is the fallback for page selection.
        WebdpPageId pageId = getWebdpPageId(businessEntityDescriptorId, eventEntity != null ? eventEntity.getEventDescriptor().getId() : null, ruleFiringContext, entity, stateMachine, entity.getState());

        // Finishable tasks are a filtered subset of the same list, so this count never exceeds
        // humanTaskCountForEntity.
        int finishableHumanTaskCountForEntity = humanTaskManager.filterFinishableHumanTaskInstances(humanTaskInstancesForEntity).size();
        int humanTaskCountForEntity = humanTaskInstancesForEntity.size();

        //ha volt entitás az sessionban, akkor azt ki kell ejteni
        if (clearPersistenceContext) {
            // Detaches every managed entity, including the one returned in the PageInfo.
            crudManager.getEntityManager().clear();
        }

        return new PageInfoBuilder().setEntity(entity).setUserId(ruleFiringContext.getUserId()).setBusinessEntityDescriptorId(businessEntityDescriptorId)
                .setHasEntityAccessRight(hasEntityAccessRight).setHasRighToEntity(hasRighToEntity).setEnabledTransitionIds(enabledTransitionIds).setBusinessIdentifierCapiton(businessIdentifierCaption)
                .setHasRightToHumanTask(hasRightToHumanTask).setHasRightToHistory(hasRightToHistory).setPageId(pageId).setHumanTaskCountForEntity(humanTaskCountForEntity)
                .setFinishableHumanTaskCountForEntity(finishableHumanTaskCountForEntity).createPageInfo();
    }

    /**
     * Returns a loaded entity, a fresh instance for a null id, or null for a temporary id when
     * forceReload is false.
     */
    private BusinessEntityHolder getEntityById(String businessEntityDescriptorId, String entityId, boolean forceReload) {
        BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
        BusinessEntityHolder entity = null;
        if (entityId != null) {
            Object castedId = businessEntityManager.getCastedId(businessEntityDescriptor, entityId);
            // Example: with forceReload false, castedId -1L skips the lookup and returns null,
            // while 42L is loaded and throws if absent.
            if (forceReload || !isTemporaryEntityId(castedId)) {
                entity = businessEntityManager.getEntityByDescriptorAndId(businessEntityDescriptorId, entityId);
                if (entity == null) {
                    throw new EntityNotExistsException(businessEntityDescriptorId, entityId);
                }
            }
        } else {
            // Uses the descriptor's Java class, so the new instance matches the requested business
            // entity type.
            entity = (BusinessEntityHolder) BeanUtils.instantiate(businessEntityDescriptor.getJavaClass());

            // The setter is attempted only for classes that have the field, and any exception it
            // throws is swallowed, leaving the descriptor id unset.
            if (!BusinessEntityDataSourceUtil.dontHaveBusinessEntityDescrIdField(entity.getClass())) {
                try {
                    entity.setBusinessEntityDescriptorId(businessEntityDescriptor.getId());
                } catch (Exception e) {
                    // Ha van olyan entitás melynek nincs businessEntityDescriptorId-like mezője tehát csak megpróbáljuk beállítani
                }
            }
        }
        return entity;
    }

    /**
     * A transition id in the context takes precedence over the state id; a null entity, or neither
     * id, yields a null page id.
     */
    private WebdpPageId getWebdpPageId(String businessEntityDescriptorId, String eventDescriptorId, WebdpRule.RuleFiringContext ruleFiringContext, BusinessEntityHolder entity, StateMachine stateMachine, String stateId) {
        WebdpPageId pageId = null;
        if (entity != null) {
            if (ruleFiringContext.getTransitionId() != null) {
                pageId = configurationExecutionManager.choosePage(ruleFiringContext.getTransitionId(), entity, stateMachine.getStatMachineEntityId(), ruleFiringContext, false);
            } else if (stateId != null) {
                // Unlike the transition branch, this call also receives the descriptor and event
                // descriptor ids, and it passes true as the final flag.
                pageId = configurationExecutionManager.choosePage(stateId, stateMachine.getStatMachineEntityId(), businessEntityDescriptorId, eventDescriptorId, entity, ruleFiringContext, true);
            }
        }
        return pageId;
    }
    /**
     * Megnézi, hogy a felhasználónak van-e jogosultsága az entitás történetének megtekintéséhez.
     *
     * @param businessEntityDescriptorId az üzleti entitás leíró azonosítója
     * @param entity az entitás
     * @param ruleFiringContext  rulefiring context
     * @return van-e joga
     */
    private boolean hasRightToHistory(String businessEntityDescriptorId, BusinessEntityHolder<?> entity, WebdpRule.RuleFiringContext ruleFiringContext) {
        // Only the descriptor-level history right is checked; the entity and its entity-level
        // rules are not consulted here.
        return userAuthorizationManager.hasRight(ruleFiringContext.getUserId(), new HistoryViewAccessAuthorizable(businessEntityDescriptorId));
    }

    /**
     * Megnézi, hogy van-e jogosultsága a felhasználónak humán taskokhoz.
     *
     * @param businessEntityDescriptorId az üzleti entitás leíró azonosítója
     * @param entity az entitás
     * @param ruleFiringContext  rulefiring context
     * @return van-e joga
     */
    private boolean hasRightToHumanTask(String businessEntityDescriptorId, BusinessEntityHolder<?> entity, WebdpRule.RuleFiringContext ruleFiringContext) {
        // With human workflow disabled, no user gets the human-task right, whatever the workflow
        // type.
        if (!isHumanWorkflowEnabled()) {
            return false;
        }

        WorkflowType workflowType = humanTaskManager.getWorkflowType();
        // PRIDATRA workflows reuse the history-view right plus the entity-level check. EXTERNAL
        // workflows always allow access. Any other type denies.
        if (workflowType == WorkflowType.PRIDATRA) {
            AuthorizationData historyViewAuthData = userAuthorizationManager.authorize(ruleFiringContext.getUserId(), new HistoryViewAccessAuthorizable(businessEntityDescriptorId));
            // A null result or a missing history right falls through to the final return false.
            if (historyViewAuthData != null && historyViewAuthData.hasRight()) {
                try {
                    // Reuses the history-view authorization data for the entity-level check, so
                    // both conditions must hold.
                    userAuthorizationManager.authorizeBusinessEntity(historyViewAuthData, entity, ruleFiringContext);
                    return true;
                }
                catch (UnauthorizedAccessException e) {
                    return false;
                }
            }
        } else if (workflowType == WorkflowType.EXTERNAL) {
            return true;
        }

        return false;
    }

    /**
     * Engedélyezve van-e a human workflow
     */
    private boolean isHumanWorkflowEnabled () {
        return humanTaskManager.isHumanWorkflowEnabled();
    }

    /**
     * Only a negative Long counts as temporary; for example -1L is temporary, while 5L, an Integer
     * of -1 or a String id never are.
     */
    private boolean isTemporaryEntityId(Object entityId) {
        return entityId instanceof Long && ((long)entityId < 0L);
    }
}
