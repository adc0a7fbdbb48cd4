/*
 * Exposes the cache manager's statistics as a read-only business entity data source. Both find
 * variants and count go through getStatistics, which fetches the list, casts each element, then
 * applies the filters and an optional offset and limit. The class keeps no state, so every call
 * fetches the statistics again. Ordering, joins, filter parameters and the data source context are
 * accepted but not used. The projection find returns an empty list, and delete, findById and the
 * aggregate methods throw UnsupportedOperationException.
 */
package hu.pridatra.webdp.cache.statistics;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSource;
import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.filter.FilterUtil;
import hu.pridatra.webdp.model.filter.Join;
import hu.pridatra.webdp.model.filter.OrderBy;
import hu.pridatra.webdp.util.EJBHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class WebdpCacheStatisticsDataSource implements BusinessEntityDataSource<WebdpCacheStatistic, String> {
    @Override
    public void delete(WebdpCacheStatistic entity, MethodExecutionContext executionContext) {
        throw new UnsupportedOperationException("Find operation is not supported");
    }

    /**
     * Unpaged lookup that passes null start and count, so with no filters the full list comes back
     * untouched, and otherwise every statistic that passes the filters is returned.
     */
    public List<WebdpCacheStatistic> find(String businessEntityDescriptorId, Collection<? extends Filter> filters,
                                          Map<String, Object> filterParameters, List<OrderBy> orderByList,
                                          List<Join> additionalJoins, DataSourceContext dataSourceContext) {
        return getStatistics(businessEntityDescriptorId, filters, filterParameters, null, null);
    }

    /**
     * startIndex is a zero-based position among the statistics that pass the filters, not among
     * all statistics, and count caps how many are returned.
     */
    public List<WebdpCacheStatistic> find(String businessEntityDescriptorId, Collection<? extends Filter> filters,
                                          Map<String, Object> filterParameters, List<OrderBy> orderByList,
                                          List<Join> additionalJoins, DataSourceContext dataSourceContext,
                                          int startIndex, int count) {
        return getStatistics(businessEntityDescriptorId, filters, filterParameters, startIndex, count);
    }

    public List<Object[]> find(Collection<String> selectedPropertyIds, String businessEntityDescriptorId,
                               Collection<? extends Filter> filters, Map<String, Object> filterParameters,
                               List<OrderBy> orderByList, List<Join> additionalJoins,
                               DataSourceContext dataSourceContext, int startIndex, int count) {
        // The full paged lookup still runs, so the cache manager is queried and the filters are
        // applied, although only the list size is used here, to presize the result.
        List<WebdpCacheStatistic> statistics =  find(businessEntityDescriptorId, filters, filterParameters, orderByList, additionalJoins, dataSourceContext, startIndex, count);
        List<Object[]> res = new ArrayList<Object[]>(statistics.size());
        // Property projections are not filled; the result stays empty
        return res;
    }

    private List<WebdpCacheStatistic> getStatistics(String businessEntityDescriptorId, Collection<? extends Filter> filters,
                                                    Map<String, Object> filterParameters, Integer startIndex,
                                                    Integer count) {
        // Each call asks the cache manager bean for its statistics again, since this class keeps
        // no copy between calls.
        List<WebdpCacheStatisticsIntf> allIn = ((WebdpCacheManager) EJBHelper.getInstance().getEjb(WebdpCacheManager.class)).getStatistics();
        List<WebdpCacheStatistic> all = Lists.newArrayList();
        for(WebdpCacheStatisticsIntf one : allIn) {
            // An element that is not a WebdpCacheStatistic throws ClassCastException here, before
            // any filtering or paging takes place.
            all.add((WebdpCacheStatistic) (Object) one);
        }
        
        // With no paging and no filters, the cast list is returned as it is, without calling
        // FilterUtil.
        if (startIndex == null && count == null && (filters == null || filters.isEmpty())) {
            return all;
        }

        List<WebdpCacheStatistic> result = new ArrayList<WebdpCacheStatistic>();
        // The guard compares startIndex with the unfiltered size, so a start at or past the total
        // number of statistics yields an empty list without running the filters.
        if (startIndex == null || all.size() > startIndex) {
            int filteredCount = 0;
            for (WebdpCacheStatistic statistic : all) {
                 if (FilterUtil.passesFilters(filters, statistic)) {
                     filteredCount++;
                     // filteredCount is one-based, so with startIndex 2 the first two matches are
                     // skipped and the third match is the first one kept.
                     if (startIndex == null || filteredCount >= startIndex + 1) {
                         result.add(statistic);
                     }
                     // With count 3, the method returns as soon as three kept statistics are
                     // collected; without a count, the loop runs through every statistic.
                     if (count != null && count == result.size()) {
                         return result;
                     }
                 }
            }
        }
        return result;
    }

    @Override
    public WebdpCacheStatistic findById(String businessEntityDescriptorId, List<Join> additionalJoins,
                                        DataSourceContext dataSourceContext, String id, JoinFetchMode joinFetchMode) {
        throw new UnsupportedOperationException("findById operation is not supported");
    }

    public int count(String countPropertyId, String businessEntityDescriptorId, Collection<? extends Filter> filters, Map<String, Object> filterParameters, List<Join> additionalJoins, DataSourceContext dataSourceContext) {
        // Counts through the unpaged find, so the number is the size of the filtered list with no
        // paging applied; countPropertyId is not used.
        return find(businessEntityDescriptorId, filters, filterParameters, null, additionalJoins, dataSourceContext).size();
    }
    
    public BigDecimal sum(String sumPropertyId, String businessEntityDescriptorId, Collection<? extends Filter> filters,
                          Map<String, Object> filterParameters, List<Join> additionalJoins,
                          DataSourceContext dataSourceContext) {
        throw new UnsupportedOperationException("sum operation is not supported");
    }

    public BigDecimal avarage(String avaragePropertyId, String businessEntityDescriptorId,
                              Collection<? extends Filter> filters, Map<String, Object> filterParameters,
                              List<Join> additionalJoins, DataSourceContext dataSourceContext) {
        throw new UnsupportedOperationException("avarage operation is not supported");
    }

    public Object min(String minPropertyId, String businessEntityDescriptorId, Collection<? extends Filter> filters,
                      Map<String, Object> filterParameters, List<Join> additionalJoins,
                      DataSourceContext dataSourceContext) {
        throw new UnsupportedOperationException("min operation is not supported");
    }

    public Object max(String maxPropertyId, String businessEntityDescriptorId, Collection<? extends Filter> filters,
                      Map<String, Object> filterParameters, List<Join> additionalJoins,
                      DataSourceContext dataSourceContext) {
        throw new UnsupportedOperationException("max operation is not supported");
    }
}
