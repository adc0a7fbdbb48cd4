/*
 * Two label placements, before or above the field, each constant storing the universal-language
 * key that getUniversalLanguageId hands back.
 */
package hu.pridatra.webdp.model.visualelement;

import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

public enum LabelPosition implements UniversalLanguageHolder {

	/* Univ keys */
	BEFORE_FIELD("wdp/labelPosition_beforeField"),
	ABOVE_FIELD("wdp/labelPosition_aboveField");

	private String univId;

	LabelPosition(final String univId) {
		this.univId = univId;
	}

	@Override
	public String getUniversalLanguageId() {
		return univId;
	}

}
