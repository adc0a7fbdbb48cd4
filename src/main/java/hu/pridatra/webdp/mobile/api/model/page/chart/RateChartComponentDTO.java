/*
 * Holds the settings for a rate chart: the rate chart variant, a group-by field and an empty-group
 * flag on top of the shared ChartComponentDTO settings, with chartType fixed to RATE by both
 * constructors.
 */
package hu.pridatra.webdp.mobile.api.model.page.chart;

import hu.pridatra.webdp.mobile.api.model.page.chart.enums.MobileChartComponentType;
import hu.pridatra.webdp.mobile.api.model.page.chart.enums.MobileRateChartType;

public class RateChartComponentDTO extends ChartComponentDTO {
    private MobileRateChartType mobileRateChartType;

    private String groupByField;
    /**
     * Boxed, so null (not set) stays distinct from false.
     */
    private Boolean showEmptyGroups;

    public RateChartComponentDTO() {
        this.setChartType(MobileChartComponentType.RATE);
    }

    public RateChartComponentDTO(MobileRateChartType mobileRateChartType, String groupByField, Boolean showEmptyGroups) {
        // Runs first so type and chartType are set before the three arguments, which are stored as
        // given with no null checks.
        this();

        this.mobileRateChartType = mobileRateChartType;
        this.groupByField = groupByField;
        this.showEmptyGroups = showEmptyGroups;
    }

    public MobileRateChartType getMobileRateChartType() {
        return mobileRateChartType;
    }

    public void setMobileRateChartType(MobileRateChartType mobileRateChartType) {
        this.mobileRateChartType = mobileRateChartType;
    }

    public String getGroupByField() {
        return groupByField;
    }

    public void setGroupByField(String groupByField) {
        this.groupByField = groupByField;
    }

    public Boolean getShowEmptyGroups() {
        return showEmptyGroups;
    }

    public void setShowEmptyGroups(Boolean showEmptyGroups) {
        this.showEmptyGroups = showEmptyGroups;
    }
}
