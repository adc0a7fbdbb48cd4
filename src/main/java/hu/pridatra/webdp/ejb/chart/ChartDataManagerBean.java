/*
 * Computes aggregated chart data (a count, sum or other grouping function per group) for rate,
 * double rate, bubble, time and grouped time charts, by building a JPQL group-by query over a
 * business entity and reshaping the rows into string-keyed maps. Each public data method builds a
 * cache key from the entity descriptor, the chart model's XML and the dynamic filter, and returns
 * the cached map unless there are additional filters, the refresh interval has passed, a refresh
 * is forced or nothing is cached. Otherwise it collects conditions (stored default filter,
 * codebase dynamic filter, time range) and passes them to createAndExecuteQuery. That method ANDs
 * in subtype, technical-filter and caller-supplied filters, renders the query through
 * JpqlExpressionVisitor and binds all parameters. A result is cached, with its timestamp, only
 * when there are no additional filters and no technical default filter. entityFilterChanged and
 * loadCaches clear the caches.
 */
package hu.pridatra.webdp.ejb.chart;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import hu.pridatra.webdp.api.authorization.filter.FilterExpressionParser;
import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.authorization.filter.expression.ExpressionUtils;
import hu.pridatra.webdp.api.authorization.filter.expression.FieldExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.InExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.TerminalExpression;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.cache.AbstractCacheLoader;
import hu.pridatra.webdp.api.cache.WebdpCache;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.chart.ChartDataManager;
import hu.pridatra.webdp.api.chart.ChartDataManagerRemote;
import hu.pridatra.webdp.api.entityFilter.EntityFilterDataManager;
import hu.pridatra.webdp.api.entityFilter.FilterExpressionOwner;
import hu.pridatra.webdp.api.systemproperty.SysDateUtil;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.ejb.authorization.filter.expression.visitor.JpqlExpressionVisitor;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.FilterEntityType;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.chart.AbstractChartModel;
import hu.pridatra.webdp.model.chart.ChartDynamicFilterType;
import hu.pridatra.webdp.model.chart.ChartGroupingFunction;
import hu.pridatra.webdp.model.chart.ChartTimeRange;
import hu.pridatra.webdp.model.chart.DoubleRateChartModel;
import hu.pridatra.webdp.model.chart.GroupedTimeChartBaseAxisData;
import hu.pridatra.webdp.model.chart.GroupedTimeChartModel;
import hu.pridatra.webdp.model.chart.RateChartModel;
import hu.pridatra.webdp.model.chart.TimeChartModel;
import hu.pridatra.webdp.model.chart.TimeChartModelAbstract;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BaseEntity;
import hu.pridatra.webdp.model.component.ChartComponentEntity;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.filter.FilterToStringConversion;
import hu.pridatra.webdp.model.filter.Filters;
import hu.pridatra.webdp.model.rule.decisiontable.model.BusinessEntityDescriptorItemVariable;
import hu.pridatra.webdp.model.rule.decisiontable.model.Condition;
import hu.pridatra.webdp.model.rule.decisiontable.model.Operator;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.EntityUtils;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.persistence.Query;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(ChartDataManager.class)
@Remote(ChartDataManagerRemote.class)
public class ChartDataManagerBean extends AbstractManager implements ChartDataManager {

    /**
     * Used only to log an additional filter that cannot be converted to its string form, just
     * before the exception is thrown.
     */
    private static final Logger logger = LoggerFactory.getLogger(ChartDataManagerBean.class);

    /**
     * Named JPQL parameter that carries the set of descriptor ids used to restrict queries on a
     * subtype descriptor to that type and its children.
     */
    private static final String BUSINESS_ENTITY_DESCRIPTOR_ID_FILTER_PARAM_NAME = "business_entity_descriptor_id_filter_param";

    @EJB
    private CrudManager crudManager;
    @EJB
    private BusinessEntityManager businessEntityManager;
    @EJB
    private EntityFilterDataManager entityFilterDataManager;

    @EJB
    private WebdpCacheManager cacheManager;
    /**
     * Holds result maps of different shapes (flat for rate and time charts, nested for double,
     * bubble and grouped time charts) under one key space, so values are typed Object and each
     * reader casts.
     */
    private WebdpCache<String, Object> chartQueryCache;
    /**
     * Bubble size per primary, group and second-group combination, stored under the same key as
     * the nested result map it belongs with.
     */
    private WebdpCache<String, Map<String, Number>> chartBubbleSizeCache;
    /**
     * Time of the last cache fill per key; isTimeToForceUpdate compares against it and
     * getLastCacheUpdateTime reports it.
     */
    private WebdpCache<String, Date> chartUpdateCache;

    @EJB
    private UserManager userManager;

    @PostConstruct
    public void init() {
        chartQueryCache = cacheManager.getCache("ChartQueryCache");
        chartUpdateCache = cacheManager.getCache("ChartUpdateCache");
        chartBubbleSizeCache = cacheManager.getCache("ChartBubbleSizeCache");
    }

