/*
 * JMS listener that takes an object message carrying a notification id and class name, resolves
 * the class by name, and hands both to the notification manager obtained through the EJB helper.
 * Messages that are null, that are not object messages, or that lack an id or a non-empty class
 * name are logged and dropped without being handled.
 */
package hu.pridatra.webdp.ejb.jms;

import hu.pridatra.webdp.api.jms.NotificationMessage;
import hu.pridatra.webdp.api.notification.NotificationManager;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.StringUtils;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebdpNotificationListener implements MessageListener {

    private static final Logger logger = LoggerFactory.getLogger(WebdpNotificationListener.class);

    @Override
    public void onMessage(Message message) {
        logger.debug("Processing message with WebdpNotificationListener.");
        try {
            if (message == null || !(message instanceof ObjectMessage)) {
                logger.error("Message must be instance of ObjectMessage!");
                return;
            }
            if (!(((ObjectMessage) message).getObject() instanceof NotificationMessage)) {
                logger.error("Message must be instance of NotificationMessage");
            }
            NotificationMessage notificationMessage = (NotificationMessage) ((ObjectMessage) message).getObject();

            Long notificationId = notificationMessage.getNotificationId();
            String notificationClass = notificationMessage.getNotificationClass();

            if (StringUtils.isEmpty(notificationClass) || notificationId == null) {
                logger.error("Message must contains notification id and class");
                return;
            }
            logger.debug("NotificationID [" + notificationId + "] and NotificationClass [" + notificationClass + "] are available!");
            ((NotificationManager) EJBHelper.getInstance().getEjb(NotificationManager.class))
                    .handleNotification((Class) Class.forName(notificationClass), notificationId);
        } catch (JMSException e) {
            // A JMS failure is rethrown wrapped in BaseException, which must be unchecked since
            // onMessage declares no checked exceptions.
            logger.error("error processing and notification message",e);
            throw new BaseException(e);
        } catch (Exception e) {
            // Any other failure, such as a class name that cannot be loaded, is logged and the
            // message is acknowledged, so the listener returns normally; a failure to acknowledge
            // is only logged.
            logger.error("error processing and notification message",e);
            try {
                message.acknowledge();
            } catch (JMSException e1) {
                logger.error("error processing and notification message",e1);
            }
        }
        logger.debug("Message listener finished");
    }
}
