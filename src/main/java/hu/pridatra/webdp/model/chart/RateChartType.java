/*
 * Lists the five rate chart kinds, PIE, BAR, PYRAMID, FUNNEL and COLUMN, each returning a fixed
 * id. RateChartModel starts with BAR.
 */
package hu.pridatra.webdp.model.chart;

import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

public enum RateChartType implements UniversalLanguageHolder {
	PIE("wdp/chart_pie"), BAR("wdp/chart_bar"), PYRAMID("wdp/chart_pyramid"), FUNNEL("wdp/chart_funnel"), COLUMN("wdp/chart_column");

	private final String univId;

	private RateChartType(String univId) {
		this.univId = univId;
	}

	@Override
	public String getUniversalLanguageId() {
		return univId;
	}
}