    @Override
    public void entityFilterChanged(String filterId) {
        chartQueryCache.clear();
        chartUpdateCache.clear();
        chartBubbleSizeCache.clear();
    }

    @Override
    public Map<String, BigDecimal> getRateChartData(RateChartModel chartModel, BusinessEntityDescriptor entityDescriptor,
                                                    Object dynamicFilter, Filters additionalFilters,
                                                    List<FilterExpressionOwner> additionalFilterExprOwners,
                                                    boolean forceUpdate, Long userId) {
        // Key is built from the descriptor and dynamic filter and not from the additional filters,
        // which is why filtered results are never stored under it.
        String cacheKey = createCacheKey(chartModel, entityDescriptor, dynamicFilter);
        Map<String, BigDecimal> result = (Map<String, BigDecimal>) chartQueryCache.get(cacheKey);

        // On force refresh charts must be reloaded!
        boolean hasAdditionalFilters = (additionalFilters != null && CollectionUtils.isNotEmpty(additionalFilters.getFilters())) ||
                CollectionUtils.isNotEmpty(additionalFilterExprOwners);
        boolean needsUpdate = isTimeToForceUpdate(cacheKey, chartModel.getRefreshDataTime(), forceUpdate);
        if (hasAdditionalFilters || needsUpdate || result == null) {
            // Must run before hasTechnicalDefaultFilter below, since it loads the chart model's
            // default filter that the later check reads.
            List<Condition> conditions = createInitialChartConditions(chartModel, entityDescriptor, dynamicFilter);

            // One group-by column, so each row is [aggregate, group value] and
            // postProcessGroupedQueryResult maps group value to aggregate.
            List<Object[]> queryResult = createAndExecuteQuery(chartModel, entityDescriptor, chartModel.getGroupByField(),
                    Arrays.asList(chartModel.getGroupByField()), conditions, additionalFilters, additionalFilterExprOwners,
                    userId);

            result = postProcessGroupedQueryResult(queryResult);
            // Results narrowed by a technical filter depend on the user id passed to the query, so
            // they are kept out of the shared cache as well.
            if (!hasAdditionalFilters && !hasTechnicalDefaultFilter(chartModel)) {
                // Put into cache if no additional filters are filled...
                chartQueryCache.put(cacheKey, result);
                chartUpdateCache.put(cacheKey, new Date());
            }
        }

        return result;
    }

    @Override
    public Map<String, Map<String, BigDecimal>> getDoubleRateChartData(DoubleRateChartModel chartModel,
                                                                       BusinessEntityDescriptor entityDescriptor,
                                                                       Object dynamicFilter, Filters additionalFilters,
                                                                       List<FilterExpressionOwner> additionalFilterExprOwners,
                                                                       boolean forceUpdate, Long userId) {
        String cacheKey = createCacheKey(chartModel, entityDescriptor, dynamicFilter);
        Map<String, Map<String, BigDecimal>> result = (Map<String, Map<String, BigDecimal>>) chartQueryCache.get(cacheKey);

        // On force refresh charts must be reloaded!
        boolean hasAdditionalFilters = additionalFilters != null && CollectionUtils.isNotEmpty(additionalFilters.getFilters()) ||
                CollectionUtils.isNotEmpty(additionalFilterExprOwners);
        boolean needsUpdate = isTimeToForceUpdate(cacheKey, chartModel.getRefreshDataTime(), forceUpdate);
        if (hasAdditionalFilters || needsUpdate || result == null) {
            List<Condition> conditions = createInitialChartConditions(chartModel, entityDescriptor, dynamicFilter);

            // The primary field comes first, so rows are [aggregate, primary, group] and the
            // nested map is keyed primary first, then group value.
            String groupByProperty = chartModel.getPrimaryGroupingField() + ", " + chartModel.getGroupByField();
            List<String> selectedPropertyIds = Arrays.asList(chartModel.getPrimaryGroupingField(), chartModel.getGroupByField());
            List<Object[]> queryResult = createAndExecuteQuery(chartModel, entityDescriptor, groupByProperty, selectedPropertyIds,
                    conditions, additionalFilters, additionalFilterExprOwners, userId);

            result = postProcessDoubleGroupedQueryResult(queryResult);
            if (!hasAdditionalFilters && !hasTechnicalDefaultFilter(chartModel)) {
                // Put into cache if no additional filters are filled...
                chartQueryCache.put(cacheKey, result);
                chartUpdateCache.put(cacheKey, new Date());
            }
        }

        return result;
    }

