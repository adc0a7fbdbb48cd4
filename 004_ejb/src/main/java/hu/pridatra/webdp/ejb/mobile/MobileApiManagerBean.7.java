package hu.pridatra.webdp.ejb.mobile;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.chart.ChartDataManager;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.configuration.version.ConfigVersionManager;
import hu.pridatra.webdp.api.data.valueconverter.ValueConversionException;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.api.mobile.MobileApiManager;
import hu.pridatra.webdp.api.mobile.MobileApiManagerRemote;
import hu.pridatra.webdp.api.mobile.exception.InvalidFilterException;
import hu.pridatra.webdp.api.screencomponentmanagement.ScreenComponentManager;
import hu.pridatra.webdp.api.statemachine.StateMachineEntityDataManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageHelper;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.mobile.api.model.ConfigVersionDTO;
import hu.pridatra.webdp.mobile.api.model.FilterOperator;
import hu.pridatra.webdp.mobile.api.model.page.chart.ChartDataDTO;
import hu.pridatra.webdp.mobile.api.model.page.chart.enums.MobileChartComponentType;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.chart.AbstractChartModel;
import hu.pridatra.webdp.model.chart.ChartComponentType;
import hu.pridatra.webdp.model.chart.DoubleRateChartModel;
import hu.pridatra.webdp.model.chart.GroupByFieldHolder;
import hu.pridatra.webdp.model.chart.GroupedTimeChartModel;
import hu.pridatra.webdp.model.chart.RateChartModel;
import hu.pridatra.webdp.model.chart.TimeChartModel;
import hu.pridatra.webdp.model.component.ChartComponentEntity;
import hu.pridatra.webdp.model.component.ScreenComponentEntity;
import hu.pridatra.webdp.model.configuration.version.ConfigVersion;
import hu.pridatra.webdp.model.filter.Compare;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.filter.Filters;
import hu.pridatra.webdp.model.filter.InFilter;
import hu.pridatra.webdp.model.filter.Like;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.EntityUtils;
import hu.pridatra.webdp.util.StringUtils;
import hu.pridatra.webdp.util.comparator.ValueListComparator;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

@Stateless
@Local(MobileApiManager.class)
@Remote(MobileApiManagerRemote.class)
public class MobileApiManagerBean implements MobileApiManagerRemote
{

    @EJB
    private BusinessEntityManager businessEntityManager;

    @EJB
    private UniversalLanguageManager universalLanguageManager;

    @EJB
    private CodeListManager codeListManager;

    @EJB
    private ScreenComponentManager screenComponentManager;

    @EJB
    private ConfigVersionManager configVersionManager;

    @EJB
    private StateMachineEntityDataManager stateMachineDataManager;

    @EJB
    private ChartDataManager chartDataManager;

    @EJB
    private FieldTypeProviderManager fieldTypeProviderManager;

    private ObjectMapper objectMapper;

