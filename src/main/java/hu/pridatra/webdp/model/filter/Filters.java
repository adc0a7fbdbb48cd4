/*
 * Immutable-reference holder that pairs a collection of filters with a map of named parameters, so
 * both can be passed around together as one serializable value.
 */
package hu.pridatra.webdp.model.filter;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public class Filters implements Serializable {

    private final Collection<Filter> filters;
    private final Map<String, Object> filterParameters;

    public Filters(Collection<Filter> filters, Map<String, Object> filterParameters) {
        this.filters = filters;
        this.filterParameters = filterParameters;
    }

    public Collection<Filter> getFilters() {
        return filters;
    }

    public Map<String, Object> getFilterParameters() {
        return filterParameters;
    }
}
