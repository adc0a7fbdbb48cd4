/*
 * Time chart types, with the same constants as grouped-time charts but a separate type, parsed
 * leniently to null.
 */
package hu.pridatra.webdp.mobile.api.model.page.chart.enums;

public enum MobileTimeChartType {
    BAR,
    COLUMN,
    LINE,
    AREA;

    public static MobileTimeChartType illegalValueSafeValueOf(String name) {
        try {
            return valueOf(name);
        } catch (Exception e) {
            return null;
        }
    }
}
