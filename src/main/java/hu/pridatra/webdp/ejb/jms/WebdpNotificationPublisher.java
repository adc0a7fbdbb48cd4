/*
 * Publishes notification messages to a JMS topic after the transaction that fired them as CDI
 * events has succeeded. The connection factory and topic are looked up through JNDI once, when the
 * bean is constructed, and held in fields. Each observed event then opens its own connection,
 * sends one object message through a non-transacted auto-acknowledge session, and closes the
 * connection.
 */
package hu.pridatra.webdp.ejb.jms;

import hu.pridatra.webdp.api.jms.BroadcastMessageUtils;
import hu.pridatra.webdp.api.jms.NotificationMessage;
import hu.pridatra.webdp.util.BaseException;

import javax.annotation.PostConstruct;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Observes;
import javax.enterprise.event.TransactionPhase;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class WebdpNotificationPublisher {

    private static final Logger logger = LoggerFactory.getLogger(WebdpNotificationPublisher.class);

    private ConnectionFactory connectionFactory;
    private Destination destination;

    @PostConstruct
    public void loadConfiguration() {
        try {
            Context ic = new InitialContext();
            connectionFactory = (ConnectionFactory) ic.lookup(BroadcastMessageUtils.getTopicConnectionFactory());
            destination = (Destination) ic.lookup(BroadcastMessageUtils.getNotificationTopicName());
        } catch (NameNotFoundException e) {
            logger.error("Cannot locate JMS destination " + BroadcastMessageUtils.getNotificationTopicName(), e);
        } catch (Exception e) {
            // Any other lookup failure is rethrown as BaseException, which fails creation of the
            // bean instance.
            throw new BaseException("Failed to initialize WebdpNotificationPublisher!", e);
        }
    }

    // Runs after the firing transaction has completed: the JMS session needs a transaction of its own.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void sendMessageData(@Observes(during = TransactionPhase.AFTER_SUCCESS) NotificationMessage notification) {
        Connection connection = null;
        try {
            // A null event or an unresolved destination makes this call a no-op with no log entry.
            if (notification != null && destination != null) {
                logger.debug("Preparing message (class={}) to send", notification.getNotificationClass());
                connection = connectionFactory.createConnection();
                Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                MessageProducer publisher = session.createProducer(destination);
                publisher.send(session.createObjectMessage(notification));
                logger.debug("Message (class={}) was successfully sent", notification.getNotificationClass());
            }
        } catch (Exception exc) {
            logger.error("Error sending message (class=" + notification.getNotificationClass() + ")", exc);
            throw new BaseException(exc);
        } finally {
            // The connection is closed whether or not sending succeeded, and a failure to close is
            // also rethrown as BaseException.
            if (connection != null) {
                try {
                    connection.close();
                } catch (JMSException ex) {
                    logger.error("Error while closing connection!", ex);
                    throw new BaseException(ex);
                }
            }
        }
    }
}
