/*
 * Serializable carrier that pairs a notification id with a class name string; neither value is
 * checked. Both fields can be changed through setters, so a receiver sees whatever was set before
 * the message was serialized.
 */
package hu.pridatra.webdp.api.jms;

import java.io.Serializable;

public class NotificationMessage implements Serializable {
	
	private Long notificationId;
	
	private String notificationClass;

	public NotificationMessage(Long notificationId, String notificationClass) {
		this.notificationId = notificationId;
		this.notificationClass = notificationClass;
	}

	public Long getNotificationId() {
		return notificationId;
	}

	public String getNotificationClass() {
		return notificationClass;
	}

	public void setNotificationId(Long notificationId) {
		this.notificationId = notificationId;
	}

	public void setNotificationClass(String notificationClass) {
		this.notificationClass = notificationClass;
	}
	
}
