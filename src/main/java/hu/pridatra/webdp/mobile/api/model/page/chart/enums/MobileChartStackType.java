/*
 * Chart stacking modes, parsed by exact constant name, with null returned for any name that fails.
 */
package hu.pridatra.webdp.mobile.api.model.page.chart.enums;

public enum MobileChartStackType {
    NONE,
    NORMAL,
    PERCENTAGE;

    public static MobileChartStackType illegalValueSafeValueOf(String name) {
        try {
            return valueOf(name);
        } catch (Exception e) {
            return null;
        }
    }
}
