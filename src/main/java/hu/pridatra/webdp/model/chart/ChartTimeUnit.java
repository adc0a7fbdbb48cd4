/*
 * Lists the day, month and year time units, each with a fixed id. TimeChartModelAbstract uses it
 * for both timeUnit and dynamicTimeUnit.
 */
package hu.pridatra.webdp.model.chart;

import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

public enum ChartTimeUnit implements UniversalLanguageHolder {
	DAY("wdp/dateresolution_day"), MONTH("wdp/dateresolution_month"), YEAR("wdp/dateresolution_year");

	private final String univId;

	private ChartTimeUnit(String univId) {
		this.univId = univId;
	}

	@Override
	public String getUniversalLanguageId() {
		return univId;
	}
}
