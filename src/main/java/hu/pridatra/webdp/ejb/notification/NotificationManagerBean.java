/*
 * Stateless EJB that stores, dispatches and queries notifications. publishNotification skips a
 * notification whose event already has a still-valid match, computes validUntil and saves it. It
 * then fires a CDI NotificationMessage with the id and class name, and a "notificationPublishing"
 * broadcast. handleNotification reloads a notification by class and id and passes it to the
 * handler registered for its runtime class. sendNotification turns a comma-separated list of event
 * ids into firings of the notification rule configured on the input entity's business module. The
 * remaining methods read streamline notifications per watcher or per user, and active system
 * notifications; saveSystemNotification broadcasts when a system notification becomes active.
 */
package hu.pridatra.webdp.ejb.notification;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.jms.BroadcastMessage;
import hu.pridatra.webdp.api.jms.NotificationMessage;
import hu.pridatra.webdp.api.notification.NotificationAnnotationScanner;
import hu.pridatra.webdp.api.notification.NotificationHandlerIntf;
import hu.pridatra.webdp.api.notification.NotificationManager;
import hu.pridatra.webdp.api.notification.NotificationManagerRemote;
import hu.pridatra.webdp.api.notification.StreamlineManager;
import hu.pridatra.webdp.api.ruledata.FileBasedRuleManager;
import hu.pridatra.webdp.api.ruledata.RuleDataManager;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutor;
import hu.pridatra.webdp.api.statemachine.TransitionExecutionContext;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.api.webdpbusinessmethod.RuleFiringContextFactory;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.ejb.jms.WebdpNotificationPublisher;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolderReference;
import hu.pridatra.webdp.model.notification.Notification;
import hu.pridatra.webdp.model.notification.StreamlineNotification;
import hu.pridatra.webdp.model.notification.SystemNotification;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.rule.RuleEntityType;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.model.streamline.StreamlineWatcher;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.enterprise.event.Event;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link NotificationManager}.
 */
@Stateless
@Local(NotificationManager.class)
@Remote(NotificationManagerRemote.class)
public class NotificationManagerBean extends AbstractManager implements NotificationManager {
    
    private static final Logger logger = LoggerFactory.getLogger(NotificationManagerBean.class);
    
    @EJB
    WebdpNotificationPublisher messagePublisher;
    
    @EJB
    BusinessEntityManager businessEntityManager;
    
    @EJB
    UniversalLanguageManager univManager;
    
    @EJB
    UserManager userManager;
    
    @EJB
    RuleExecutor ruleExecutor;
    
    @EJB
    RuleDataManager ruleDataManager;
    
    @EJB
    FileBasedRuleManager fileBasedRuleManager;
    
    @EJB
    StreamlineManager streamlineManager;
    
    /**
     * Carries the "notificationPublishing" broadcasts for both published notifications and newly
     * active system notifications.
     */
    @Inject
    Event<BroadcastMessage> event;
    
    /**
     * The message holds only the saved id and the class name, the same two values
     * handleNotification takes to reload a notification.
     */
    @Inject
    Event<NotificationMessage> notificationMessageEvent;
    
    @Override
    public Notification publishNotification(Notification notification, Long userId) {
        Map<String, Object> parameterMap = Maps.newHashMap();
        // A missing create time falls back to now. This same date is the cut-off for the duplicate
        // query and the base for validUntil below.
        parameterMap.put("date", notification.getCreateTime() == null ? new Date() : notification.getCreateTime());
        parameterMap.put("eventId", notification.getEventId());
        parameterMap.put("eventEntityId", notification.getEventEntityId());
        parameterMap.put("eventType", notification.getEventType());
        parameterMap.put("eventBDescId", notification.getEventDescriptorId());
        parameterMap.put("sequence", notification.getSequenceNumber());
        
        // A stored notification counts as a duplicate only when event id, entity id, event type,
        // descriptor id and sequence number all match and its validUntil is not before the date.
        // Rows with a null validUntil fail the comparison in JPQL and never match.
        List<Notification> notifications =
            runJPQLQuery(
                "select noti from Notification noti where noti.validUntil >= :date and noti.eventType = :eventType and "
                    + "noti.eventEntityId = :eventEntityId and noti.eventDescriptorId = :eventBDescId "
                    + "and noti.sequenceNumber = :sequence and noti.eventId = :eventId", Notification.class, parameterMap);
        //check if there is already such notification
        if (notifications != null && notifications.size() > 0) {
            // For a duplicate, null is returned and nothing is saved or fired, so callers must
            // handle a null result.
            return null;
        }
        
        // validityTime is in minutes, e.g. 30 gives date + 30*60*1000 = 1,800,000 ms. The product
        // is computed in long, so large values do not overflow. An existing validUntil is
        // kept.
        if (notification.getValidityTime() != null && notification.getValidUntil() == null) {
            Date validUntil =
                new Date(((Date) parameterMap.get("date")).getTime() + ((notification.getValidityTime().intValue()) * 60L * 1000));
            notification.setValidUntil(validUntil);
        }
        
        // The instance returned by save replaces the argument, so both events carry the id
        // assigned on saving.
        notification = save(notification, new MethodExecutionContext(userId));
        notificationMessageEvent.fire(new NotificationMessage(notification.getId(), notification.getClass().getName()));
        
        fireNotificationPublishingEvent(new BusinessEntityHolderReference(notification.getBusinessEntityDescriptorId(), notification
            .getId()));
        
        return notification;
    }
    
