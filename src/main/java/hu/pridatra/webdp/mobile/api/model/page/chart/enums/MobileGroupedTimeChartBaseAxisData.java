/*
 * Which field a grouped-time chart uses for its base axis, parsed leniently so that invalid or
 * null names return null.
 */
package hu.pridatra.webdp.mobile.api.model.page.chart.enums;

public enum MobileGroupedTimeChartBaseAxisData {
    GROUPING_FIELD,
    TIME_UNIT_FIELD;

    public static MobileGroupedTimeChartBaseAxisData illegalValueSafeValueOf(String name) {
        try {
            return valueOf(name);
        } catch (Exception e) {
            return null;
        }
    }
}
