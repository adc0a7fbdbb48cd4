package hu.pridatra.webdp.api.notification;

import hu.pridatra.webdp.model.notification.Notification;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the NotificationHandler implementations witch will be added to {@link NotificationAnnotationScanner}.
 * Every NotificationHandler has to declare the Notification subclass witch will be handled by this handler.
 * There can bee only one NotificationHandler for every notification type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NotificationHandler {

    /**
     * Holds the Notification class witch will be handled by NotificationHandler class instance from
     * within witch instance of Notification class was created.
     *
     * @return the notification class witch will be handled
     */
    Class<? extends Notification> notificationClass();

}
