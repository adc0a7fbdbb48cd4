/*
 * An event destination for the view configuration, identified only by an optional listener class
 * name. Two targets are equal exactly when their names are equal or both null.
 */
package hu.pridatra.webdp.model.page.eventbinding;

public class ViewConfigurationEventTarget implements EventTarget {
	private final String eventListenerClass;
	
	public ViewConfigurationEventTarget(final Class<?> eventListenerClass) {
		// Stores the class's binary name, for example Outer$Inner for a nested class; a null class
		// gives a null name.
		this(eventListenerClass == null ? null : eventListenerClass.getName());
	}

	public ViewConfigurationEventTarget(final String eventListenerClass) {
		super();
		this.eventListenerClass = eventListenerClass;
	}
	
	public ViewConfigurationEventTarget() {
		// The cast picks the String constructor, since a plain null would match both one-argument
		// constructors and fail to compile.
		this((String) null);
	}

	public String getEventListenerClass() {
		return eventListenerClass;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With a null name the hash is 31, the value every no-argument instance shares.
		result = prime * result + ((eventListenerClass == null) ? 0 : eventListenerClass.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ViewConfigurationEventTarget other = (ViewConfigurationEventTarget) obj;
		if (eventListenerClass == null) {
			if (other.eventListenerClass != null) {
				return false;
			}
		} else if (!eventListenerClass.equals(other.eventListenerClass)) {
			return false;
		}
		return true;
	}

}
