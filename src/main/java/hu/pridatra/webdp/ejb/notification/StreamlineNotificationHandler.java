/*
 * Notification handler bound by the NotificationHandler annotation to StreamlineNotification,
 * implementing the two NotificationHandlerIntf callbacks that receive the notification and its raw
 * parameter string.
 */
package hu.pridatra.webdp.ejb.notification;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.notification.NotificationHandler;
import hu.pridatra.webdp.api.notification.NotificationHandlerIntf;
import hu.pridatra.webdp.model.notification.StreamlineNotification;
import hu.pridatra.webdp.util.EJBHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotificationHandler(notificationClass = StreamlineNotification.class)
public class StreamlineNotificationHandler implements NotificationHandlerIntf<StreamlineNotification> {

    private static Logger logger = LoggerFactory.getLogger(StreamlineNotificationHandler.class);

    private BusinessEntityManager beanManager;

    /**
     * The constructor resolves BusinessEntityManager through the EJBHelper singleton, once for
     * each handler instance.
     */
    public StreamlineNotificationHandler() {
        beanManager = (BusinessEntityManager) EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
    }

    @Override
    public void handleAdditionalParameters(StreamlineNotification notification, String parameters) {
    }

    @Override
    public void handleNotification(StreamlineNotification notification) {
    }

}
