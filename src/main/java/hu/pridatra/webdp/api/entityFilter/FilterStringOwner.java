/*
 * Holds a filter in textual form with its named parameters, as a FilterExpressionOwner that works
 * without a stored entity filter. It is built either from a ready filter string and parameter map,
 * or from a Filters object that FilterToStringConversion turns into a string. In the second case,
 * a filter the conversion cannot handle stops construction with a BaseException. Identity rests on
 * id alone: equals and hashCode ignore the filter string, parameters and univ keys.
 */
package hu.pridatra.webdp.api.entityFilter;

import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.filter.FilterToStringConversion;
import hu.pridatra.webdp.model.filter.Filters;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterStringOwner extends FilterExpressionOwner {

    private static final Logger logger = LoggerFactory.getLogger(FilterStringOwner.class);

    private final String id;
    private final String entityDescriptorId;
    private final String validationUniv;
    private String displayNameUniv;

    private final String filterString;
    private final Map<String, Object> parameters;

    /**
     * Stores the given string and parameter map as passed; only id is asserted, and the other
     * arguments are kept without checks.
     */
    public FilterStringOwner(String id, String filterString, Map<String, Object> parameters, String entityDescriptorId, String validationUniv) {
        Assert.notNull(id, "id must be not null!");
        this.id = id;
        this.filterString = filterString;
        this.parameters = parameters;
        this.entityDescriptorId = entityDescriptorId;
        this.validationUniv = validationUniv;
    }


    public FilterStringOwner(String id, Filters filters, String entityDescriptorId, String validationUniv) {
        Assert.notNull(id, "id must be not null!");
        Assert.notNull(filters, "filters must be not null!");


        // A non-null result names a filter the conversion cannot handle; it is logged and thrown
        // as BaseException before any field is assigned.
        Filter unsupportedFilter = FilterToStringConversion.canConvertFilters(filters.getFilters());
        if (unsupportedFilter != null) {
            logger.error("FilterToStringConversion: Cannot convert at least one filter to String form. Filter class: " + unsupportedFilter.getClass().getName());
            throw new BaseException("Cannot convert at least one filter to String form. Filter class: " + unsupportedFilter.getClass().getName());
        }

        final FilterToStringConversion.FilterString filterString = FilterToStringConversion.convertFilterToString(filters.getFilters());
        // Builds a fresh map with the parameters of the Filters object first and the conversion's
        // generated parameters second, so the generated value wins on a shared name. For example,
        // filters carrying p=1 and a conversion yielding p=2 leave p=2.
        parameters = new HashMap<String, Object>();
        if (filters.getFilterParameters() != null) {
            parameters.putAll(filters.getFilterParameters());
        }
        if (filterString.getParameters() != null) {
            parameters.putAll(filterString.getParameters());
        }
        this.id = id;
        this.filterString = filterString == null ? null : filterString.getFilterString();
        this.entityDescriptorId = entityDescriptorId;
        this.validationUniv = validationUniv;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getEntityDescriptorId() {
        return entityDescriptorId;
    }

    @Override
    public String getValidationUniv() {
        return validationUniv;
    }

    @Override
    public String getDisplayNameUniv() {
        return displayNameUniv;
    }

    /**
     * Neither constructor sets displayNameUniv, so getDisplayNameUniv returns null until this is
     * called.
     */
    public void setDisplayNameUniv(String displayNameUniv) {
        this.displayNameUniv = displayNameUniv;
    }

    public String getFilterString() {
        return filterString;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes only id, giving 31 + id.hashCode(), which matches equals comparing only id.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof FilterStringOwner))
            return false;
        FilterStringOwner other = (FilterStringOwner) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

}