    @Override
    public ChartDataDTO getChartData(String businessEntityDescriptorId, String chartReferenceName, boolean forceUpdate,
                                     String filterString, String userName)
    {
        // The descriptor id, chart name and user name must have text. filterString may be null or
        // empty, which means no filters.
        Assert.hasText(businessEntityDescriptorId);
        Assert.hasText(chartReferenceName);
        Assert.hasText(userName);

        User user = getUser(userName);
        String languageCode = user.getLanguageCode();

        BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
        ScreenComponentEntity<?> screenComponentEntity = screenComponentManager.getScreenComponentByName(chartReferenceName,
                businessEntityDescriptor);
        // The referenced component must be a chart; any other component type fails here.
        Assert.isTrue(screenComponentEntity instanceof  ChartComponentEntity, "screenComponentEntity must be ChartComponentEntity");

        ChartComponentEntity chartComponent = (ChartComponentEntity) screenComponentEntity;
        ChartComponentType chartType = chartComponent.getChartType();
        AbstractChartModel chartModel = (AbstractChartModel) EntityUtils.fromXml(chartComponent.getStructureXml());
        Map<String, String> groupNames = null;
        // The mobile enum must have a constant with the same name as the server chart type,
        // otherwise valueOf throws IllegalArgumentException.
        ChartDataDTO chartData = new ChartDataDTO(chartComponent.getId(), MobileChartComponentType.valueOf(chartType.name()));

        // groupNames stays null when the model has no group-by field or the field is empty.
        if ((chartModel instanceof GroupByFieldHolder) && StringUtils.isNotEmpty(((GroupByFieldHolder) chartModel).getGroupByField()))
        {
            groupNames = getGroupNames(businessEntityDescriptor, languageCode, ((GroupByFieldHolder) chartModel).getGroupByField());

            if (chartModel instanceof DoubleRateChartModel)
            {
                // Names for the primary grouping field are merged into the same map. On a shared
                // key, the primary field's name replaces the group-by field's name.
                groupNames.putAll(getGroupNames(businessEntityDescriptor, languageCode,
                        ((DoubleRateChartModel) chartModel).getPrimaryGroupingField()));
            }
        }

        List<Filter> filtersList = convertToFilters(filterString, businessEntityDescriptorId);
        // An empty filter list is passed on as null rather than as an empty Filters object.
        Filters filters = CollectionUtils.isNotEmpty(filtersList) ? new Filters(filtersList, Maps.newHashMap()) : null;

        // Only these four model types fill the DTO. Any other model returns it with just the id
        // and type set.
        if (chartModel instanceof RateChartModel)
        {
            Map<String, BigDecimal> rateChartData = chartDataManager.getRateChartData((RateChartModel) chartModel,
                businessEntityDescriptor, null, filters, null, forceUpdate, user.getId());

            Map<String, BigDecimal> orderedRateChartData = orderChartData(rateChartData, businessEntityDescriptor,
                ((RateChartModel) chartModel).getGroupByField(), user.getLanguageCode());

            chartData.setSimpleChartData(ChartDataUtils.getRateChartData(orderedRateChartData, groupNames));
        }
        else if (chartModel instanceof DoubleRateChartModel)
        {
            DoubleRateChartModel doubleRateChartModel = (DoubleRateChartModel) chartModel;
            Map<String, Map<String, BigDecimal>> doubleRateChartData = chartDataManager.getDoubleRateChartData(
                doubleRateChartModel, businessEntityDescriptor, null, filters, null, forceUpdate, user.getId());

            // Padding runs before ordering so that every inner map ends up with the same key set,
            // and so every series lists its categories in the same order after sorting.
            Map<String, Map<String, BigDecimal>> doubleRateChartDataWithDefaultValue =
                    fillDoubleChartDataWithDefaultValue(doubleRateChartData);

            // Outer keys are ordered by the primary grouping field, inner keys by the group-by
            // field.
            Map<String, Map<String, BigDecimal>> orderedDoubleRateChartData = orderDoubleChartData(doubleRateChartDataWithDefaultValue,
                    businessEntityDescriptor, doubleRateChartModel.getPrimaryGroupingField(),
                    doubleRateChartModel.getGroupByField(), user.getLanguageCode());

            chartData.setComplexChartData(ChartDataUtils.getDoubleRateChartData(orderedDoubleRateChartData, groupNames));
        }
        else if (chartModel instanceof TimeChartModel)
        {
            Map<String, BigDecimal> timeChartData = chartDataManager.getTimeChartData((TimeChartModel) chartModel,
                    businessEntityDescriptor, null, filters, null, forceUpdate, user.getId());

            Map<String, BigDecimal> orderedTimeChartData = orderChartData(timeChartData, businessEntityDescriptor,
                ((TimeChartModel) chartModel).getTimeField(), user.getLanguageCode());

            // Time chart keys are not mapped through group names; they are passed on in time-field
            // order.
            chartData.setSimpleChartData(orderedTimeChartData);
        }
        else if (chartModel instanceof GroupedTimeChartModel)
        {
            Map<String, Map<String, BigDecimal>> groupedTimeChartData =
                    chartDataManager.getGroupedTimeChartData((GroupedTimeChartModel) chartModel, businessEntityDescriptor,
                    null, filters, null, forceUpdate, user.getId());

            // Outer keys follow the time field, inner keys the group-by field.
            Map<String, Map<String, BigDecimal>> orderedGroupedTimeChartData = orderDoubleChartData(groupedTimeChartData,
                    businessEntityDescriptor, ((GroupedTimeChartModel) chartModel).getTimeField(),
                    ((GroupedTimeChartModel) chartModel).getGroupByField(), user.getLanguageCode());

            chartData.setComplexChartData(ChartDataUtils.getGroupedTimeChartData(orderedGroupedTimeChartData, groupNames));
        }

        return chartData;
    }

