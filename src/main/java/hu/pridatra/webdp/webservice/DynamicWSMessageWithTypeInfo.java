/*
 * Dynamic message that also keeps, for each property name, the class name of its current value,
 * updating that map on every set and setMap.
 */
package hu.pridatra.webdp.webservice;

import java.util.HashMap;
import java.util.Map;

public class DynamicWSMessageWithTypeInfo extends DynamicWSMessage {

	private final Map<String, String> typeInfo = new HashMap<String, String>(); 
	
	public DynamicWSMessageWithTypeInfo() {
		super();
	}

	public DynamicWSMessageWithTypeInfo(Map values) {
		super(values);
		addTypeInfo();
	}	

	@Override
	public void setMap(Map values) {
		super.setMap(values);
		addTypeInfo();
	}

	public void addTypeInfo() {
		// Clearing first stops type entries from a previous map from lingering after setMap.
		typeInfo.clear();
		if (getMap() != null) {
			for (Object key : getMap().<Object>keySet()) {
				// Keys must be Strings here, or the cast throws ClassCastException.
				addTypeInfo((String)key);
			}
		}
	}

	public void addTypeInfo(String name) {
		addTypeInfo(name, get(name));
	}
	
	protected void addTypeInfo(String name, Object value) {
		// A null value has no class, so its entry is removed instead of stored.
		if (value == null) {
			typeInfo.remove(name);
		} else {
			typeInfo.put(name, value.getClass().getName());
		}
	}

	@Override
	public void set(String name, Object value) {
		super.set(name, value);
		addTypeInfo(name, value);
	}

	public Map<String, String> getFieldTypeInfo() {
		// Returns the live internal map, so callers see later updates and can change it.
		return typeInfo;
	}
	
}
