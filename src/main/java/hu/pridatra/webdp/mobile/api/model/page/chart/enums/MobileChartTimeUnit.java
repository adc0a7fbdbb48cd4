/*
 * Chart time granularities; a null name or one in the wrong case, such as "Day", parses to null.
 */
package hu.pridatra.webdp.mobile.api.model.page.chart.enums;

public enum MobileChartTimeUnit {
    DAY,
    MONTH,
    YEAR;

    public static MobileChartTimeUnit illegalValueSafeValueOf(String name) {
        try {
            return valueOf(name);
        } catch (Exception e) {
            return null;
        }
    }
}
