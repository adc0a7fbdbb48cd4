/*
 * Holds the settings for a double-rate chart: on top of the shared ChartComponentDTO settings it
 * adds the double-rate chart variant, a group-by field, a dynamic stack type, a primary grouping
 * field and two flags for showing empty groups. Both constructors leave chartType as DOUBLE_RATE;
 * the no-arg one suits property-by-property population, the full one fills every local field in
 * one call.
 */
package hu.pridatra.webdp.mobile.api.model.page.chart;

import hu.pridatra.webdp.mobile.api.model.page.chart.enums.MobileChartComponentType;
import hu.pridatra.webdp.mobile.api.model.page.chart.enums.MobileChartStackType;
import hu.pridatra.webdp.mobile.api.model.page.chart.enums.MobileDoubleRateChartType;

public class DoubleRateChartComponentDTO extends ChartComponentDTO {
    private MobileDoubleRateChartType mobileDoubleRateChartType;

    private String groupByField;
    private MobileChartStackType dynamicStackType;
    private String primaryGroupingField;

    /**
     * Both flags are boxed, so null (not set) stays distinct from false.
     */
    private Boolean showEmptyGroups;
    private Boolean showEmptyGroupsInPrimaryField;

    public DoubleRateChartComponentDTO() {
        // Goes through the inherited setter because chartType is private in ChartComponentDTO; the
        // implicit super() has already set type to CHART.
        this.setChartType(MobileChartComponentType.DOUBLE_RATE);
    }

    public DoubleRateChartComponentDTO(MobileDoubleRateChartType mobileDoubleRateChartType, String groupByField, MobileChartStackType dynamicStackType, String primaryGroupingField, Boolean showEmptyGroups, Boolean showEmptyGroupsInPrimaryField) {
        // Must stay first so chartType is DOUBLE_RATE before the fields are assigned; no argument
        // is null-checked, so any of them may stay null.
        this();

        this.mobileDoubleRateChartType = mobileDoubleRateChartType;
        this.groupByField = groupByField;
        this.dynamicStackType = dynamicStackType;
        this.primaryGroupingField = primaryGroupingField;
        this.showEmptyGroups = showEmptyGroups;
        this.showEmptyGroupsInPrimaryField = showEmptyGroupsInPrimaryField;
    }

    public MobileDoubleRateChartType getMobileDoubleRateChartType() {
        return mobileDoubleRateChartType;
    }

    public void setMobileDoubleRateChartType(MobileDoubleRateChartType mobileDoubleRateChartType) {
        this.mobileDoubleRateChartType = mobileDoubleRateChartType;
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

    public String getPrimaryGroupingField() {
        return primaryGroupingField;
    }

    public void setPrimaryGroupingField(String primaryGroupingField) {
        this.primaryGroupingField = primaryGroupingField;
    }

    public Boolean getShowEmptyGroups() {
        return showEmptyGroups;
    }

    public void setShowEmptyGroups(Boolean showEmptyGroups) {
        this.showEmptyGroups = showEmptyGroups;
    }

    public Boolean getShowEmptyGroupsInPrimaryField() {
        return showEmptyGroupsInPrimaryField;
    }

    public void setShowEmptyGroupsInPrimaryField(Boolean showEmptyGroupsInPrimaryField) {
        this.showEmptyGroupsInPrimaryField = showEmptyGroupsInPrimaryField;
    }
}
