/*
 * Holds the settings for a grouped time chart: a time field with a fixed range and unit, a dynamic
 * unit and amount and a last-complete-period flag, plus grouping settings made of the chart
 * variant, a group-by field, a stack type, base axis data and an empty-group flag. Both
 * constructors fix chartType to GROUPED_TIME, and the full one copies its eleven arguments in
 * declaration order. The six time fields repeat those of TimeChartComponentDTO one for one instead
 * of being inherited, so a change made to one set is not picked up by the other.
 */
package hu.pridatra.webdp.mobile.api.model.page.chart;

import hu.pridatra.webdp.mobile.api.model.page.chart.enums.MobileChartComponentType;
import hu.pridatra.webdp.mobile.api.model.page.chart.enums.MobileChartStackType;
import hu.pridatra.webdp.mobile.api.model.page.chart.enums.MobileChartTimeRange;
import hu.pridatra.webdp.mobile.api.model.page.chart.enums.MobileChartTimeUnit;
import hu.pridatra.webdp.mobile.api.model.page.chart.enums.MobileGroupedTimeChartBaseAxisData;
import hu.pridatra.webdp.mobile.api.model.page.chart.enums.MobileGroupedTimeChartType;

public class GroupedTimeChartComponentDTO extends ChartComponentDTO {
    private String timeField;
    /**
     * timeRange and timeUnit sit beside dynamicTimeUnit and dynamicTimeAmount; nothing here checks
     * which pair is filled, so both may be set or both null.
     */
    private MobileChartTimeRange timeRange;
    private MobileChartTimeUnit timeUnit;
    private MobileChartTimeUnit dynamicTimeUnit;
    /**
     * Boxed Integer: null means not set, and no range check is applied, so zero or negative
     * amounts are kept as passed.
     */
    private Integer dynamicTimeAmount;
    private Boolean lastCompletePeriod;

    private MobileGroupedTimeChartType mobileGroupedTimeChartType;

    private String groupByField;
    private MobileChartStackType dynamicStackType;
    private MobileGroupedTimeChartBaseAxisData baseAxisData;
    private Boolean showEmptyGroups;

    public GroupedTimeChartComponentDTO() {
        // The implicit super() sets type to CHART first; this line then fixes chartType, which a
        // later setChartType call could still change.
        this.setChartType(MobileChartComponentType.GROUPED_TIME);
    }

    /**
     * Eleven positional arguments with repeated types (timeUnit and dynamicTimeUnit are both
     * MobileChartTimeUnit; timeField and groupByField are both String), so swapped arguments
     * compile without error.
     */
    public GroupedTimeChartComponentDTO(String timeField, MobileChartTimeRange timeRange, MobileChartTimeUnit timeUnit, MobileChartTimeUnit dynamicTimeUnit, Integer dynamicTimeAmount, Boolean lastCompletePeriod, MobileGroupedTimeChartType mobileGroupedTimeChartType, String groupByField, MobileChartStackType dynamicStackType, MobileGroupedTimeChartBaseAxisData baseAxisData, Boolean showEmptyGroups) {
        // Runs first so chartType is GROUPED_TIME before any field is filled; arguments are then
        // stored exactly as given, nulls included.
        this();

        this.timeField = timeField;
        this.timeRange = timeRange;
        this.timeUnit = timeUnit;
        this.dynamicTimeUnit = dynamicTimeUnit;
        this.dynamicTimeAmount = dynamicTimeAmount;
        this.lastCompletePeriod = lastCompletePeriod;
        this.mobileGroupedTimeChartType = mobileGroupedTimeChartType;
        this.groupByField = groupByField;
        this.dynamicStackType = dynamicStackType;
        this.baseAxisData = baseAxisData;
        this.showEmptyGroups = showEmptyGroups;
    }

    public String getTimeField() {
        return timeField;
    }

    public void setTimeField(String timeField) {
        this.timeField = timeField;
    }

    public MobileChartTimeRange getTimeRange() {
        return timeRange;
    }

    public void setTimeRange(MobileChartTimeRange timeRange) {
        this.timeRange = timeRange;
    }

    public MobileChartTimeUnit getTimeUnit() {
        return timeUnit;
    }

    public void setTimeUnit(MobileChartTimeUnit timeUnit) {
        this.timeUnit = timeUnit;
    }

    public MobileChartTimeUnit getDynamicTimeUnit() {
        return dynamicTimeUnit;
    }

    public void setDynamicTimeUnit(MobileChartTimeUnit dynamicTimeUnit) {
        this.dynamicTimeUnit = dynamicTimeUnit;
    }

    public Integer getDynamicTimeAmount() {
        return dynamicTimeAmount;
    }

    public void setDynamicTimeAmount(Integer dynamicTimeAmount) {
        this.dynamicTimeAmount = dynamicTimeAmount;
    }

    public Boolean getLastCompletePeriod() {
        return lastCompletePeriod;
    }

    public void setLastCompletePeriod(Boolean lastCompletePeriod) {
        this.lastCompletePeriod = lastCompletePeriod;
    }

    public MobileGroupedTimeChartType getMobileGroupedTimeChartType() {
        return mobileGroupedTimeChartType;
    }

    public void setMobileGroupedTimeChartType(MobileGroupedTimeChartType mobileGroupedTimeChartType) {
        this.mobileGroupedTimeChartType = mobileGroupedTimeChartType;
    }

    public String getGroupByField() {
        return groupByField;
    }

    public void setGroupByField(String groupByField) {
        this.groupByField = groupByField;
    }

    public MobileChartStackType getDynamicStackType() {
        return dynamicStackType;
    }

    public void setDynamicStackType(MobileChartStackType dynamicStackType) {
        this.dynamicStackType = dynamicStackType;
    }

    public MobileGroupedTimeChartBaseAxisData getBaseAxisData() {
        return baseAxisData;
    }

    public void setBaseAxisData(MobileGroupedTimeChartBaseAxisData baseAxisData) {
        this.baseAxisData = baseAxisData;
    }

    public Boolean getShowEmptyGroups() {
        return showEmptyGroups;
    }

    public void setShowEmptyGroups(Boolean showEmptyGroups) {
        this.showEmptyGroups = showEmptyGroups;
    }
}
