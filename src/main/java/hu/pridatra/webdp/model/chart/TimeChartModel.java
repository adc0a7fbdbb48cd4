/*
 * Adds a chart type and a zoom mode, defaulting to BAR and NORMAL, to the time-chart settings it
 * inherits from TimeChartModelAbstract.
 */
package hu.pridatra.webdp.model.chart;

public class TimeChartModel extends TimeChartModelAbstract {
	private TimeChartType chartType = TimeChartType.BAR;
	private ChartZoomType zoomType = ChartZoomType.NORMAL;

	public TimeChartType getChartType() {
		return chartType;
	}

	public void setChartType(TimeChartType chartType) {
		this.chartType = chartType;
	}

	public ChartZoomType getZoomType() {
		return zoomType;
	}

	public void setZoomType(ChartZoomType zoomType) {
		this.zoomType = zoomType;
	}
}
