package hu.pridatra.webdp.model.chart;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

/**
 * The constants also serve as a code list under "wdp/chartType". Each carries the
 * universal-language id used for its label.
 */
@CodeListBasedEnum(univId="wdp/chartType")
public enum ChartComponentType implements UniversalLanguageHolder {
	/**
	 * Rate charts based on single data source field
	 */
	RATE("wdp/rateChart"),
	/**
	 * Rate charts based on double data source field
	 */
	DOUBLE_RATE("wdp/doubleRateChart"),	
	/**
	 * Time charts
	 */
	TIME("wdp/timeChart"),
	/**
	 * Time charts with grouping field
	 */
	GROUPED_TIME("wdp/groupedTimeChart");
	
	private final String univId;

	private ChartComponentType(String univId) {
		this.univId = univId;
	}

	@Override
	public String getUniversalLanguageId() {
		return this.univId;
	}
}