    /**
     * Returns the nested aggregate map together with the bubble sizes; both come from the same
     * query and are cached together under one key.
     */
    public Pair<Map<String, Map<String, BigDecimal>>, Map<String, BigDecimal>> getBubbleChartData(DoubleRateChartModel chartModel,
                                                                       BusinessEntityDescriptor entityDescriptor,
                                                                       Object dynamicFilter, Filters additionalFilters,
                                                                       List<FilterExpressionOwner> additionalFilterExprOwners,
                                                                       boolean forceUpdate, Long userId) {
        String cacheKey = createCacheKey(chartModel, entityDescriptor, dynamicFilter);
        Map<String, Map<String, BigDecimal>> result = (Map<String, Map<String, BigDecimal>>) chartQueryCache.get(cacheKey);
        Map<String, Number> chartBubbleSizes = (Map<String, Number>) chartBubbleSizeCache.get(cacheKey);

        // On force refresh charts must be reloaded!
        boolean hasAdditionalFilters = additionalFilters != null && CollectionUtils.isNotEmpty(additionalFilters.getFilters()) ||
                CollectionUtils.isNotEmpty(additionalFilterExprOwners);
        // Missing or empty cached bubble sizes also force a query, so the size map is never served
        // empty from the cache while the main result is kept.
        boolean needsUpdate = isTimeToForceUpdate(cacheKey, chartModel.getRefreshDataTime(), forceUpdate) ||
                CollectionUtils.isEmpty(chartBubbleSizes);
        if (hasAdditionalFilters || needsUpdate || result == null) {
            List<Condition> conditions = createInitialChartConditions(chartModel, entityDescriptor, dynamicFilter);

            // Three group-by columns give rows [aggregate, primary, group, second]; the nested map
            // reads only the first two keys, while the bubble sizes use all three.
            String groupByProperty = chartModel.getPrimaryGroupingField() + ", " + chartModel.getGroupByField() + ", " + chartModel.getSecondGroupByField();
            List<String> selectedPropertyIds = Arrays.asList(chartModel.getPrimaryGroupingField(), chartModel.getGroupByField(), chartModel.getSecondGroupByField());
            List<Object[]> queryResult = createAndExecuteQuery(chartModel, entityDescriptor, groupByProperty, selectedPropertyIds,
                    conditions, additionalFilters, additionalFilterExprOwners, userId);

            result = postProcessDoubleGroupedQueryResult(queryResult);
            chartBubbleSizes = getBubbleSizeDataFrom(queryResult);
            if (!hasAdditionalFilters && !hasTechnicalDefaultFilter(chartModel)) {
                // Put into cache if no additional filters are filled...
                chartQueryCache.put(cacheKey, result);
                chartUpdateCache.put(cacheKey, new Date());
                chartBubbleSizeCache.put(cacheKey, chartBubbleSizes);
            }
        }

        // Built with the raw Pair type, so the generic result type is not checked here.
        return new Pair(result, chartBubbleSizes);
    }

    /**
     * Keys each row as "primary:group:second" joined by colons, with the aggregate as value; for a
     * row [5, A, B, C] the entry is "A:B:C" mapped to 5. A null column appears as the text "null"
     * in the key.
     */
    private Map<String, Number> getBubbleSizeDataFrom(List<Object[]> queryResult){
        Map<String, Number> result = Maps.newHashMap();
        for(Object[] o : queryResult){
            result.put(o[1] + ":" + o[2] + ":" + o[3], (Number) o[0]);
        }

        return result;
    }

    @Override
    public Map<String, BigDecimal> getTimeChartData(TimeChartModel chartModel, BusinessEntityDescriptor entityDescriptor,
                                                    Object dynamicFilter, Filters additionalFilters,
                                                    List<FilterExpressionOwner> additionalFilterExprOwners,
                                                    boolean forceUpdate, Long userId) {
        String cacheKey = createCacheKey(chartModel, entityDescriptor, dynamicFilter);
        Map<String, BigDecimal> result = (Map<String, BigDecimal>) chartQueryCache.get(cacheKey);

        // On force refresh charts must be reloaded!
        boolean hasAdditionalFilters = (additionalFilters != null && CollectionUtils.isNotEmpty(additionalFilters.getFilters()))
                || CollectionUtils.isNotEmpty(additionalFilterExprOwners);
        boolean needsUpdate = isTimeToForceUpdate(cacheKey, chartModel.getRefreshDataTime(), forceUpdate);
        if(hasAdditionalFilters || needsUpdate || result == null) {
            List<Condition> conditions = createInitialChartConditions(chartModel, entityDescriptor, dynamicFilter);
            // Time conditions are appended to the list returned by createInitialChartConditions,
            // which is why that list must accept additions.
            conditions.addAll(createTimeChartConditions(chartModel, entityDescriptor));

            // Group-by is the time field formatted by to_char, so rows are [aggregate, formatted
            // period] and keys are period strings such as "yyyy/mm" for months.
            String groupByProperty = createTimeGroupByExpression(chartModel);

            // A set is enough: the ids are used only for path validation and alias replacement,
            // where their order does not matter.
            Set<String> selectedPropertyIds = new HashSet<>();
            if (StringUtils.isNotEmpty(chartModel.getTimeField())) {
                selectedPropertyIds.add(chartModel.getTimeField());
            }

            List<Object[]> queryResult = createAndExecuteQuery(chartModel, entityDescriptor, groupByProperty,
                    selectedPropertyIds, conditions, additionalFilters, additionalFilterExprOwners, userId);

            result = postProcessGroupedQueryResult(queryResult);
            // Rows whose time field is null are mapped to the empty key by
            // postProcessGroupedQueryResult; removing that key drops them from the chart.
            result.remove("");
            if (!hasAdditionalFilters && !hasTechnicalDefaultFilter(chartModel)) {
                // Put into cache if no additional filters are filled...
                chartQueryCache.put(cacheKey, result);
                chartUpdateCache.put(cacheKey, new Date());
            }
        }

        return result;
    }

