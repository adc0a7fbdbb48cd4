package hu.pridatra.webdp.model.filter;

import hu.pridatra.webdp.util.Assert;

/**
 * Not filter negates the result of given filter.
 */
public final class Not implements Filter {
	/**
	 * The filter to negate.
	 */
	private final Filter filter;

	/**
	 * Constructor.
	 *
	 * @param filter the non-null filter to negate.
	 */
	public Not(Filter filter) {
		Assert.notNull(filter, "filter must be not null!");
		this.filter = filter;
	}

	/**
	 * @return the filter to be negated.
	 */
	public Filter getFilter() {
		return filter;
	}

	@Override
	public boolean passesFilter(Object itemId) throws UnsupportedOperationException {
		// Exceptions from the wrapped filter pass through unchanged. Wrapping a filter that cannot
		// run in memory therefore still throws.
		return !filter.passesFilter(itemId);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !getClass().equals(obj.getClass())) {
			return false;
		}
		// Equality depends only on the wrapped filter. hashCode reuses its hash, so Not(f) and f
		// share a hash but never compare equal.
		return this.filter.equals(((Not) obj).getFilter());
	}

	@Override
	public int hashCode() {
		return filter.hashCode();
	}

}
