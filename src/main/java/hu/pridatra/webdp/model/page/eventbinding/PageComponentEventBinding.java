package hu.pridatra.webdp.model.page.eventbinding;

import hu.pridatra.webdp.model.pagecomponentid.PageComponentId;

import java.io.Serializable;

/**
 * Binds the events of a source page component to a target. Equality uses both fields, and null
 * matches null.
 */
public class PageComponentEventBinding implements Serializable {
	private PageComponentId sourceComponentId;
	private EventTarget eventTarget;

	public PageComponentId getSourceComponentId() {
		return sourceComponentId;
	}

	/**
	 * Changes hashCode, so reset this only while the binding is outside hash-based collections.
	 */
	public void setSourceComponentId(final PageComponentId sourceComponentId) {
		this.sourceComponentId = sourceComponentId;
	}

	public EventTarget getEventTarget() {
		return eventTarget;
	}

	/**
	 * Changes hashCode, so reset this only while the binding is outside hash-based collections.
	 */
	public void setEventTarget(final EventTarget eventTarget) {
		this.eventTarget = eventTarget;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((sourceComponentId == null) ? 0 : sourceComponentId.hashCode());
		result = prime * result + ((eventTarget == null) ? 0 : eventTarget.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		PageComponentEventBinding other = (PageComponentEventBinding) obj;
		return (sourceComponentId == null ? other.sourceComponentId == null : sourceComponentId.equals(other.sourceComponentId))
				&& (eventTarget == null ? other.eventTarget == null : eventTarget.equals(other.eventTarget));
	}
}