    @Override
    public Map<String, Map<String, BigDecimal>> getGroupedTimeChartData(GroupedTimeChartModel chartModel, BusinessEntityDescriptor entityDescriptor,
                                                                        Object dynamicFilter, Filters additionalFilters,
                                                                        List<FilterExpressionOwner> additionalFilterExprOwners,
                                                                        boolean forceUpdate, Long userId) {

        String cacheKey = createCacheKey(chartModel, entityDescriptor, dynamicFilter);
        Map<String, Map<String, BigDecimal>> result = (Map<String, Map<String, BigDecimal>>) chartQueryCache.get(cacheKey);

        // On force refresh charts must be reloaded!
        boolean hasAdditionalFilters = (additionalFilters != null && CollectionUtils.isNotEmpty(additionalFilters.getFilters()))
                || CollectionUtils.isNotEmpty(additionalFilterExprOwners);
        boolean needsUpdate = isTimeToForceUpdate(cacheKey, chartModel.getRefreshDataTime(), forceUpdate);
        if(hasAdditionalFilters || needsUpdate || result == null) {
            List<Condition> conditions = createInitialChartConditions(chartModel, entityDescriptor, dynamicFilter);
            conditions.addAll(createTimeChartConditions(chartModel, entityDescriptor));

            // The order of the group-by columns decides which value becomes the outer key of the
            // nested result map.
            String groupByProperty = "";
            // When the base axis is not GROUPING_FIELD the outer key is the group value and the
            // inner key the period; for GROUPING_FIELD it is the other way round.
            if(chartModel.getBaseAxisData() != GroupedTimeChartBaseAxisData.GROUPING_FIELD) {
                groupByProperty = chartModel.getGroupByField() + ", " + createTimeGroupByExpression(chartModel);
            } else {
                groupByProperty = createTimeGroupByExpression(chartModel) + ", " + chartModel.getGroupByField();
            }

            Set<String> selectedPropertyIds = new HashSet<>();
            if (StringUtils.isNotEmpty(chartModel.getGroupByField())) {
                selectedPropertyIds.add(chartModel.getGroupByField());
            }
            if (StringUtils.isNotEmpty(chartModel.getTimeField())) {
                selectedPropertyIds.add(chartModel.getTimeField());
            }

            List<Object[]> queryResult = createAndExecuteQuery(chartModel, entityDescriptor, groupByProperty,
                    selectedPropertyIds, conditions, additionalFilters, additionalFilterExprOwners, userId);

            result = postProcessDoubleGroupedQueryResult(queryResult);
            if (!hasAdditionalFilters && !hasTechnicalDefaultFilter(chartModel)) {
                // Put into cache if no additional filters are filled...
                chartQueryCache.put(cacheKey, result);
                chartUpdateCache.put(cacheKey, new Date());
            }
        }

        return result;
    }

    /**
     * Builds the stored default filter's conditions plus an optional equality condition for the
     * codebase dynamic filter. As a side effect it sets the chart model's default filter, which
     * hasTechnicalDefaultFilter and createAndExecuteQuery read later.
     */
    private List<Condition> createInitialChartConditions(AbstractChartModel chartModel,
                                                         BusinessEntityDescriptor entityDescriptor, Object dynamicFilter) {
        List<Condition> result = null;

        // The default filter is reloaded on every call, so a cleared id also clears a default
        // filter left on the model earlier.
        if (chartModel.getDefaultEntityFilterId() == null) {
            chartModel.setDefaultFilter(null);
        } else {
            // A default filtert adatbázisból, ejb-n keresztül töltjük be
            chartModel.setDefaultFilter(((EntityFilterDataManager) EJBHelper.getInstance().getEjb(EntityFilterDataManager.class)).
                    getEntityFilterEntity(chartModel.getDefaultEntityFilterId()));
        }

        if (chartModel.getDefaultFilter() != null) {
            // Conditions are stored as XML on the filter entity and deserialised here.
            result = (List<Condition>) EntityUtils.fromXml(chartModel.getDefaultFilter().getConditionListXml());
        } else {
            result = Lists.newArrayList();
        }

        // Applies only when a dynamic value is given, the model's dynamic filter type is Codebase
        // and a codebase field is set; the condition requires that field to equal the dynamic
        // value.
        if (dynamicFilter != null && ChartDynamicFilterType.Codebase.equals(chartModel.getDynamicFilterType()) && chartModel.getCodebaseFilterField() != null) {
            Condition condition = new Condition(new BusinessEntityDescriptorItemVariable(entityDescriptor.getId(),
                    chartModel.getCodebaseFilterField(), Operator.EQUALS), dynamicFilter);
            result.add(condition);
        }

        return result;
    }