    /**
     * Tries the entity manager's find first, then falls back to a JPQL query on the class's simple
     * name with the id as positional parameter 1.
     */
    public <N extends Notification> N getNotificationById(Class<N> notificationClass, Long notificationId) {
        Assert.notNull(notificationClass, "Notification class cannot be undefined");
        Assert.notNull(notificationId, "Notification Id cannot be null");
        
        N notification = find(notificationClass, notificationId);
        
        return notification != null ? notification : runJPQLQueryWithSingleResult("select noti from "
            + notificationClass.getSimpleName() + " noti where noti.id = ?1", notificationClass, notificationId);
    }
    
    @Override
    public <N extends Notification> void handleNotification(Class<N> notificationClass, Long notificationId) {
        Assert.notNull(notificationClass, "Notification class cannot be undefined");
        Assert.notNull(notificationId, "Notification Id cannot be null");
        
        // A missing notification or a missing handler is only logged, and the method returns
        // without an exception.
        N notification = getNotificationById(notificationClass, notificationId);
        
        if (notification == null) {
            logger.error("Cannot find Notification entity with id: " + notificationId);
            return;
        }
        
        logger.debug("Found notification with id: " + notificationId);
        
        // The handler is chosen by the loaded entity's runtime class, not by the class argument,
        // so a subclass gets its own handler.
        NotificationHandlerIntf notificationHandler =
            NotificationAnnotationScanner.getInstance().getNotificationHandler(notification.getClass());
        if (notificationHandler == null) {
            logger.error("Cannot find handler for event class: " + notification.getClass());
            return;
        }
        
        logger.debug("Found handler for notification class [" + notificationClass + "]: "
            + notificationHandler.getClass().getName());
        
        notificationHandler.handleNotification(notification);
    }
    
    /** @inheritDoc */
    @Override
    public void sendNotification(AuditedEntity<?> input, String notificationEventId, Long userId) {
        
        // Prepare MethodExecutionContext
        Map<String, String> params = Maps.newHashMap();
        // The id string may hold several comma-separated ids; the overload below splits it. The
        // transition context is created for the same user.
        params.put("notificationEventId", notificationEventId);
        MethodExecutionContext executionContext = new MethodExecutionContext(userId, new TransitionExecutionContext(userId));
        executionContext.setMethodExecutionParameters(params);
        sendNotification(input, executionContext);
    }
    
