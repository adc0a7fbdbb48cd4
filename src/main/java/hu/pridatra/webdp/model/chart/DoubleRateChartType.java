/*
 * Lists nine chart kinds for double-rate charts, each returning a fixed id. BAR, COLUMN, LINE and
 * AREA use the same ids as the matching constants in the other chart-type enums.
 */
package hu.pridatra.webdp.model.chart;

import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

public enum DoubleRateChartType implements UniversalLanguageHolder {
	BAR("wdp/chart_bar"),
	COLUMN("wdp/chart_column"),
	SPIDER_WEB("wdp/chart_spider_web"),
	WIND_ROSE("wdp/chart_wind_rose"),
	
	
	DONUT("wdp/chart_donut"), LINE("wdp/chart_line"), AREA("wdp/chart_area"),
	
	
	BUBBLE("wdp/chart_bubble"),
	HEAT_MAP("wdp/chart_heat_map");
	
	

	private final String univId;

	private DoubleRateChartType(String univId) {
		this.univId = univId;
	}

	@Override
	public String getUniversalLanguageId() {
		return univId;
	}
}
