/*
 * Lists the three stacking modes, NONE, NORMAL and PERCENTAGE, each returning a fixed id. The
 * chart models default dynamicStackType to NONE.
 */
package hu.pridatra.webdp.model.chart;

import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

public enum ChartStackType implements UniversalLanguageHolder {
	NONE("wdp/stackingNone"),
	NORMAL("wdp/stackingNormal"),
	PERCENTAGE("wdp/stackingPercentage");
	
	private final String univId;
	
	private ChartStackType(String univId) {
		this.univId = univId;
	}
	
	
	@Override
	public String getUniversalLanguageId() {
		return this.univId;
	}
	
}