    /**
     * Makes every inner map hold the union of all inner keys, adding BigDecimal.ZERO where a key
     * is absent. For example, {A:{x:1}, B:{y:2}} becomes {A:{x:1, y:0}, B:{x:0, y:2}}. The inner
     * maps are changed in place, so they must be mutable, and the same outer map is returned.
     */
    private Map<String, Map<String, BigDecimal>> fillDoubleChartDataWithDefaultValue(
            Map<String, Map<String, BigDecimal>> doubleRateChartData)
    {
        // set default values
        final Set<String> possibleValues = new HashSet<String>();

        for (Map<String, BigDecimal> resultMap : doubleRateChartData.values())
        {
            possibleValues.addAll(resultMap.keySet());
        }

        for (Map<String, BigDecimal> resultMap : doubleRateChartData.values())
        {
            for (String value : possibleValues)
            {
                if (!resultMap.containsKey(value))
                {
                    resultMap.put(value, BigDecimal.ZERO);
                }
            }
        }

        return doubleRateChartData;
    }

    private Map<String, BigDecimal> orderChartData(Map<String, BigDecimal> chartData, BusinessEntityDescriptor descriptor,
                                                   String groupingField1,
                                                   String lang)
    {

        BusinessEntityDescriptorItem groupingItem1 = businessEntityManager.getBusinessEntityItemByPath(descriptor,
                groupingField1);

        // Keys that the comparator treats as equal collapse into one TreeMap entry.
        TreeMap<String, BigDecimal> result = new TreeMap<>(getGroupingFieldComparator(groupingItem1, lang));
        result.putAll(chartData);

        return result;
    }

    private Map<String, Map<String, BigDecimal>> orderDoubleChartData(
        Map<String, Map<String, BigDecimal>> chartData,
        BusinessEntityDescriptor descriptor,
        String groupingField1,
        String groupingField2,
        String lang)
    {
        BusinessEntityDescriptorItem groupingItem1 = businessEntityManager.getBusinessEntityItemByPath(descriptor, groupingField1);
        BusinessEntityDescriptorItem groupingItem2 = businessEntityManager.getBusinessEntityItemByPath(descriptor, groupingField2);

        TreeMap<String, Map<String, BigDecimal>> result = new TreeMap<>(getGroupingFieldComparator(groupingItem1, lang));

        for (Map.Entry<String, Map<String, BigDecimal>> entry : chartData.entrySet())
        {
            TreeMap<String, BigDecimal> valueMap = new TreeMap<>(getGroupingFieldComparator(groupingItem2, lang));
            valueMap.putAll(entry.getValue());

            result.put(entry.getKey(), valueMap);
        }

        return result;
    }

    private Comparator<String> getGroupingFieldComparator(BusinessEntityDescriptorItem item, String lang)
    {
        // A null comparator makes the TreeMap in the callers fall back to natural String order.
        // This happens when the grouping path does not resolve to an item.
        if (item == null)
        {
            return null;
        }
        List<String> valueList = null;
        // The code-base check comes before the reference-name checks, so a code-base field named
        // "state" or "businessEntityDescriptorId" is still ordered by its code elements.
        if (FieldType.CodeBaseField.name().equals(item.getFieldType()))
        {
            CodeBase codeBase = codeListManager.getCodeBaseByDescriptorItem(item);
            List<String> refNames = new ArrayList<String>();
            for (CodeElement codeElement : codeBase.getOrderedCodeElements())
            {
                refNames.add(codeElement.getReferenceName());
            }
            valueList = refNames;
        }
        else
        {
            if ("businessEntityDescriptorId".equals(item.getReferenceName()))
            {
                List<BusinessEntityDescriptor> descriptors = Lists.newArrayList();
                descriptors.add(item.getBusinessEntityDescriptor());
                // The value list holds the item's own descriptor followed by all of its child
                // descriptors, as ordered by the sort below.
                descriptors.addAll(businessEntityManager.getAllChildBusinessEntityDescriptors(item.getBusinessEntityDescriptor()));

                // Descriptor ids are ordered by their display name in the user's language, not by
                // id.
                UniversalLanguageHelper.listSort(descriptors, "displayNameUniv", lang, universalLanguageManager);

                List<String> descriptorIds = Lists.newArrayList();
                for (BusinessEntityDescriptor descriptor : descriptors)
                {
                    descriptorIds.add(descriptor.getId());
                }
                valueList = descriptorIds;
            }
            else
            {
                if ("state".equals(item.getReferenceName()))
                {
                    List<String> refNames = new ArrayList<String>();
                    for (CodeElement codeElement : stateMachineDataManager
                            .getAllStateMachineStates(item.getBusinessEntityDescriptor().getId(), null))
                    {
                        refNames.add(codeElement.getReferenceName());
                    }
                    valueList = refNames;
                }
                else
                {
                    // For any other field, keys are compared as plain strings in lexicographic
                    // order.
                    return new Comparator<String>()
                    {
                        @Override
                        public int compare(String o1, String o2)
                        {
                            return Ordering.usingToString().compare(o1, o2);
                        }
                    };
                }

            }
        }

        // The comparator orders keys by their position in valueList.
        return new ValueListComparator(valueList);
    }

