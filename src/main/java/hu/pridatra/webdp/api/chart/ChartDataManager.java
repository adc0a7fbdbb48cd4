/*
 * Local variant of the chart data contract, adding no methods.
 */
package hu.pridatra.webdp.api.chart;

public interface ChartDataManager extends ChartDataManagerRemote {
}
