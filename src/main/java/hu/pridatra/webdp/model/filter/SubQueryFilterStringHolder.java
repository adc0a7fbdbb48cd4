/*
 * Carries a subquery filter string together with an optional text prefix and postfix and an
 * optional parameter map. It cannot be evaluated in memory, because passesFilter always throws.
 */
package hu.pridatra.webdp.model.filter;

import hu.pridatra.webdp.util.Assert;

import java.util.Map;

/**
 * Filter holding a subquery filter string with an optional prefix, postfix and subquery parameters.
 * It does not support in-memory filtering.
 */
public class SubQueryFilterStringHolder implements Filter {

	private final String prefix;
	private final String postfix;
	private final String subQueryFilterString;
	/**
	 * Left mutable so parameters can be attached after construction through setSubQueryParameters;
	 * it stays null when the three-argument constructor is used.
	 */
	private Map<String, Object> subQueryParameters;

	public SubQueryFilterStringHolder(String prefix, String subQueryFilterString, String postfix) {
		this(prefix, subQueryFilterString, postfix, null);
	}

	/**
	 * Only the subquery string is required. Prefix, postfix and parameters may all be null.
	 */
	public SubQueryFilterStringHolder(String prefix, String subQueryFilterString, String postfix, Map<String, Object> subQueryParameters) {
		Assert.notNull(subQueryFilterString, "subQueryFilterString must be not null!");
		this.prefix = prefix;
		this.subQueryFilterString = subQueryFilterString;
		this.postfix = postfix;
		this.subQueryParameters = subQueryParameters;
	}

	@Override
	public boolean passesFilter(Object entity) throws UnsupportedOperationException {
		throw new UnsupportedOperationException("SubQueryFilterStringHolder does not support in-memory filtering!");
	}

	public String getPrefix() {
		return prefix;
	}

	public String getPostfix() {
		return postfix;
	}

	public String getSubQueryFilterString() {
		return subQueryFilterString;
	}

	public Map<String, Object> getSubQueryParameters() {
		return subQueryParameters;
	}

	public void setSubQueryParameters(Map<String, Object> subQueryParameters) {
		this.subQueryParameters = subQueryParameters;
	}

	@Override
	public String toString() {
		// Null prefix or postfix is shown as empty text. For example, prefix "id IN", subquery "q"
		// and a null postfix give SubQueryFilterStringHolder[id IN subquery("q") ].
		return "SubQueryFilterStringHolder[" + (prefix == null ? "" : prefix) + " subquery(\"" + subQueryFilterString + "\") " + (postfix == null ? "" : postfix) + "]";
	}

}