    /**
     * Builds up to three conditions on the time field: an exclusive upper bound at the start of
     * the current period when only complete periods are wanted, and a lower bound with an
     * inclusive system-date upper bound for a dynamic time range.
     */
    private List<Condition> createTimeChartConditions(TimeChartModelAbstract chartModel, BusinessEntityDescriptor entityDescriptor) {
        List<Condition> conditions = new ArrayList<>();
        Date lastDate = null;
        Date systemDate = SysDateUtil.getSysDate();

        // Truncating to the start of the current day, month or year and requiring time < that
        // value leaves out the still-running period; with MONTH, a current time in the middle of a
        // month gives midnight on the first of that month.
        if(Boolean.TRUE.equals(chartModel.getLastCompletePeriod())) {
            switch (chartModel.getTimeUnit()) {
                case DAY:
                    lastDate = DateUtils.truncate(new Date(), Calendar.DATE);
                    break;
                case MONTH:
                    lastDate = DateUtils.truncate(new Date(), Calendar.MONTH);
                    break;
                case YEAR:
                    lastDate = DateUtils.truncate(new Date(), Calendar.YEAR);
                    break;
                default:
                    throw new BaseException("Time unit is not supported: " + chartModel.getTimeUnit());
            }

            // The time field path may lead into a related entity, so the condition is tied to the
            // descriptor that owns the resolved item rather than to the chart's own descriptor.
            BusinessEntityDescriptorItem timeFieldItem = businessEntityManager.getBusinessEntityItemByPath(entityDescriptor,
                    chartModel.getTimeField());

            Condition condition = new Condition(new BusinessEntityDescriptorItemVariable(
                    timeFieldItem.getBusinessEntityDescriptor().getId(), chartModel.getTimeField(), Operator.LESS_THEN),
                    lastDate);
            conditions.add(condition);
        }

        BusinessEntityDescriptorItem timeFieldItem = businessEntityManager.getBusinessEntityItemByPath(entityDescriptor,
                chartModel.getTimeField());

        // A dynamic range needs FILTERED_DATA_SOURCE plus both an amount and a unit; if any is
        // missing no range condition is added.
        if (chartModel.getTimeRange() == ChartTimeRange.FILTERED_DATA_SOURCE &&
                chartModel.getDynamicTimeAmount() != null && chartModel.getDynamicTimeUnit() != null) {

            // Counting back from the start of the current period when complete periods are
            // requested keeps the window aligned with it; with amount 3 and MONTH and no such
            // bound, the lower bound is the system date minus three months.
            Date lastDateOrCurrent = lastDate == null ? systemDate : lastDate;
            Date timeFilterParam;
            switch (chartModel.getDynamicTimeUnit()) {
                case DAY:
                    timeFilterParam = DateUtils.addDays(lastDateOrCurrent, -1 * chartModel.getDynamicTimeAmount().intValue());
                    break;
                case MONTH:
                    timeFilterParam = DateUtils.addMonths(lastDateOrCurrent, -1 * chartModel.getDynamicTimeAmount().intValue());
                    break;
                case YEAR:
                    timeFilterParam = DateUtils.addYears(lastDateOrCurrent, -1 * chartModel.getDynamicTimeAmount().intValue());
                    break;
                default:
                    throw new BaseException("Time unit is not supported: " + chartModel.getTimeUnit());
            }

            Condition condition = new Condition(
                    new BusinessEntityDescriptorItemVariable(timeFieldItem.getBusinessEntityDescriptor().getId(),
                            chartModel.getTimeField(), Operator.GREATER_THEN_EQUALS), timeFilterParam);
            conditions.add(condition);

            // Felső határ: a rendszer dátum
            Condition upToSystemDate = new Condition(new BusinessEntityDescriptorItemVariable(
                    timeFieldItem.getBusinessEntityDescriptor().getId(), chartModel.getTimeField(), Operator.LESS_THEN_EQUALS),
                    systemDate);

            conditions.add(upToSystemDate);
        }

        return conditions;
    }

