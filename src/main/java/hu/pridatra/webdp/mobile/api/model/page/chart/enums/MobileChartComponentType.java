/*
 * Enumerates the four kinds of chart component a mobile page chart can hold.
 */
package hu.pridatra.webdp.mobile.api.model.page.chart.enums;

public enum MobileChartComponentType {
    RATE, DOUBLE_RATE, TIME, GROUPED_TIME
}
