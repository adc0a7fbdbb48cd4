/*
 * Lists the two dynamic filter choices for a chart, None and Codebase, each returning its fixed id
 * from getUniversalLanguageId.
 */
package hu.pridatra.webdp.model.chart;

import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

public enum ChartDynamicFilterType implements UniversalLanguageHolder {
	None("wdp/chartNoFiltering"), Codebase("wdp/chartDynamicFilteTypeCodebase");

	private final String univId;

	private ChartDynamicFilterType(String univId) {
		this.univId = univId;
	}

	@Override
	public String getUniversalLanguageId() {
		return univId;
	}
}
