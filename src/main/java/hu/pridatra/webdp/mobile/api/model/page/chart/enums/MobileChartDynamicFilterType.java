/*
 * Dynamic filter kinds for charts, parsed case-sensitively by name, where null or unknown names
 * yield null.
 */
package hu.pridatra.webdp.mobile.api.model.page.chart.enums;

public enum MobileChartDynamicFilterType {
    None,
    Codebase;

    public static MobileChartDynamicFilterType illegalValueSafeValueOf(String name) {
        try {
            return valueOf(name);
        } catch (Exception e) {
            return null;
        }
    }
}
