/*
 * Whether a chart spans the full or filtered data source; unparseable names, null included, become
 * null.
 */
package hu.pridatra.webdp.mobile.api.model.page.chart.enums;

public enum MobileChartTimeRange {
    FULL_DATA_SOURCE, FILTERED_DATA_SOURCE;

    public static MobileChartTimeRange illegalValueSafeValueOf(String name) {
        try {
            return valueOf(name);
        } catch (Exception e) {
            return null;
        }
    }
}
