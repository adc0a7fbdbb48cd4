/*
 * Lists the four time chart kinds, BAR, COLUMN, LINE and AREA, each with the same ids as
 * GroupedTimeChartType.
 */
package hu.pridatra.webdp.model.chart;

import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

public enum TimeChartType implements UniversalLanguageHolder {
	BAR("wdp/chart_bar"), COLUMN("wdp/chart_column"), LINE("wdp/chart_line"), AREA("wdp/chart_area");

	private final String univId;

	private TimeChartType(String univId) {
		this.univId = univId;
	}

	@Override
	public String getUniversalLanguageId() {
		return univId;
	}
}
