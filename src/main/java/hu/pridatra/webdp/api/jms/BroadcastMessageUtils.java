package hu.pridatra.webdp.api.jms;

import hu.pridatra.webdp.util.ApplicationProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the JMS broadcast settings from the application properties; each getter falls back to its
 * default JNDI name when the property is not set.
 */
public class BroadcastMessageUtils {
	
	private static final Logger logger = LoggerFactory.getLogger(BroadcastMessageUtils.class);
	
	/** Broadcast engedélyező alkalmalzás property, értéke boolean */
	public static final String MESSAGE_BROADCAST_ENABLED = "message_brodcast_enabled";
	
	/** Broadcast topik connection factory alapértelmezett jndi neve */
	public static final String DEFAULT_TOPIC_CONN_FACTORY = "webdpTopicConnectionFactory";
	
	/** Broadcast topik alapértelmezett jndi neve */
	public static final String DEFAULT_WEBDP_TOPIC_NAME = "webdpTopic";
	
	/** Notification topik alapértelmezett jndi neve */
	public static final String DEFAULT_WEBDP_NOTIFICATION_TOPIC_NAME = "webdpNotificationTopic";
	
	/** Broadcast topik connection factory jndi név property-je */
	public static final String TOPIC_CONN_FACTORY_PARAM_NAME = "bm_topic_connection_factory";
	
	/** Broadcast topik jndi név property-je */
	public static final String TOPIC_PARAM_NAME = "bm_topic_name";
	
	/** Notification topik jndi név property-je */
	public static final String NOTIFICATION_TOPIC_PARAM_NAME = "notification_topic_name";

	/**
	 * @return true ha a webdp üzenetek szétküldése engedélyezett
	 */
	public static boolean isMessageBroadcastEnabled() {
		// The default is "true", so broadcast stays on unless the property is set; any value other
		// than "true" in any letter case, e.g. "yes", turns it off.
		return Boolean.parseBoolean(ApplicationProperties.getProperty(MESSAGE_BROADCAST_ENABLED, "true"));
	}

	/**
	 * @return WebdpTopic ConnectionFactory jndi neve
	 */
	public static String getTopicConnectionFactory() {
		// The name is looked up on every call and not kept here.
		String topicConnFactoryName = ApplicationProperties.getProperty(TOPIC_CONN_FACTORY_PARAM_NAME, DEFAULT_TOPIC_CONN_FACTORY);		
		logger.debug("Message broadcast topic connection factory name is " + topicConnFactoryName);
		return topicConnFactoryName;
	}
	
	/**
	 * @return WebdpTopic jndi neve
	 */
	public static String getTopicName() {
		String topicName = ApplicationProperties.getProperty(TOPIC_PARAM_NAME, DEFAULT_WEBDP_TOPIC_NAME);
		logger.debug("Message broadcast topic name is " + topicName);
		return topicName;
	}
	
	/**
	 * @return WebdpNotificationTopic jndi neve
	 */
	public static String getNotificationTopicName() {
		// The notification topic is separate from the broadcast topic, with its own property and
		// its own default name.
		String topicName = ApplicationProperties.getProperty(NOTIFICATION_TOPIC_PARAM_NAME, DEFAULT_WEBDP_NOTIFICATION_TOPIC_NAME);
		logger.debug("Message broadcast topic name is " + topicName);
		return topicName;
	}
	
}