    /**
     * Maps raw group values to display names in the given language. Fields that are not code-base,
     * descriptor-id or state fields yield an empty map.
     */
    private Map<String, String> getGroupNames(BusinessEntityDescriptor businessEntityDescriptor, String languageCode,
            String groupField)
    {
        // All three arguments are required, and the group field must resolve to an item.
        Assert.notNull(businessEntityDescriptor);
        Assert.hasText(languageCode);
        Assert.hasText(groupField);

        Map<String, String> result = Maps.newHashMap();

        BusinessEntityDescriptorItem descriptorItem = businessEntityManager.getBusinessEntityItemByPath(
                businessEntityDescriptor, groupField);
        Assert.notNull(descriptorItem);

        if (FieldType.CodeBaseField.name().equals(descriptorItem.getFieldType()))
        {
            CodeBase codeBase = codeListManager.getCodeBaseByDescriptorItem(descriptorItem);

            // Keyed by code element reference name, which is the same key used by the chart data.
            for (CodeElement ce : codeBase.getOrderedCodeElements())
            {
                result.put(ce.getReferenceName(), universalLanguageManager.getValue(ce.getDisplayNameUniv(), languageCode));
            }
        }
        else if ("businessEntityDescriptorId".equals(descriptorItem.getReferenceName()))
        {
            List<BusinessEntityDescriptor> descriptors = Lists.newArrayList();
            descriptors.add(descriptorItem.getBusinessEntityDescriptor());
            // The descriptor itself and all of its children are keyed by descriptor id.
            descriptors.addAll(businessEntityManager.getAllChildBusinessEntityDescriptors(descriptorItem.getBusinessEntityDescriptor()));

            for (BusinessEntityDescriptor descr : descriptors)
            {
                result.put(descr.getId(), universalLanguageManager.getValue(descr.getDisplayNameUniv(), languageCode));
            }
        }
        else if ("state".equals(descriptorItem.getReferenceName()))
        {
            Set<CodeElement> stateCodeBase = stateMachineDataManager.getAllStateMachineStates(
                    descriptorItem.getBusinessEntityDescriptor().getId(),
                null);

            // A null state set leaves the map empty.
            if (stateCodeBase != null)
            {
                for (CodeElement ce : stateCodeBase)
                {
                    result.put(ce.getReferenceName(), universalLanguageManager.getValue(ce.getDisplayNameUniv(), languageCode));
                }
            }
        }

        return result;
    }

    @Override
    public ConfigVersionDTO configVersion()
    {
        ConfigVersion activeConfigVersion = configVersionManager.getActiveConfigVersion();
        if (activeConfigVersion != null)
        {
            return new ConfigVersionDTO(activeConfigVersion.getVersion(), activeConfigVersion.getActivationTime());
        }
        // When no configuration version is active, the version is reported as "0.1" with no
        // activation time.
        return new ConfigVersionDTO("0.1", null);
    }