    /** @inheritDoc */
    @Override
    public void sendNotification(AuditedEntity<?> input, MethodExecutionContext executionContext) {
        
        TransitionExecutionContext transitionExecutionContext = executionContext.getTransitionExecutionContext();
        // Without a notificationEventId parameter, nothing is fired.
        String notificationEventIdConcatenated =
            executionContext.getMethodExecutionParameters().get("notificationEventId") != null ? (String) executionContext
                .getMethodExecutionParameters().get("notificationEventId") : null;
        
        // No notificationEventId given
        if (notificationEventIdConcatenated == null) {
            return;
        }
        
        // split drops trailing empty strings, so "a,b," fires two ids. In "a,,b" the empty middle
        // id stops the loop at the return below, after "a" has fired and before "b".
        String[] notificationEventIds = notificationEventIdConcatenated.split(",");
        
        for (String notificationEventId : notificationEventIds) {
            String systemDefaultLanguage = univManager.getSystemDefaultLanguage();
            
            // Exit with a warning if id is empty
            if (StringUtils.isEmpty(notificationEventId)) {
                // incorrect notificationEventId
                String warningMessage = univManager.getValue("wdp/missingNotificationEventId", systemDefaultLanguage);
                logger.warn(warningMessage);
                // The return ends the whole loop, not just this id; ids already handled stay
                // fired.
                return;
            }
            
            // The same global map is reused on every pass, so "notificationEventId" is overwritten
            // with the current id. A null map is replaced by a new one and stored on the context,
            // so later passes reuse it.
            Map<String, Object> globalParameters = transitionExecutionContext.getGlobalParameters();
            // Put the global parameters
            if (globalParameters == null) {
                globalParameters = Maps.newHashMap();
            }
            
            globalParameters.put("notificationEventId", notificationEventId);
            globalParameters.put("entity", input);
            
            transitionExecutionContext.setGlobalParameters(globalParameters);
            executionContext.setTransitionExecutionContext(transitionExecutionContext);
            
            // The rule depends only on the input's descriptor, so a missing rule stops the method
            // on the first id.
            RuleEntity ruleEntity = getNotificationRuleByBusinessEntityDescriptorId(input.getBusinessEntityDescriptorId());
            if (ruleEntity == null) {
                logger.warn(univManager.getValue("wdp/notificationRuleDoesNotExists", systemDefaultLanguage));
                return;
            }
            
            executionContext.getTransitionExecutionContext().setGlobalParameters(globalParameters);
            // The firing context is built after the globals are set, so the rule sees the current
            // id and the input as "entity".
            RuleFiringContextImpl ruleFiringContext = RuleFiringContextFactory.createRuleFiringContext(executionContext);
            
            // Fire the rule
            ruleExecutor.fireRuleByRuleId(ruleEntity.getId(), input, ruleFiringContext);
        }
    }
    
    private RuleEntity getNotificationRuleByBusinessEntityDescriptorId(String entityBusinessEntityDescriptorId) {
        // Follows descriptor to module to the module's notificationRule and returns the reference
        // names of matching rules.
        List<String> ruleEntityReferenceNames =
            (List<String>) runJPQLQuery(
                "select rule.referenceName from RuleEntity rule, BusinessModuleEntity module, BusinessEntityDescriptor bed "
                    + "where bed.businessModuleEntity = module and module.notificationRule = rule.id and bed.id = ?1",
                entityBusinessEntityDescriptorId);
        
        // Only the first reference name is used, and its RuleEntity is loaded under
        // "wdp/Notification". When no row matches, the result is null.
        return ruleEntityReferenceNames != null && ruleEntityReferenceNames.size() != 0 ? ruleDataManager.getRuleEntity(
            "wdp/Notification", ruleEntityReferenceNames.get(0)) : null;
    }
    
    public String getNotificationRuleIdByBusinessEntityDescriptorId(String entityBusinessEntityDescriptorId) {
        RuleEntity notificationRule = getNotificationRuleByBusinessEntityDescriptorId(entityBusinessEntityDescriptorId);
        return notificationRule == null ? null : notificationRule.getId();
    }
    
    // the same as getNotificationRuleIdByBusinessEntityDescriptorId(String entityBusinessEntityDescriptorId)
    public String getNotificationRuleIdByEntityByEntity(AuditedEntity<?> entity) {
        return getNotificationRuleIdByBusinessEntityDescriptorId(entity.getBusinessEntityDescriptorId());
    }
    
    @Override
    public List<Notification> getNotificationByEntityIdAndDescriptor(Object entityId, String businessEntityDescriptor) {
        // The entity id is compared as its toString value, because eventEntityId is queried as a
        // string.
        Assert.notNull(entityId, "entityId cannot be null");
        Assert.notNull(businessEntityDescriptor, "businessEntityDescriptor cannot be null");
        
        List<Notification> notificationList =
            runJPQLQuery(
                "select notification from Notification notification"
                    + " where notification.eventDescriptorId = ?1 and notification.eventEntityId = ?2", Notification.class,
                businessEntityDescriptor, entityId.toString());
        return notificationList;
    }
    
    /**
     * Returns null when the query result is null. Otherwise it returns a possibly empty list of
     * streamline notifications created while the watcher was subscribed.
     */
    public List<StreamlineNotification> getNotificationsforStreamlineComponent(StreamlineWatcher watcher) {
        
        List<Notification> notifications =
            getNotificationByEntityIdAndDescriptor(watcher.getWatchedEntityId(), watcher.getWatchedDescriptorId());
        
        // keep only streamline notifications created in the subscription time
        if (notifications != null) {
            List<StreamlineNotification> result = Lists.newArrayList();
            for (Notification noti : notifications) {
                if (noti instanceof StreamlineNotification && watcher.isInSubscriptionTime(noti.getCreateTime())) {
                    result.add((StreamlineNotification) noti);
                }
            }
            return result;
        }
        
        return null;
    }
    
