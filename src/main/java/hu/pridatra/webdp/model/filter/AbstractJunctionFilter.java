package hu.pridatra.webdp.model.filter;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Base of the filters that combine several subfilters (And, Or).
 */
public abstract class AbstractJunctionFilter implements Filter {

    private final Collection<Filter> filters;

    public AbstractJunctionFilter(Filter... filters) {
        this.filters = Collections.unmodifiableList(Arrays.asList(filters));
    }

    /**
     * @return the subfilters in the given order; the collection cannot be modified.
     */
    public Collection<Filter> getFilters() {
        return filters;
    }
}
