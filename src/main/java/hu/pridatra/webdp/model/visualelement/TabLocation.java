/*
 * Vertical or horizontal tab placement, each constant mapped to the universal-language key
 * returned by getUniversalLanguageId.
 */
package hu.pridatra.webdp.model.visualelement;

import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

public enum TabLocation implements UniversalLanguageHolder {

	/* Univ keys */
	VERTICAL("wdp/tabLocation_vertical"),
	HORIZONTAL("wdp/tabLocation_horizontal");

	private String univId;

	TabLocation(final String univId) {
		this.univId = univId;
	}

	@Override
	public String getUniversalLanguageId() {
		return univId;
	}

}