    /**
     * @param filterString Json-ba kódolt Filterek
     * @param businessEntityDescriptorId entitás aminek a mezőire vonatkozik a szűrés
     * @return Szűrők
     */
    private List<Filter> convertToFilters(String filterString, String businessEntityDescriptorId)
    {
        if (filterString == null || filterString.isEmpty())
        {
            return Collections.emptyList();
        }
        List<List<?>> filterObjects;
        try
        {
            // The string is URL-decoded before JSON parsing. Any decoding or parsing failure is
            // reported without a field name.
            filterObjects = objectMapper.readValue(URLDecoder.decode(filterString, "UTF-8"), ArrayList.class);
        }
        catch (Exception e)
        {
            throw new InvalidFilterException(null, "Invalid filter format", e);
        }
        if (filterObjects == null || filterObjects.isEmpty())
        {
            return Collections.emptyList();
        }
        List<Filter> filters = new ArrayList<>();

        for (List filterObject : filterObjects)
        {
            if (filterObject.size() != 3)
            {
                throw new InvalidFilterException(null, "Invalid filter format", null);
            }
            String field = (String) filterObject.get(0);
            FilterOperator op = null;
            try
            {
                // Operator names are matched case-insensitively. A null or non-string operator
                // also ends up as an invalid-operator error.
                op = FilterOperator.valueOf(((String) filterObject.get(1)).toUpperCase());
            }
            catch (Exception e)
            {
                throw new InvalidFilterException(field, "Invalid filter operator:" + filterObject.get(1), e);
            }

            try
            {
                BusinessEntityDescriptorItem item = businessEntityManager.getBusinessEntityItemByPath(businessEntityDescriptorId,
                        field);
                if (item == null)
                {
                    throw new InvalidFilterException(field, "Field '" + field + "' doesn't exists", null);
                }

                Object value = getConvertedFilterValue(filterObject.get(2), item);
                Object o;
                switch (op)
                {
                case EQ:
                    o = new Compare.Equal(field, value);
                    break;
                case IN:
                    // IN needs a list value. A scalar fails the cast here, and that failure is
                    // turned into an "Invalid filter" error below.
                    o = new InFilter(field, ((List) value).toArray());
                    break;
                case LT:
                    o = new Compare.Less(field, value);
                    break;
                case LE:
                    o = new Compare.LessOrEqual(field, value);
                    break;
                case GT:
                    o = new Compare.Greater(field, value);
                    break;
                case GE:
                    o = new Compare.GreaterOrEqual(field, value);
                    break;
                case LIKE:
                    // The value is wrapped in % on both sides, so LIKE matches it anywhere in the
                    // field.
                    o = new Like(field, "%" + value + "%", false);
                    break;
                default:
                    throw new InvalidFilterException(field, "Invalid filter operator:" + op, null);
                }
                filters.add((Filter) o);

            }
            catch (Exception e)
            {
                // InvalidFilterException thrown for an unknown field or operator is rethrown as
                // is, so its own message is kept. Anything else becomes a generic "Invalid filter"
                // for this field.
                if (e instanceof InvalidFilterException)
                {
                    throw e;
                }
                else
                {
                    throw new InvalidFilterException(field, "Invalid filter", e);
                }
            }
        }

        return filters;

    }

    private Object getConvertedFilterValue(Object value, BusinessEntityDescriptorItem item)
    {
        Object result = null;
        if (value != null)
        {
            if (!(value instanceof List))
            {
                try
                {
                    if (isDateField(item))
                    {
                        // A date is accepted as epoch milliseconds, given either as a Long or as a
                        // numeric String. Small JSON numbers that Jackson reads as Integer are not
                        // Long, so they take the string conversion below.
                        if (value instanceof Long)
                        {
                            return new Date((Long) value);
                        }
                        else if (value instanceof String)
                        {
                            try
                            {
                                return new Date(Long.valueOf((String) value));
                            }
                            catch (NumberFormatException nfe)
                            {
                            }
                        }
                    }
                    result = fieldTypeProviderManager.fieldValueFromString(value.toString(), item);

                }
                catch (ValueConversionException e)
                {
                    // The wrapped error reaches convertToFilters, which rewraps any exception that
                    // is not already an InvalidFilterException.
                    throw new BaseException(e);
                }
            }
            else
            {
                result = new ArrayList<>();
                // List values are converted element by element with the same descriptor item.
                // Nested lists recurse, and null elements stay null.
                for (Object val : (List) value)
                {
                    ((List) result).add(getConvertedFilterValue(val, item));
                }
            }
        }
        return result;
    }

}
