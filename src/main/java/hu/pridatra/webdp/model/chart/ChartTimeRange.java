/*
 * Chooses whether a time chart covers the full or the filtered data source. Each constant returns
 * a fixed id, and the default is FULL_DATA_SOURCE.
 */
package hu.pridatra.webdp.model.chart;

import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

public enum ChartTimeRange implements UniversalLanguageHolder {
	FULL_DATA_SOURCE("wdp/fullDataSource"), FILTERED_DATA_SOURCE("wdp/filteredDataSource");

	private final String univId;

	private ChartTimeRange(String univId) {
		this.univId = univId;
	}

	@Override
	public String getUniversalLanguageId() {
		return univId;
	}
}
