package hu.pridatra.webdp.api.kanbandatasource;

import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.filter.OrderBy;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Context of a kanban query: which entity type and properties to load, with what filters and
 * ordering, and the rule of the entity type that puts each record into a category.
 */
public class KanbanDataSourceContext extends DataSourceContext {

    private final String entityDescriptorId;
    private final List<String> propertyIds;

    private Collection<Filter> filters;
    /**
     * The parameter name-value map of the filters.
     */
    private Map<String, Object> filterParameters;
    private List<OrderBy> orderByList;
    /**
     * Name of the categorizer rule; null leaves every record without a category.
     */
    private String categoryPickerRuleName;

    public KanbanDataSourceContext(Long userId, String languageCode, String entityDescriptorId, List<String> propertyIds) {
        super(userId, languageCode);
        this.entityDescriptorId = entityDescriptorId;
        this.propertyIds = propertyIds;
    }

    public String getEntityDescriptorId() {
        return entityDescriptorId;
    }

    public List<String> getPropertyIds() {
        return propertyIds;
    }

    public Collection<Filter> getFilters() {
        return filters;
    }

    public void setFilters(Collection<Filter> filters) {
        this.filters = filters;
    }

    public Map<String, Object> getFilterParameters() {
        return filterParameters;
    }

    public void setFilterParameters(Map<String, Object> filterParameters) {
        this.filterParameters = filterParameters;
    }

    public List<OrderBy> getOrderByList() {
        return orderByList;
    }

    public void setOrderByList(List<OrderBy> orderByList) {
        this.orderByList = orderByList;
    }

    public String getCategoryPickerRuleName() {
        return categoryPickerRuleName;
    }

    public void setCategoryPickerRuleName(String categoryPickerRuleName) {
        this.categoryPickerRuleName = categoryPickerRuleName;
    }

}
