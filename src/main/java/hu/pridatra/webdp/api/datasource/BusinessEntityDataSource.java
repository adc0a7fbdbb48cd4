package hu.pridatra.webdp.api.datasource;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.filter.Join;
import hu.pridatra.webdp.model.filter.OrderBy;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Data source for business entity instances. Finds persisted instances.
 */
public interface BusinessEntityDataSource<T extends Serializable, K extends Serializable> extends Serializable {

    /**
     * Deletes entityInstance.
     */
    void delete(T entityInstance, MethodExecutionContext methodExecutionContext);

    /**
     * Finds the entity instance for the specified id.
     */
    T findById(final String alias, final List<Join> requiredJoins, DataSourceContext context, K id, final JoinFetchMode joinFetchMode);

    /**
     * Unpaged variant that returns every instance matching the filters, joins and context.
     */
    List<T> find(final String alias, final Collection<? extends Filter> filters, Map<String, Object> uiQueryParams, final List<OrderBy> orderBy,
                 final List<Join> requiredJoins, DataSourceContext context);

    /**
     * Paged variant. firstResult and maxResults are primitive ints here, so any null paging value
     * from the manager layer has to be resolved before this call.
     */
    List<T> find(final String alias, final Collection<? extends Filter> filters, Map<String, Object> uiQueryParams, final List<OrderBy> orderBy,
                 final List<Join> requiredJoins, DataSourceContext context, int firstResult, int maxResults);

    /**
     * Finds the specified properties of the specified filter as a list of objects (for instances {@link Integer} or {@link String}).
     */
    List<Object[]> find(final Collection<String> propertyNames, final String alias, final Collection<? extends Filter> filters,
                        Map<String, Object> uiQueryParams, final List<OrderBy> orderBy, final List<Join> requiredJoins, DataSourceContext context,
                        int firstResult, int maxResults);

    /**
     * Counts matching instances on countProperty. The result is an int, so counts beyond
     * Integer.MAX_VALUE cannot be represented.
     */
    int count(final String alias, final String countProperty, final Collection<? extends Filter> filters, Map<String, Object> uiQueryParams,
              final List<Join> requiredJoins, DataSourceContext context);

    /**
     * Sum of sumProperty over the matching instances, returned as BigDecimal whatever the
     * property's numeric type.
     */
    BigDecimal sum(final String alias, final String sumProperty, final Collection<? extends Filter> filters, Map<String, Object> uiQueryParams,
                   final List<Join> requiredJoins, DataSourceContext context);

    /**
     * Average of avgProperty over the matching instances. The method name is part of the contract
     * and must match across implementations and callers.
     */
    BigDecimal avarage(final String alias, final String avgProperty, final Collection<? extends Filter> filters, Map<String, Object> uiQueryParams,
                       final List<Join> requiredJoins, DataSourceContext context);

    /**
     * Returned as Object because the result type follows minProperty rather than being fixed.
     */
    Object min(final String alias, final String minProperty, final Collection<? extends Filter> filters, Map<String, Object> uiQueryParams,
               final List<Join> requiredJoins, DataSourceContext context);

    /**
     * Returned as Object because the result type follows maxProperty rather than being fixed.
     */
    Object max(final String alias, final String maxProperty, final Collection<? extends Filter> filters, Map<String, Object> uiQueryParams,
               final List<Join> requiredJoins, DataSourceContext context);

    /**
     * Defines eager fetch configuration types which are used to fetch an entity instance with eagerly
     * loaded collection properties.
     */
    public static enum JoinFetchMode {

        /**
         * The entity instance should be loaded with JPQL join fetch qualifiers.
         */
        JPQL,

        /**
         * Eagerly loaded collection properties are queried by separate JPQL queries.
         */
        SEPARATE_QUERIES;

    }
}
