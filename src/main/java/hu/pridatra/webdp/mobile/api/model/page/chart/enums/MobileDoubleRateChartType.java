/*
 * Seven chart types for double-rate charts; lookup needs the exact constant name and returns null,
 * not an exception, for anything else.
 */
package hu.pridatra.webdp.mobile.api.model.page.chart.enums;

public enum MobileDoubleRateChartType {
    BAR,
    COLUMN,
    SPIDER_WEB,
    WIND_ROSE,
    DONUT,
    LINE,
    AREA;

    public static MobileDoubleRateChartType illegalValueSafeValueOf(String name) {
        try {
            return MobileDoubleRateChartType.valueOf(name);
        } catch (Exception e) {
            return null;
        }
    }
}
