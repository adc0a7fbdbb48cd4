/*
 * Broadcasts BroadcastMessage events to a JMS topic after the transaction that fired them has
 * succeeded, but only while message broadcasting is enabled. Construction looks up the connection
 * factory and topic through JNDI only if broadcasting is enabled at that time. Each observed event
 * then checks the flag again, opens a connection, sends one object message on a non-transacted
 * auto-acknowledge session, and closes the connection. It follows the same pattern as the
 * notification publisher, apart from this flag and the topic name it resolves.
 */
package hu.pridatra.webdp.ejb.jms;

import hu.pridatra.webdp.api.jms.BroadcastMessage;
import hu.pridatra.webdp.api.jms.BroadcastMessageUtils;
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
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class WebdpTopicSender {

    private static final Logger logger = LoggerFactory.getLogger(WebdpTopicSender.class);

    private ConnectionFactory connectionFactory;
    private Destination destination;

    @PostConstruct
    public void loadConfiguration() {
        // When broadcasting is disabled at construction both fields stay null, so if the flag
        // reads enabled at a later send, the null destination still makes that send a no-op.
        if (!BroadcastMessageUtils.isMessageBroadcastEnabled()) {
            //JMS broadcast is disabled. No configuration is needed.
            return;
        }
        try {
            Context ic = new InitialContext();
            connectionFactory = (ConnectionFactory) ic.lookup(BroadcastMessageUtils.getTopicConnectionFactory());
            destination = (Destination) ic.lookup(BroadcastMessageUtils.getTopicName());
        }
        catch (NameNotFoundException e) {
            // A missing JNDI name is only logged and leaves the destination null, so sends are
            // skipped; other lookup failures are rethrown as BaseException and fail creation of
            // the bean.
            logger.error("Cannot locate JMS destination " + BroadcastMessageUtils.getTopicName(), e);
        }
        catch (Exception e) {
            throw new BaseException("Failed to initialize WebdpTopicSender!", e);
        }
    }

    // Runs after the firing transaction has completed: the JMS session needs a transaction of its own.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void sendMessageData(@Observes(during = TransactionPhase.AFTER_SUCCESS) BroadcastMessage messageData) {
        if (!BroadcastMessageUtils.isMessageBroadcastEnabled()) {
            //JMS broadcast is disabled. We don't send it...
            return;
        }

        Connection connection = null;
        try {
            if (messageData != null && destination != null) {
                logger.debug("Preparing message (type={}) to send", messageData.getEventType());
                connection = connectionFactory.createConnection();
                Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                MessageProducer publisher = session.createProducer(destination);
                ObjectMessage message = session.createObjectMessage(messageData);
                publisher.send(message);
                logger.debug("Message (type={}) was successfully sent", messageData.getEventType());
            }
        }
        catch (Exception exc) {
            // Send failures are logged with the event type and rethrown as BaseException; the
            // connection is still closed in the finally block, and a close failure is rethrown as
            // well.
            logger.error("Error sending message (type=" + messageData.getEventType() + ")", exc);
            throw new BaseException(exc);
        }
        finally {
            if (connection != null) {
                try {
                    connection.close();
                }
                catch (JMSException ex) {
                    logger.error("Error while closing connection!", ex);
                    throw new BaseException(ex);
                }
            }
        }

    }
}
