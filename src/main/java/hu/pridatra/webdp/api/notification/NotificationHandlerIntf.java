package hu.pridatra.webdp.api.notification;

import hu.pridatra.webdp.model.notification.Notification;

/**
 * Interface for Notification handling.
 */
public interface NotificationHandlerIntf<T extends Notification> {

    /**
     * Handling additional parameters of the notification.
     *
     * @param notification notification with default information set
     * @param parameters additioan parameters
     */
    void handleAdditionalParameters(T notification, String parameters);

    /**
     * Handling notification.
     *
     * @param notification notification
     */
    void handleNotification(T notification);
}
