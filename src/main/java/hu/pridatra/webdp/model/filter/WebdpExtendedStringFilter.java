/*
 * Matches an entity's string property against a filter string in one of five ways chosen by
 * Operation. Each nested subclass fixes one operation and by default lowercases the filter string.
 * getValue always lowercases the property value, and passesFilter dispatches on the operation.
 * Values that are not strings never pass.
 */
package hu.pridatra.webdp.model.filter;

import java.util.regex.Pattern;

/**
 * Simple string matching filter.<br>
 * The value of the given property of the entity is always converted to lowercase; the filter string is converted to
 * lowercase when requested.
 */
public abstract class WebdpExtendedStringFilter implements Filter {

	public static enum Operation {
		CONTAIN,
		EQUAL,
		START_WITH,
		END_WITH,
		START_END_WITH;
	}

	// separates the start and end parts of a START_END_WITH filter string; escaping is not possible
	public static final String START_END_FILTER_DELIMITER = ",;,";

	private String propertyId;
	private String filterString;
	private Operation operation;

	public WebdpExtendedStringFilter(String propertyId, String filterSting, Operation operation, boolean toLowerCase) {
		this.propertyId = propertyId;
		// A null filter string throws here when toLowerCase is true. When lowercasing is turned
		// off, any uppercase letters kept in the filter string can never match, because the value
		// they are compared against is always lowercase.
		this.filterString = toLowerCase ? filterSting.toLowerCase() : filterSting;
		this.operation = operation;
	}

	@Override
	public boolean passesFilter(Object entity) {
		String value = getValue(entity);
		if (value != null) {
			switch (this.getOperation()) {
				case CONTAIN: {
					return value.contains(this.getFilterString());
				}
				case EQUAL: {
					return value.equals(this.getFilterString());
				}
				case START_WITH: {
					return value.startsWith(this.getFilterString());
				}
				case END_WITH: {
					return value.endsWith(this.getFilterString());
				}
				case START_END_WITH: {
					// The delimiter has no regex metacharacters, so split treats it literally, and
					// trailing empty parts are dropped. For example, "ab,;,yz" gives [ab, yz],
					// while "ab,;," gives only [ab], so the entity fails. ",;,yz" gives ["", yz],
					// which acts as a plain ends-with test.
					String[] filters = this.getFilterString().split(START_END_FILTER_DELIMITER);
					if (filters.length == 2) {
						// Both parts are quoted, so their characters are taken literally. matches
						// must cover the whole value, so "ab" + ".*" + "yz" accepts "abxyz".
						// Because ".*" does not cross line breaks, a value containing a newline
						// between the two parts fails.
						return value.matches(Pattern.quote(filters[0])+".*"+Pattern.quote(filters[1]));
					}
					// Any split that does not yield exactly two parts (no delimiter, or the
					// delimiter used twice) falls through to false.
					break;
				}
				default: {
					break;
				}
			};
		}
		return false;
	}

	/**
	 * Lowercased here so that every operation compares against lowercase text, whatever case the
	 * stored property has.
	 */
	protected String getValue(Object entity) {
		final Object val = FilterUtil.getValue(entity, getPropertyId());
		return val instanceof String ? ((String) val).toLowerCase() : null;
	}


	public String getPropertyId() {
		return this.propertyId;
	}

	public String getFilterString() {
		return this.filterString;
	}

	public Operation getOperation() {
		return this.operation;
	}

	public static class Contain extends WebdpExtendedStringFilter {
		public Contain(String propertyId, String filterSting) {
			this(propertyId, filterSting, true);
		}
		public Contain(String propertyId, String filterSting, boolean toLowerCase) {
			super(propertyId, filterSting, Operation.CONTAIN, toLowerCase);
		}
	}

	public static class Equal extends WebdpExtendedStringFilter {
		public Equal(String propertyId, String filterSting) {
			this(propertyId, filterSting, true);
		}
		public Equal(String propertyId, String filterSting, boolean toLowerCase) {
			super(propertyId, filterSting, Operation.EQUAL, toLowerCase);
		}
	}

	public static class StartWith extends WebdpExtendedStringFilter {
		public StartWith(String propertyId, String filterSting) {
			this(propertyId, filterSting, true);
		}
		public StartWith(String propertyId, String filterSting, boolean toLowerCase) {
			super(propertyId, filterSting, Operation.START_WITH, toLowerCase);
		}
	}

	public static class EndWith extends WebdpExtendedStringFilter {
		public EndWith(String propertyId, String filterSting) {
			this(propertyId, filterSting, true);
		}
		public EndWith(String propertyId, String filterSting, boolean toLowerCase) {
			super(propertyId, filterSting, Operation.END_WITH, toLowerCase);
		}
	}

	public static class StartEndWith extends WebdpExtendedStringFilter {
		public StartEndWith(String propertyId, String filterSting) {
			this(propertyId, filterSting, true);
		}
		public StartEndWith(String propertyId, String filterSting, boolean toLowerCase) {
			super(propertyId, filterSting, Operation.START_END_WITH, toLowerCase);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !this.getClass().equals(obj.getClass())) {
			return false;
		}

		WebdpExtendedStringFilter o = (WebdpExtendedStringFilter) obj;

		// Property ids count as equal when both are the same reference, including both null, or
		// when equals holds. If only this id is null, the other's equals(null) is false, so the
		// filters are unequal.
		if (this.getPropertyId() != o.getPropertyId() && (null == o.getPropertyId() || !o.getPropertyId().equals(this.getPropertyId()))) {
			return false;
		}

		if (this.getOperation() != o.getOperation()) {
			return false;
		}

		return null == this.getFilterString() ? null == o.getFilterString() : this.getFilterString().equals(o.getFilterString());
	}

	/**
	 * Returns a hash code value for the object.
	 */
	@Override
	public int hashCode() {
		// Operation is left out, so filters that differ only by operation share a hash code. This
		// is still consistent with equals, which also requires the same operation.
		return ((null != this.getPropertyId() ? this.getPropertyId().hashCode() : 0) ^
			(null != this.getFilterString() ? this.getFilterString().hashCode() : 0));
	}
}
