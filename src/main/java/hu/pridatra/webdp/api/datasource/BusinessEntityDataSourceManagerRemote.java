/*
 * Declares manager-level delete, find and aggregate operations that mirror
 * BusinessEntityDataSource, with the same parameters in the same order. Here each method is
 * generic on its own, so every call picks its result type instead of binding it once per
 * interface. The aggregates take the same alias, filter, UI parameter, join and context arguments
 * as the unpaged finders. The paged finders differ by taking boxed Integer bounds.
 */
package hu.pridatra.webdp.api.datasource;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.filter.Join;
import hu.pridatra.webdp.model.filter.OrderBy;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface BusinessEntityDataSourceManagerRemote {

	<T extends BusinessEntityHolder<?>> void delete(T entityInstance, MethodExecutionContext methodExecutionContext);

	<T extends Serializable, K extends Serializable> T findById(String alias, List<Join> requiredJoins, DataSourceContext context, K id,
                                                                BusinessEntityDataSource.JoinFetchMode joinFetchMode);

	<T extends Serializable> List<T> find(String alias, Collection<? extends Filter> filters, Map<String, Object> uiQueryParams, List<OrderBy> orderBy,
                                          List<Join> requiredJoins, DataSourceContext context);

	<T extends Serializable> List<T> find(String alias, Collection<? extends Filter> filters, Map<String, Object> uiQueryParams, List<OrderBy> orderBy,
                                          List<Join> requiredJoins, DataSourceContext context, Integer firstResult, Integer maxResults);

	/**
	 * Paging bounds here are Integer, so a caller may pass null, unlike the int bounds of the
	 * matching BusinessEntityDataSource method; what null means is left to the implementation.
	 */
	List<Object[]> find(Collection<String> propertyNames, String alias, Collection<? extends Filter> filters, Map<String, Object> uiQueryParams,
                        List<OrderBy> orderBy, List<Join> requiredJoins, DataSourceContext context,
                        Integer firstResult, Integer maxResults);

	/**
	 * count yields an int, while sum and avarage yield BigDecimal. Each names the property it
	 * aggregates in a separate string argument placed after the alias.
	 */
	int count(String alias, String countProperty, Collection<? extends Filter> filters, Map<String, Object> uiQueryParams,
              List<Join> requiredJoins, DataSourceContext context);

	BigDecimal sum(String alias, String sumProperty, Collection<? extends Filter> filters, Map<String, Object> uiQueryParams,
                   List<Join> requiredJoins, DataSourceContext context);

	BigDecimal avarage(String alias, String avgProperty, Collection<? extends Filter> filters, Map<String, Object> uiQueryParams,
                       List<Join> requiredJoins, DataSourceContext context);

	/**
	 * min and max return Object because the compared property may be of any type, so callers must
	 * cast the result themselves.
	 */
	Object min(String alias, String minProperty, Collection<? extends Filter> filters, Map<String, Object> uiQueryParams,
               List<Join> requiredJoins, DataSourceContext context);

	Object max(String alias, String maxProperty, Collection<? extends Filter> filters, Map<String, Object> uiQueryParams,
               List<Join> requiredJoins, DataSourceContext context);

}
