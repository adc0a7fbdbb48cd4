package hu.pridatra.webdp.model.chart;

import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

/**
 * Chooses what a grouped time chart puts on its base axis, the grouping field or the time unit
 * field. GroupedTimeChartModel starts with GROUPING_FIELD.
 */
public enum GroupedTimeChartBaseAxisData implements UniversalLanguageHolder {
	GROUPING_FIELD("wdp/groupingField"), TIME_UNIT_FIELD("wdp/timeTypeField");

	private final String univId;

	private GroupedTimeChartBaseAxisData(String univId) {
		this.univId = univId;
	}

	@Override
	public String getUniversalLanguageId() {
		return univId;
	}

}