    public List<String> getNotificationEventIdsByBusinessEntityDescriptorId(String businessEntityDescriptorId) {
        
        RuleEntity notificationRule = getNotificationRuleByBusinessEntityDescriptorId(businessEntityDescriptorId);
        
        // Event ids come only from file-based rules, where column 0 of the rule file lists them.
        // Any other rule type, or no rule at all, gives null.
        if (notificationRule != null && notificationRule.getStructureType() == RuleEntityType.FileBasedRule) {
            return fileBasedRuleManager.getColumnContentByColumnNumber(0, notificationRule);
        }
        
        return null;
    }
    
    @Override
    public List<StreamlineNotification> getStreamlineNotificationsByUserId(Long userId) {
        
        // While subscription buttons are hidden, the result is null rather than an empty list.
        if (!streamlineManager.showSubscriptionButtons()) {
            return null;
        }
        
        String jpql =
            "select watcher, notif from StreamlineWatcher watcher, StreamlineNotification notif "
                + "where watcher.user.id = ?1 and watcher.watchedEntityId = notif.eventEntityId "
                + "and watcher.watchedDescriptorId = notif.eventDescriptorId";
        // Each row pairs one of the user's watchers with a notification on the watched entity. If
        // the user has two watchers on the same entity, the same notification can appear once per
        // watcher.
        List<?> watchersAndNotifications = getCrudManager().runJPQLQuery(jpql, userId);
        
        if (CollectionUtils.isNotEmpty(watchersAndNotifications)) {
            List<StreamlineNotification> notifications = Lists.newArrayList();
            for (Object item : watchersAndNotifications) {
                // The row shape and types are checked before casting; rows of any other shape are
                // skipped.
                if (item instanceof Object[]) {
                    Object[] objects = (Object[]) item;
                    if (objects.length == 2 && objects[0] instanceof StreamlineWatcher && objects[1] instanceof StreamlineNotification) {
                        StreamlineWatcher watcher = (StreamlineWatcher) objects[0];
                        StreamlineNotification notification = (StreamlineNotification) objects[1];
                        if (watcher.isInSubscriptionTime(notification.getCreateTime())) {
                            notifications.add(notification);
                        }
                    }
                }
            }
            // The order comes from StreamlineNotification's own Comparable implementation.
            Collections.sort(notifications);
            return notifications;
        }
        
        // No matching rows gives null, not an empty list.
        return null;
    }
    
    @Override
    public List<SystemNotification> getActiveSystemNotifications() {
        // Newest active notifications come first.
        return runJPQLQuery("select noti from SystemNotification noti where noti.active=true order by noti.createTime desc",
            SystemNotification.class);
    }
    
    @Override
    public SystemNotification saveSystemNotification(SystemNotification systemNotification, MethodExecutionContext executionContext) {
        // The event fires for a new notification saved as active, or, below, for a stored one
        // switching from inactive to active.
        boolean fireEvent = systemNotification.getId() == null && systemNotification.getActive();
        
        if (systemNotification.getId() != null) {
            // Detaching first makes find load the stored state rather than hand back this same
            // instance holding the new values.
            getEntityManager().detach(systemNotification);
            
            SystemNotification oldNotification = find(SystemNotification.class, systemNotification.getId());
            if (oldNotification.getActive() == false && systemNotification.getActive() == true) {
                fireEvent = true;
            }
        }
        
        SystemNotification entity = save(systemNotification, executionContext);
        
        if (fireEvent) {
            fireNotificationPublishingEvent(new BusinessEntityHolderReference(entity.getBusinessEntityDescriptorId(), entity.getId()));
        }
        
        return entity;
    }
    
    /**
     * Fire notification publishing event
     * 
     * @param eventData reference of the published notification
     */
    private void fireNotificationPublishingEvent(BusinessEntityHolderReference<Long> eventData) {
        // The broadcast carries only the descriptor id and entity id of the notification.
        event.fire(new BroadcastMessage("notificationPublishing", eventData));
    }
    
    public boolean isInStreamlineNotificationComponent(Long notificationId, Long userId) {
        
        // Reuses the per-user streamline query, so false also covers a user whose subscription
        // buttons are hidden or who has no notifications.
        List<StreamlineNotification> streamlineNotifications = getStreamlineNotificationsByUserId(userId);
        if (streamlineNotifications == null) {
            return false;
        }
        for (StreamlineNotification notif : streamlineNotifications) {
            if (notif.getId().equals(notificationId)) {
                return true;
            }
        }
        
        return false;
    }
    
}
