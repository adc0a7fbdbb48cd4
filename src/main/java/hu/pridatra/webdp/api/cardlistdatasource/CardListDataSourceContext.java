package hu.pridatra.webdp.api.cardlistdatasource;

import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.filter.OrderBy;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Context of a card list query: which entity type and properties to load, with what filters and
 * ordering, and at most how many cards.
 */
public class CardListDataSourceContext extends DataSourceContext {

    private final String entityDescriptorId;
    private final List<String> propertyIds;

    private Collection<Filter> filters;
    /**
     * The parameter name-value map of the filters.
     */
    private Map<String, Object> filterParameters;
    private List<OrderBy> orderByList;
    /**
     * The most cards loaded; null loads all.
     */
    private Integer itemsSize;

    public CardListDataSourceContext(Long userId, String languageCode, String entityDescriptorId, List<String> propertyIds) {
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

    public Integer getItemsSize() {
        return itemsSize;
    }

    public void setItemsSize(Integer itemsSize) {
        this.itemsSize = itemsSize;
    }

}
