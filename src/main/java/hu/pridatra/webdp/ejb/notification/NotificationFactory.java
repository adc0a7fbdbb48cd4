package hu.pridatra.webdp.ejb.notification;

import hu.pridatra.webdp.api.notification.NotificationAnnotationScanner;
import hu.pridatra.webdp.model.annotation.ModuleUtils;
import hu.pridatra.webdp.model.notification.Notification;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;

/**
 * Notification factory, which can instantiate suitable {@link Notification} subclass based on the notification type.
 */
public class NotificationFactory {
    
    /**
     * Eagerly created singleton; the private constructor prevents other instances.
     */
    private final static NotificationFactory INSTANCE = new NotificationFactory();
    
    private NotificationFactory() {
    }
    
    public static NotificationFactory getInstance() {
        return INSTANCE;
    }
    
    /**
     * Instantiate suitable {@link Notification} subclass based on the notification type name
     * 
     * @param notificationType notification type name
     * @return the new notification in created state
     */
    public <T extends Notification> Notification getNotificationByType(String notificationType) {
        // The type name is resolved through the annotation scanner. An unknown name fails the
        // assertion before any instantiation.
        Class<T> notificationClass = NotificationAnnotationScanner.getInstance().getNotificationClass(notificationType);
        Assert.notNull(notificationClass, "Cannot find Notification for type: " + notificationType);
        
        try {
            // The notification class needs an accessible no-arg constructor; reflection failures
            // are wrapped in BaseException.
            Notification notification = notificationClass.newInstance();
            // Every new notification starts in state "CREATED" with last transition "create",
            // and carries the descriptor id of its class, which its field lookups need.
            notification.setLastTransition("create");
            notification.setState("CREATED");
            notification.setBusinessEntityDescriptorId(ModuleUtils.getModulAndEntityUrlForEntity(notificationClass));
            return notification;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new BaseException(e.getMessage(), e);
        }
    }
}
