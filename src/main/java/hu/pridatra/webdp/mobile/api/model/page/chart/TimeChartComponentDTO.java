/*
 * Holds the settings for a time chart: a time field with a fixed range and unit, a dynamic unit
 * and amount, a last-complete-period flag, the time chart variant and a zoom type, on top of the
 * shared ChartComponentDTO settings. Both constructors fix chartType to TIME; the full one copies
 * its eight arguments in declaration order.
 */
package hu.pridatra.webdp.mobile.api.model.page.chart;

import hu.pridatra.webdp.mobile.api.model.page.chart.enums.MobileChartComponentType;
import hu.pridatra.webdp.mobile.api.model.page.chart.enums.MobileChartTimeRange;
import hu.pridatra.webdp.mobile.api.model.page.chart.enums.MobileChartTimeUnit;
import hu.pridatra.webdp.mobile.api.model.page.chart.enums.MobileChartZoomType;
import hu.pridatra.webdp.mobile.api.model.page.chart.enums.MobileTimeChartType;

public class TimeChartComponentDTO extends ChartComponentDTO {
    private String timeField;
    /**
     * Nothing here ties the fixed range and unit pair to the dynamic unit and amount pair, so any
     * combination, including all null, can be stored.
     */
    private MobileChartTimeRange timeRange;
    private MobileChartTimeUnit timeUnit;
    private MobileChartTimeUnit dynamicTimeUnit;
    /**
     * Boxed Integer with no range check; null, zero or negative values are kept as passed.
     */
    private Integer dynamicTimeAmount;
    private Boolean lastCompletePeriod;

    private MobileTimeChartType mobileTimeChartType;

    private MobileChartZoomType zoomType;

    public TimeChartComponentDTO() {
        // The implicit super() has already set type to CHART; chartType is set through the
        // inherited setter because the field is private there.
        this.setChartType(MobileChartComponentType.TIME);
    }

    /**
     * timeUnit and dynamicTimeUnit share a type and sit next to each other, so swapping them
     * compiles without any warning.
     */
    public TimeChartComponentDTO(String timeField, MobileChartTimeRange timeRange, MobileChartTimeUnit timeUnit, MobileChartTimeUnit dynamicTimeUnit, Integer dynamicTimeAmount, Boolean lastCompletePeriod, MobileTimeChartType mobileTimeChartType, MobileChartZoomType zoomType) {
        // Must stay first so the chart type is set before the fields.
        this();

        this.timeField = timeField;
        this.timeRange = timeRange;
        this.timeUnit = timeUnit;
        this.dynamicTimeUnit = dynamicTimeUnit;
        this.dynamicTimeAmount = dynamicTimeAmount;
        this.lastCompletePeriod = lastCompletePeriod;
        this.mobileTimeChartType = mobileTimeChartType;
        this.zoomType = zoomType;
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

    public MobileTimeChartType getMobileTimeChartType() {
        return mobileTimeChartType;
    }

    public void setMobileTimeChartType(MobileTimeChartType mobileTimeChartType) {
        this.mobileTimeChartType = mobileTimeChartType;
    }

    public MobileChartZoomType getZoomType() {
        return zoomType;
    }

    public void setZoomType(MobileChartZoomType zoomType) {
        this.zoomType = zoomType;
    }
}