    /**
     * Builds and runs one aggregate group-by query. Each row holds the aggregate at index 0
     * followed by the group-by expressions in order. Filter parameters from every source go into
     * one map and are bound by name, so a later source overwrites an earlier entry with the same
     * name.
     */
    private List<Object[]> createAndExecuteQuery(final AbstractChartModel chartModel,
                                                 final BusinessEntityDescriptor entityDescriptor, String groupByProperty,
                                                 Collection<String> selectedPropertyIds, List<Condition> conditions,
                                                 Filters additionalFilters,
                                                 List<FilterExpressionOwner> additionalFilterExprOwners,
                                                 Long userId) {
        // Every path is checked before it is placed into the JPQL text, since selected ids are
        // concatenated into the query rather than bound as parameters.
        if (selectedPropertyIds != null) {
            for (String selectedPropertyId : selectedPropertyIds) {
                checkPropertyPath(selectedPropertyId);
            }
        }
        // Passing null instead of an empty collection when no properties are selected.
        JpqlExpressionVisitor visitor = new JpqlExpressionVisitor(entityDescriptor,
                null, null, null, null, null,
                CollectionUtils.isEmpty(selectedPropertyIds) ? null : selectedPropertyIds, null, null, false);

        // The returned parameter map is the one all later filter steps add to and that is finally
        // bound to the query.
        Pair<Expression, Map<String, Object>> expressions = entityFilterDataManager.createFilterExpressions(conditions);
        Expression finalExpression = expressions.getFirst();

        // For a child descriptor backed by a BaseEntity class, rows are limited to this descriptor
        // and all of its children through an IN on businessEntityDescriptorId.
        if (entityDescriptor.getParent() != null && BaseEntity.class.isAssignableFrom(entityDescriptor.getJavaClass())) {
            List<TerminalExpression> inParam = new ArrayList<>();
            inParam.add(new ParameterExpression(BUSINESS_ENTITY_DESCRIPTOR_ID_FILTER_PARAM_NAME));
            Expression businessEntityTypeExpression = new InExpression(new FieldExpression("businessEntityDescriptorId"), inParam);
            finalExpression = ExpressionUtils.and(finalExpression, businessEntityTypeExpression);

            Set<String> allChildIds = businessEntityManager.getAllChildIds(entityDescriptor);
            // The descriptor's own id is added to the set returned for its children, so rows of
            // the descriptor itself are kept too.
            allChildIds.add(entityDescriptor.getId());

            expressions.getSecond().put(BUSINESS_ENTITY_DESCRIPTOR_ID_FILTER_PARAM_NAME, allChildIds);
        }

        // A technical default filter contributes an expression built for the given user, ANDed
        // with the conditions.
        if (chartModel.getDefaultFilter() != null && FilterEntityType.TECHNICAL.equals(chartModel.getDefaultFilter().getFilterType())) {
            Pair<Expression, Map<String, Object>> filterExpression = entityFilterDataManager.
                    createFilterExpressions(chartModel.getDefaultFilter(), userId);
            finalExpression = ExpressionUtils.and(finalExpression, filterExpression.getFirst());
            expressions.getSecond().putAll(filterExpression.getSecond());
        }

        if(additionalFilters != null) {
            // Every filter must be convertible to string form before anything is merged; the first
            // one that is not ends the call with an exception.
            Filter unsupportedFilter = FilterToStringConversion.canConvertFilters(additionalFilters.getFilters());
            if (unsupportedFilter != null) {
                logger.error("FilterToStringConversion: Cannot convert at least one filter to String form. Filter class: " +
                        unsupportedFilter.getClass().getName());
                throw new BaseException("Cannot convert at least one filter to String form. Filter class: " +
                        unsupportedFilter.getClass().getName());
            }

            FilterToStringConversion.FilterString filterString = FilterToStringConversion.convertFilterToString(additionalFilters.getFilters());
            // The Filters object's own parameters are merged before the converted string's
            // parameters, so the latter win on a name clash.
            if(additionalFilters.getFilterParameters() != null) {
                expressions.getSecond().putAll(additionalFilters.getFilterParameters());
            }

            if(filterString.getParameters() != null) {
                expressions.getSecond().putAll(filterString.getParameters());
            }

            if(StringUtils.isNotEmpty(filterString.getFilterString())) {
                // The converted string is parsed against the same descriptor, and its static
                // variables are resolved for the user and added as parameters.
                Expression additionalFilterExpression = FilterExpressionParser.parse(filterString.getFilterString(), entityDescriptor);
                expressions.getSecond().putAll(entityFilterDataManager.resolveStaticVariablesInExpression(
                        additionalFilterExpression, userId));
                finalExpression = ExpressionUtils.and(finalExpression, additionalFilterExpression);
            }
        }

        // Additional filterek jönnek innen
        if(CollectionUtils.isNotEmpty(additionalFilterExprOwners)) {
            Pair<Expression, Map<String, Object>> filterExpression = entityFilterDataManager.
                    createFilterExpressionsFromMultipleOwners(additionalFilterExprOwners, userId);
            finalExpression = ExpressionUtils.and(finalExpression, filterExpression.getFirst());
            expressions.getSecond().putAll(filterExpression.getSecond());
        }

        // With no conditions and no filters the final expression can be null; the visitor then
        // visits nothing.
        if (finalExpression != null) {
            finalExpression.accept(visitor);
        }
        // The sum field is validated only when it is used; Count always aggregates over the entity
        // id.
        if (chartModel.getGroupingFunction() != ChartGroupingFunction.Count) {
            checkPropertyPath(chartModel.getSumField());
        }
        String sumOrCountProperty = chartModel.getGroupingFunction() == ChartGroupingFunction.Count ?
                visitor.getEntityJpqlName() + ".id" :
                visitor.getEntityJpqlName() + "." + chartModel.getSumField();
        // The enum constant name is written directly as the JPQL function; with Sum, sum field
        // amount and group-by status the select reads "select Sum(<entity alias>.amount), status".
        String customSelect = "select " + chartModel.getGroupingFunction().name() + "(" + sumOrCountProperty + "), " + groupByProperty;
        String customGroupBy = " group by " + groupByProperty;
        visitor.setCustomJpqlType(customSelect);

        // The visitor's output starts with customSelect, so cutting that prefix off and
        // reattaching the alias-processed select works only while that prefix is unchanged.
        String jpql = visitor.getJpqlExpression(JpqlExpressionVisitor.JpqlType.CUSTOM);
        // Alias replacement is applied only to the select and group-by parts; the where part comes
        // from the visitor unchanged.
        jpql = processJpqlString(customSelect, selectedPropertyIds, visitor.getSelectedPropertyIdsWithAlias()) +
                jpql.substring(customSelect.length()) +
                processJpqlString(customGroupBy, selectedPropertyIds, visitor.getSelectedPropertyIdsWithAlias());

        Query query = crudManager.getEntityManager().createQuery(jpql);

        for (Map.Entry<String, Object> param : expressions.getSecond().entrySet()) {
            query.setParameter(param.getKey(), param.getValue());
        }
        // Values returned by function expressions found during the visit are bound as named
        // parameters as well.
        for (Map.Entry<String, Object> functionExpression : visitor.getFunctionExpressionReturnValueMap().entrySet()) {
            query.setParameter(functionExpression.getKey(), functionExpression.getValue());
        }

        return query.getResultList();
    }

