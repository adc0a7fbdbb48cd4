package hu.pridatra.webdp.model.statemachine;

import java.io.Serializable;

/**
 * A field value as the client last saw it. Before a transition runs, the stored entity must still
 * hold this value in the property.
 */
public class FieldValueToVerify implements Serializable {

	private final String propertyId;
	private final Object value;

	public FieldValueToVerify(String propertyId, Object value) {
		this.propertyId = propertyId;
		this.value = value;
	}

	public String getPropertyId() {
		return propertyId;
	}

	public Object getValue() {
		return value;
	}
}
