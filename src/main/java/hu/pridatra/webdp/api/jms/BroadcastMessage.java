package hu.pridatra.webdp.api.jms;

import java.io.Serializable;

/**
 * Serializable message fired as a CDI event and sent to the broadcast topic after the transaction
 * succeeds. The event type (e.g. "logoutUserPublishing") tells the listeners how to read the data.
 */
public class BroadcastMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String eventType;

	private final Serializable data;

	public BroadcastMessage(String eventType, Serializable data) {
		this.eventType = eventType;
		this.data = data;
	}

	public String getEventType() {
		return eventType;
	}

	public Serializable getData() {
		return data;
	}

}
