/*
 * Identifies a page by its entity name plus a static flag, and both values feed equals and
 * hashCode. The same name with different flags therefore gives two distinct ids. equals also
 * compares exact classes, so a DynamicPageId never equals a WebdpPageId even when the fields
 * match.
 */
package hu.pridatra.webdp.model.page;

import hu.pridatra.webdp.model.pagecomponentid.PageComponentId;

public class WebdpPageId extends PageComponentId {
	private final boolean isStatic;
	private final String pageEntityName;

	public WebdpPageId(final String pageEntityName, final boolean isStatic) {
		super();
		this.pageEntityName = pageEntityName;
		this.isStatic = isStatic;
		
	}
	
	public String getPageEntityName() {
		return pageEntityName;
	}

	public boolean isStatic() {
		return isStatic;
	}

	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode returns for true and false.
		result = prime * result + (isStatic ? 1231 : 1237);
		// A null name hashes to 0, and equals treats two null names as equal.
		result = prime * result + ((pageEntityName == null) ? 0 : pageEntityName.hashCode());
		return result;
	}

	@Override
	public PageComponentId copy() {
		// A subclass must override copy; otherwise its copy becomes a plain WebdpPageId and no
		// longer equals the original.
		return new WebdpPageId(pageEntityName, isStatic);
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requiring the exact class keeps equals symmetric between this class and its subclasses.
		if (getClass() != obj.getClass()) {
			return false;
		}
		WebdpPageId other = (WebdpPageId) obj;
		if (isStatic != other.isStatic) {
			return false;
		}
		if (pageEntityName == null) {
			if (other.pageEntityName != null) {
				return false;
			}
		} else if (!pageEntityName.equals(other.pageEntityName)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "WebdpPageId [isStatic=" + isStatic + ", pageEntityName=" + pageEntityName + "]";
	}
}
