package hu.pridatra.webdp.model.filter;

public final class Or extends AbstractJunctionFilter {
	/**
	 * Constructor of Or filter.
	 *
	 * @param filters the subfilters to OR together.
	 */
	public Or(Filter... filters) {
		super(filters);
	}

	@Override
	public boolean passesFilter(Object entity) {
		// Stops at the first subfilter that passes. With no subfilters the result is false.
		for (Filter filter : getFilters()) {
			if (filter.passesFilter(entity)) {
				return true;
			}
		}
		return false;
	}

}
