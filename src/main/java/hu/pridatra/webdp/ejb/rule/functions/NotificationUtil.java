package hu.pridatra.webdp.ejb.rule.functions;

import hu.pridatra.webdp.api.notification.NotificationAnnotationScanner;
import hu.pridatra.webdp.api.notification.NotificationHandlerIntf;
import hu.pridatra.webdp.api.notification.NotificationManager;
import hu.pridatra.webdp.api.notification.StreamlineManager;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.ejb.notification.NotificationFactory;
import hu.pridatra.webdp.model.annotation.Param;
import hu.pridatra.webdp.model.annotation.RuleFunctionContainer;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.notification.Notification;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.EJBHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as "notification". The manager beans are looked up on every call, not held in fields.
 */
@RuleFunctionContainer(value = "notification")
public class NotificationUtil {

    private final static Logger logger = LoggerFactory.getLogger(NotificationUtil.class);

    /**
     * Értesítés publikálása
     *
     * @param notification az értesítés
     * @param userId a felhasználó azonosítója
     */
    public static void publishNotification(Notification notification, Long userId) {
        ((NotificationManager) EJBHelper.getInstance().getEjb(NotificationManager.class)).publishNotification(notification,
                userId);
    }

    /**
     * Notification legyártása a factory segítségével
     * @param type a notification típusa
     * @return a notification entitás
     */
    public static Notification getNotificationEntity(@Param("type") String type) {
        // The factory picks the concrete Notification for the given type.
        return NotificationFactory.getInstance().getNotificationByType(type);
    }

    /**
     * Egyéb paraméterek kezelése a notification típusához tartozó handlerrel
     * @param notification a notification entitás
     * @param parameters a paraméterek szöveges alakban
     */
    public static void handleAdditionalParameters(@Param("notification") Notification notification,
                                                  @Param("parameters") String parameters) {
        // The handler is looked up by the notification's runtime class. A null notification throws
        // NullPointerException here.
        NotificationHandlerIntf handler = NotificationAnnotationScanner.
                getInstance().getNotificationHandler(notification.getClass());
        // When no handler exists for that class, the parameters are ignored without any error.
        if (handler != null) {
            handler.handleAdditionalParameters(notification, parameters);
        }
    }

    /**
     * Entitásra vonatkozó üzenet küldése egy bizonyos típussal
     * @param input a bejövő entitás
     * @param notificationEventId az esemény neve
     * @param userId a felhasználó azonosítója
     */
    public static void sendNotification(AuditedEntity<?> input, String notificationEventId, Long userId) {
        ((NotificationManager) EJBHelper.getInstance().getEjb(NotificationManager.class)).sendNotification(input,
                notificationEventId, userId);
    }

    /**
     * Egy entitásra való feliratkozás egy felhasználó által
     * @param user a feliratkozó felhasználó
     * @param entity az entitás
     */
    public static void subscribeToEntity(@Param("user") User user, BusinessEntityHolder<?> entity) {
        ((StreamlineManager) EJBHelper.getInstance().getEjb(StreamlineManager.class)).subscribeEntity(entity.getId(),
                entity.getBusinessEntityDescriptorId(), user.getId());
    }

    /**
     * Feliratkozás egy felhasználó alapján
     * @param loginName a feliratkozó felhasználó login neve
     * @param entity az entitás
     */
    public static void subscribeToEntityByLoginName(@Param("loginName") String loginName, BusinessEntityHolder<?> entity) {
        UserManager um = (UserManager) EJBHelper.getInstance().getEjb(UserManager.class);
        // An unknown login name does not throw; the rule carries on and only the warning below
        // records the failed subscription.
        User user = um.findUserByLoginName(loginName);
        if (user != null) {
            String entityDescriptorId = entity.getBusinessEntityDescriptorId();
            ((StreamlineManager) EJBHelper.getInstance().getEjb(StreamlineManager.class)).subscribeEntity(entity.getId(),
                    entityDescriptorId, user.getId());
        } else {
            logger.warn("Subscription failed, cannot find user with login name '" + loginName + "'");
        }
    }
}
