package hu.pridatra.webdp.api.pivotdatasource;

import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.model.filter.Filter;

import java.util.Collection;

/**
 * Context of a pivot query: the data source context plus the filters the user set on the pivot.
 */
public class PivotDataSourceContext extends DataSourceContext {

    /**
     * May stay null, meaning no additional filter.
     */
    private Collection<Filter> filters;

    public PivotDataSourceContext(Long userId, String languageCode) {
        super(userId, languageCode);
    }

    public Collection<Filter> getFilters() {
        return filters;
    }

    public void setFilters(Collection<Filter> filters) {
        this.filters = filters;
    }

}
