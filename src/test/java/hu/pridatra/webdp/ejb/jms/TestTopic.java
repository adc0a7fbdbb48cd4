package hu.pridatra.webdp.ejb.jms;

import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * A subscriber of one topic of the container's embedded broker, for tests.
 */
public class TestTopic implements AutoCloseable {

    private final Connection connection;
    private final MessageConsumer consumer;

    public TestTopic(String topicName) throws JMSException {
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://localhost?create=false");
        factory.setTrustAllPackages(true);
        connection = factory.createConnection();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        consumer = session.createConsumer(session.createTopic(topicName));
        connection.start();
    }

    /** The payload of the next message, or null if none comes within the given time. */
    public Serializable receive(long millis) throws JMSException {
        ObjectMessage message = (ObjectMessage) consumer.receive(millis);
        return message == null ? null : message.getObject();
    }

    @Override
    public void close() throws JMSException {
        connection.close();
    }
}
