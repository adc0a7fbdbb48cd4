/*
 * Chart grouping functions; illegalValueSafeValueOf returns null rather than throwing for null or
 * unmatched names, e.g. "sum".
 */
package hu.pridatra.webdp.mobile.api.model.page.chart.enums;

public enum MobileChartGroupingFunction {
    Count,
    Sum;

    public static MobileChartGroupingFunction illegalValueSafeValueOf(String name) {
        try {
            return valueOf(name);
        } catch (Exception e) {
            return null;
        }
    }
}
