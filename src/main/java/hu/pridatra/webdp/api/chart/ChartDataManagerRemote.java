/*
 * Contract for computing chart data for a business entity, with one method per chart model type.
 * Each data method takes the same trailing arguments: descriptor, entity key, filters, filter
 * expression owners, the unJasonFilter flag and maxAgePinned. Results map string keys to
 * BigDecimal values; the double-rate and grouped-time variants nest one map level deeper, and the
 * bubble variant pairs such a nested map with a flat one. Through CachingManager it also takes
 * part in cache handling, and it adds an entity filter change hook, chart saving and a last cache
 * update date lookup.
 */
package hu.pridatra.webdp.api.chart;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.entityFilter.FilterExpressionOwner;
import hu.pridatra.webdp.cache.CachingManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.chart.AbstractChartModel;
import hu.pridatra.webdp.model.chart.DoubleRateChartModel;
import hu.pridatra.webdp.model.chart.GroupedTimeChartModel;
import hu.pridatra.webdp.model.chart.RateChartModel;
import hu.pridatra.webdp.model.chart.TimeChartModel;
import hu.pridatra.webdp.model.component.ChartComponentEntity;
import hu.pridatra.webdp.model.filter.Filters;
import hu.pridatra.webdp.util.Pair;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface ChartDataManagerRemote extends CachingManager {

	void entityFilterChanged(String identifier);

	/**
	 * Flat result, with one BigDecimal per string key.
	 */
	Map<String, BigDecimal> getRateChartData(RateChartModel model, BusinessEntityDescriptor businessEntityDescriptor,
			Object entityKey, Filters filters, List<FilterExpressionOwner> filterExpressionOwners,
			boolean unJasonFilter, Long maxAgePinned);

	Map<String, Map<String, BigDecimal>> getDoubleRateChartData(DoubleRateChartModel model,
			BusinessEntityDescriptor businessEntityDescriptor, Object entityKey, Filters filters,
			List<FilterExpressionOwner> filterExpressionOwners, boolean unJasonFilter, Long maxAgePinned);

	/**
	 * Pair of a nested map and a flat map, built from the same DoubleRateChartModel type as the
	 * double-rate data.
	 */
	Pair<Map<String, Map<String, BigDecimal>>, Map<String, BigDecimal>> getBubbleChartData(DoubleRateChartModel model,
			BusinessEntityDescriptor businessEntityDescriptor, Object entityKey, Filters filters,
			List<FilterExpressionOwner> filterExpressionOwners, boolean unJasonFilter, Long maxAgePinned);

	Map<String, BigDecimal> getTimeChartData(TimeChartModel model, BusinessEntityDescriptor businessEntityDescriptor,
			Object entityKey, Filters filters, List<FilterExpressionOwner> filterExpressionOwners,
			boolean unJasonFilter, Long maxAgePinned);

	Map<String, Map<String, BigDecimal>> getGroupedTimeChartData(GroupedTimeChartModel model,
			BusinessEntityDescriptor businessEntityDescriptor, Object entityKey, Filters filters,
			List<FilterExpressionOwner> filterExpressionOwners, boolean unJasonFilter, Long maxAgePinned);

	void saveChart(ChartComponentEntity chartComponentEntity, MethodExecutionContext context);

	Date getLastCacheUpdateTime(AbstractChartModel model, BusinessEntityDescriptor businessEntityDescriptor,
			Object entityKey);
}
