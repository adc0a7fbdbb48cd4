/*
 * An event destination on a page component: the target component id paired with a listener class
 * name. The Class constructor stores the class's getName() and keeps null as null. equals and
 * hashCode use both fields with null-safe checks, so a target built from a Class equals one built
 * from the same name string.
 */
package hu.pridatra.webdp.model.page.eventbinding;

import hu.pridatra.webdp.model.pagecomponentid.PageComponentId;

public class PageComponentEventTarget implements EventTarget {
	private PageComponentId targetComponentId;
	private String eventListenerClass;

	/**
	 * Leaves both fields null, and all such targets equal each other.
	 */
	public PageComponentEventTarget() {
		super();
	}


	public PageComponentEventTarget(PageComponentId pageComponentId, final Class<?> eventListenerClass) {
		this(pageComponentId, eventListenerClass == null ? null : eventListenerClass.getName());
	}


	public PageComponentEventTarget(PageComponentId pageComponentId, String eventListenerClass) {
		super();
		this.targetComponentId = pageComponentId;
		this.eventListenerClass = eventListenerClass;
	}
	
	public PageComponentId getTargetComponentId() {
		return targetComponentId;
	}

	/**
	 * This changes hashCode, so do not call it while the target is stored in a hash-based
	 * collection.
	 */
	public void setTargetComponentId(final PageComponentId targetComponentId) {
		this.targetComponentId = targetComponentId;
	}


	public String getEventListenerClass() {
		return eventListenerClass;
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The listener name is hashed first, but equality does not depend on field order; only the
		// hash value does.
		result = prime * result + ((eventListenerClass == null) ? 0 : eventListenerClass.hashCode());
		result = prime * result + ((targetComponentId == null) ? 0 : targetComponentId.hashCode());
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
		PageComponentEventTarget other = (PageComponentEventTarget) obj;
		if (eventListenerClass == null) {
			if (other.eventListenerClass != null) {
				return false;
			}
		} else if (!eventListenerClass.equals(other.eventListenerClass)) {
			return false;
		}
		if (targetComponentId == null) {
			if (other.targetComponentId != null) {
				return false;
			}
		} else if (!targetComponentId.equals(other.targetComponentId)) {
			return false;
		}
		return true;
	}
	
}