    /**
     * Accepts null or empty paths; otherwise every dot-separated part must be a non-empty Java
     * identifier. "customer.name" passes, while "a..b", "a." or "x)" throw.
     */
    private void checkPropertyPath(String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        // The -1 limit keeps trailing empty parts, so a trailing dot yields an empty part and is
        // rejected.
        for (String part : path.split("\\.", -1)) {
            boolean valid = !part.isEmpty() && Character.isJavaIdentifierStart(part.charAt(0));
            for (int i = 1; valid && i < part.length(); i++) {
                valid = Character.isJavaIdentifierPart(part.charAt(i));
            }
            if (!valid) {
                throw new BaseException("Invalid property path: " + path);
            }
        }
    }

    /**
     * Same test as the technical filter step in createAndExecuteQuery; it reads the default filter
     * set by createInitialChartConditions.
     */
    private boolean hasTechnicalDefaultFilter(AbstractChartModel chartModel) {
        return chartModel.getDefaultFilter() != null
                && FilterEntityType.TECHNICAL.equals(chartModel.getDefaultFilter().getFilterType());
    }

    /**
     * Returns the group-by field only for grouped time charts, and null for every other model.
     */
    private String getGroupByField(AbstractChartModel chartModel) {
        if (chartModel instanceof GroupedTimeChartModel) {
            return ((GroupedTimeChartModel) chartModel).getGroupByField();
        } else {
            return null;
        }
    }

    /**
     * Replaces the selected property ids in the given jpql part with their aliases,
     * except where the property id is preceded or followed by a dot.
     */
    private String processJpqlString(String jpql, Collection<String> selectedPropertyIds,
                                     Map<String, String> selectedPropertyIdsWithAlias) {
        Assert.hasText(jpql);
        // Nothing is replaced unless both the ids and the alias map are non-empty, and ids without
        // an alias are skipped.
        if (CollectionUtils.isNotEmpty(selectedPropertyIds)
                && CollectionUtils.isNotEmpty(selectedPropertyIdsWithAlias)) {
            for (String selectedPropertyId : selectedPropertyIds) {
                if (selectedPropertyIdsWithAlias.containsKey(selectedPropertyId)) {
                    String alias = selectedPropertyIdsWithAlias.get(selectedPropertyId);
                    int startIndex = 0;
                    // Matching is plain substring search; for example, with id status mapped to
                    // alias x1, "select Count(e.id), status" becomes "select Count(e.id), x1",
                    // while "e.status" keeps its id because a dot precedes it.
                    int index = jpql.indexOf(selectedPropertyId);
                    while (index >= 0) {
                        String part1 = jpql.substring(0, index);
                        String part2 = jpql.substring(index + selectedPropertyId.length(), jpql.length());
                        if ((part1.length() != 0 && part1.endsWith(".")) || (part2.length() != 0 && part2.startsWith("."))) {
                            // A match touching a dot is skipped by moving past the id itself.
                            startIndex = part1.length() + selectedPropertyId.length();
                        } else {
                            // After a replacement the search resumes after the inserted alias, so
                            // an alias containing the id is not matched again.
                            startIndex = part1.length() + alias.length();
                            jpql = part1 + alias + part2;
                        }
                        index = jpql.indexOf(selectedPropertyId, startIndex);
                    }
                }
            }
        }
        return jpql;
    }

    /**
     * The period string becomes both the group-by expression and the result key. "mm" is the month
     * pattern of the database's to_char, so a day groups as "yyyy/mm/dd".
     */
    private String createTimeGroupByExpression(TimeChartModelAbstract chartModel) {
        String timeUnitParameter = "";
        switch (chartModel.getTimeUnit()) {
            case DAY:
                timeUnitParameter = "yyyy/mm/dd";
                break;
            case MONTH:
                timeUnitParameter = "yyyy/mm";
                break;
            case YEAR:
                timeUnitParameter = "yyyy";
                break;
            default:
                throw new BaseException("Time unit is not supported: " + chartModel.getTimeUnit());
        }

        // The raw time field path is inserted here; processJpqlString later swaps it for the
        // visitor's alias when the field is among the selected ids.
        return "to_char(" + chartModel.getTimeField() + ", '" + timeUnitParameter + "')";
    }

