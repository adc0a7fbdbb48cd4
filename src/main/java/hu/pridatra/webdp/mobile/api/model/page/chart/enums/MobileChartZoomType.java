/*
 * Chart zoom modes; the lenient lookup catches the valueOf exception, so bad or null names return
 * null.
 */
package hu.pridatra.webdp.mobile.api.model.page.chart.enums;

public enum MobileChartZoomType {
    NORMAL,
    MASTERDETAIL;

    public static MobileChartZoomType illegalValueSafeValueOf(String name) {
        try {
            return valueOf(name);
        } catch (Exception e) {
            return null;
        }
    }
}
