/*
 * Chart types for grouped-time charts; illegalValueSafeValueOf swallows the lookup exception and
 * returns null, so callers must null-check.
 */
package hu.pridatra.webdp.mobile.api.model.page.chart.enums;

public enum MobileGroupedTimeChartType {
    BAR,
    COLUMN,
    LINE,
    AREA;

    public static MobileGroupedTimeChartType illegalValueSafeValueOf(String name) {
        try {
            return valueOf(name);
        } catch (Exception e) {
            return null;
        }
    }
}
