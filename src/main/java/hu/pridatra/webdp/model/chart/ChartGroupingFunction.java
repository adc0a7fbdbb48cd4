/*
 * Lists the two chart grouping functions, Count and Sum, each giving its fixed id through
 * getUniversalLanguageId.
 */
package hu.pridatra.webdp.model.chart;

import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

public enum ChartGroupingFunction implements UniversalLanguageHolder {
	Count("wdp/countGroupingFunction"), Sum("wdp/sumGroupingFunction");

	private final String univId;

	private ChartGroupingFunction(String univId) {
		this.univId = univId;
	}

	@Override
	public String getUniversalLanguageId() {
		return univId;
	}
}
