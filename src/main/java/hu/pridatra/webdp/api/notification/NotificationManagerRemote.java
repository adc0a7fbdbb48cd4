package hu.pridatra.webdp.api.notification;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.notification.Notification;
import hu.pridatra.webdp.model.notification.StreamlineNotification;
import hu.pridatra.webdp.model.notification.SystemNotification;
import hu.pridatra.webdp.model.streamline.StreamlineWatcher;

import java.util.List;

import javax.ejb.Remote;

/**
 * Interface for managing notification objects.
 * <p/>
 * By WebDP methods:
 * <blockquote><pre>{@code
 *  NotificationManager notificationManager = ServiceLookupFactory.getNotificationManager()
 *  notificationManager.sendNotification(audEntity, context);
 * }</pre></blockquote>
 * <p/>
 * {@link org.jboss.errai.bus.server.annotations.Remote}
 * {@link org.jboss.errai.bus.server.annotations.security.RequireAuthentication}
 */
@Remote
public interface NotificationManagerRemote {

    /**
     * Creates a notification object from SystemNotification object.
     *
     * @param notification System notification.
     * @param receiverId   Receivers user id.
     * @return New notification.
     */
    Notification publishNotification(Notification notification, Long receiverId);

    /**
     * Getting notification by notification subclass and id.
     *
     * @param notificationClass the notification subclass
     * @param id the id of the Notification
     * @param <N> witch extends {@link Notification} superclass
     *
     * @return notification object
     */
    <N extends Notification> N getNotificationById(Class<N> notificationClass, Long id);

    /**
     * Handles the Notification and marks as handled.
     *
     * @param notificationClass the notification subclass
     * @param id the id of the Notification
     * @param <N> witch extends {@link Notification} superclass
     */
    <N extends Notification> void handleNotification(Class<N> notificationClass, Long id);

    /**
     * Send notification to a specified user.
     *
     * @param entity               entity to notify.
     * @param notificationRuleId   notification rule id.
     * @param receiverId           user id.
     */
    void sendNotification(AuditedEntity<?> entity, String notificationRuleId, Long receiverId);

    /**
     * Sending notification based on {@link MethodExecutionContext} object and business entity.
     *
     * @param entityId entity to notify.
     * @param context  method execution context.
     */
    void sendNotification(AuditedEntity<?> entityId, MethodExecutionContext context);

    /**
     * Getting the notification rule by the business entity descriptor id.
     *
     * @param businessEntityDescriptorId business entity descriptor id.
     * @return notification rule id.
     */
    String getNotificationRuleIdByBusinessEntityDescriptorId(String businessEntityDescriptorId);

    /**
     * Getting the notification rules for an entity.
     *
     * @param entity entity to check.
     * @return notification rule id.
     */
    String getNotificationRuleIdByEntityByEntity(AuditedEntity<?> entity);

    /**
     * Getting the notification list by entity id and dynamic mapping class name to query the notifications by entity
     * id and event status -> notification rule id.
     *
     * @param entityId                  entity id to query.
     * @param dynamicMappingClassName   dinamic mapping class name.
     * @return notification list.
     */
    List<Notification> getNotificationByEntityIdAndDescriptor(Object entityId, String dynamicMappingClassName);

    /**
     * Getting current system notifications.
     *
     * @return system notifications.
     */
    List<SystemNotification> getActiveSystemNotifications();

    /**
     * Notification method for Streamline Watcher component.
     *
     * @param streamlineWatcher watcher object to query.
     * @return notification list.
     */
    List<StreamlineNotification> getNotificationsforStreamlineComponent(StreamlineWatcher streamlineWatcher);

    /**
     * Gets Notification event ids.
     *
     * @param businessEntityDescriptorId business entity descriptor id.
     * @return event id list.
     */
    List<String> getNotificationEventIdsByBusinessEntityDescriptorId(String businessEntityDescriptorId);

    /**
     * Gets streamline notifications by user id.
     *
     * @param userId user id.
     * @return StreamlineNotification list.
     */
    List<StreamlineNotification> getStreamlineNotificationsByUserId(Long userId);

    /**
     * Saves system notification object.
     *
     * @param notification notification object to save.
     * @param context {@link MethodExecutionContext} context.
     * @return Saved system notification object.
     */
    SystemNotification saveSystemNotification(SystemNotification notification, MethodExecutionContext context);

    /**
     * Checks notification in streamline notification watcher.
     *
     * @param entityId Notification entity id.
     * @return true, if notification in streamline notification component. Otherwise false.
     */
    boolean isInStreamlineNotificationComponent(Long receiverGroupId, Long entityId);
}
