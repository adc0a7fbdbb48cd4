/*
 * Rate chart types; lenient parsing returns null for null or unmatched names such as "DONUT".
 */
package hu.pridatra.webdp.mobile.api.model.page.chart.enums;

public enum MobileRateChartType {
    PIE,
    BAR,
    COLUMN;

    public static MobileRateChartType illegalValueSafeValueOf(String name) {
        try {
            return valueOf(name);
        } catch (Exception e) {
            return null;
        }
    }
}
