/*
 * Lists the zoom modes NORMAL and MASTERDETAIL, each returning a fixed id. TimeChartModel starts
 * with NORMAL.
 */
package hu.pridatra.webdp.model.chart;

import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

public enum ChartZoomType implements UniversalLanguageHolder {
	NORMAL("wdp/chartZoomTypeNormal"), MASTERDETAIL("wdp/chartZoomTypeMasterDetail");

	private final String univId;

	private ChartZoomType(String univId) {
		this.univId = univId;
	}

	@Override
	public String getUniversalLanguageId() {
		return univId;
	}
}
