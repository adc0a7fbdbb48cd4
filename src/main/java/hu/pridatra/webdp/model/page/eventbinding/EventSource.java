/*
 * Describes where an event binding starts: a page component id, plus the event held as a
 * class-name string. The Class constructor stores getName(), for example Outer$Inner for a nested
 * class, so a source built from a Class equals one built from that same name string. equals and
 * hashCode cover both fields, nulls included.
 */
package hu.pridatra.webdp.model.page.eventbinding;

import hu.pridatra.webdp.model.pagecomponentid.PageComponentId;

import java.io.Serializable;

public class EventSource implements Serializable {
	private PageComponentId sourceComponentId;
	private String sourceEvent;

	/**
	 * Leaves both fields null, and all such instances are equal to each other.
	 */
	public EventSource() {
		super();
	}

	public EventSource(final PageComponentId sourceComponentId, final Class<?> sourceEvent) {
		// A null class gives a null event name instead of an exception.
		this(sourceComponentId, sourceEvent == null ? null : sourceEvent.getName());
	}


	public EventSource(final PageComponentId sourceComponentId, String sourceEvent) {
		super();
		this.sourceComponentId = sourceComponentId;
		this.sourceEvent = sourceEvent;
	}

	public PageComponentId getSourceComponentId() {
		return sourceComponentId;
	}

	/**
	 * Changing the id changes hashCode, so an instance must not be changed while it sits in a hash
	 * set or is used as a map key.
	 */
	public void setSourceComponentId(final PageComponentId sourceComponentId) {
		this.sourceComponentId = sourceComponentId;
	}

	public String getSourceEvent() {
		return sourceEvent;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((sourceComponentId == null) ? 0 : sourceComponentId.hashCode());
		result = prime * result + ((sourceEvent == null) ? 0 : sourceEvent.hashCode());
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
		// An exact class match is required, so an instance of a subclass is never equal.
		if (getClass() != obj.getClass()) {
			return false;
		}
		EventSource other = (EventSource) obj;
		if (sourceComponentId == null) {
			if (other.sourceComponentId != null) {
				return false;
			}
		} else if (!sourceComponentId.equals(other.sourceComponentId)) {
			return false;
		}
		if (sourceEvent == null) {
			if (other.sourceEvent != null) {
				return false;
			}
		} else if (!sourceEvent.equals(other.sourceEvent)) {
			return false;
		}
		return true;
	}



}