    private String createCacheKey(AbstractChartModel chartModel, BusinessEntityDescriptor entityDescriptor, Object dynamicFilter) {
        // Relies on the descriptor's and dynamic filter's toString and on the model's full XML; a
        // null dynamic filter adds the text "null", and any change to the model changes the key.
        return entityDescriptor + EntityUtils.toXml(chartModel) + dynamicFilter;
    }

    /**
     * Az egy mértékegységes jelentések esetén használt metódus. Az 1. oszlop a kulcs, a 0. oszlop az érték.
     */
    private Map<String, BigDecimal> postProcessGroupedQueryResult(List<Object[]> queryResult) {
        // A repeated key overwrites the earlier row's value. A null group value becomes the empty
        // key and a null aggregate becomes zero.
        Map<String, BigDecimal> result = Maps.newHashMap();

        for (Object[] o : queryResult) {
            String key = o[1] != null ? o[1].toString() : "";
            // Converting through toString accepts any numeric type the query returns (Long for
            // Count, other types for Sum) as a BigDecimal.
            BigDecimal value = o[0] != null ? new BigDecimal(o[0].toString()) : BigDecimal.ZERO;

            result.put(key, value);
        }

        return result;
    }

    /**
     * A dupla mértékegységes jelentések esetén használt metódus. Az 1. és 2. oszlop a kulcsok, a 0. oszlop az érték.
     */
    private Map<String, Map<String, BigDecimal>> postProcessDoubleGroupedQueryResult(List<Object[]> queryResult) {
        // Builds an outer map from column 1 to inner maps from column 2 to the aggregate; rows [3,
        // A, X] and [4, A, Y] give A → {X → 3, Y → 4}.
        Map<String, Map<String, BigDecimal>> result = Maps.newHashMap();

        for (Object[] o : queryResult) {
            BigDecimal value = o[0] != null ? new BigDecimal(o[0].toString()) : BigDecimal.ZERO;
            String key1 = o[1] == null ? "" : o[1].toString();
            String key2 = o[2] == null ? "" : o[2].toString();

            Map<String, BigDecimal> resultElement;
            // The inner map for an outer key is created on first sight and reused for later rows
            // with that key.
            if (result.containsKey(key1)) {
                resultElement = result.get(key1);
            } else {
                resultElement = Maps.newHashMap();
                result.put(key1, resultElement);
            }

            resultElement.put(key2, value);
        }

        return result;
    }

    /**
     * Kiszámolja, hogy a chart cache-elt lekérdezésének forceolása szükséges-e
     * @param forceUpdate Ha true, visszaadja, hogy forceolás szükséges.
     */
    private boolean isTimeToForceUpdate(String cacheKey, Integer refreshTime, boolean forceUpdate) {
        // No timestamp means the key was never cached, or was cleared, so the query must run.
        Date lastUpdate = chartUpdateCache.get(cacheKey);
        if (forceUpdate || lastUpdate == null) {
            return true;
        }

        // Kiszámolja, hogy mennyi idő telt el az utolsó frissítés óta, majd eldönti, hogy forceolni kell-e a lekérdezést.
        long sinceLastUpdate = (new Date()).getTime() - lastUpdate.getTime();
        // Refresh time is in minutes: with 5 the limit is 300000 ms, so an entry filled 4 minutes
        // (240000 ms) ago is reused and one filled 5 minutes ago is not.
        return sinceLastUpdate >= refreshTime * 60000;
    }

    public void saveChart(ChartComponentEntity chartComponentEntity,
                          MethodExecutionContext methodExecutionContext) {
        // The chart component must also be an AuditedEntity; otherwise the cast throws
        // ClassCastException.
        crudManager.save((AuditedEntity) chartComponentEntity, methodExecutionContext);
    }

    /**
     * Uses the same key as the data methods; null when the chart was never cached, for example
     * when it always ran with additional filters.
     */
    public Date getLastCacheUpdateTime(AbstractChartModel chartModel, BusinessEntityDescriptor entity, Object dynamicFilter) {
        String cacheKey = createCacheKey(chartModel, entity, dynamicFilter);
        Date result = chartUpdateCache.get(cacheKey);
        return result;
    }

    @Override
    public void loadCaches() {
        // Clears the query and update caches but not the bubble size cache; bubble data is still
        // refetched afterwards because the missing timestamp forces a query.
        AbstractCacheLoader chartCacheLoader = new AbstractCacheLoader() {
            @Override
            public void load() {
                chartQueryCache.clear();
                chartUpdateCache.clear();
            }
        };

        // The loader is registered with the query cache and then run once at once, so loading
        // empties both caches right away.
        chartQueryCache.setCacheLoader(chartCacheLoader);
        chartCacheLoader.load();
    }
}
