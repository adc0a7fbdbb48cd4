/*
 * Three collapse modes a layout can take, disabled, opened or closed, each holding the
 * universal-language key that getUniversalLanguageId returns.
 */
package hu.pridatra.webdp.model.visualelement;

import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

public enum CollapsibleState implements UniversalLanguageHolder {

	/* Univ keys */
	DISABLED("wdp/collapsible_disabled"),
	OPENED("wdp/collapsible_opened"),
	CLOSED("wdp/collapsible_closed");

	private String univId;

	CollapsibleState(final String univId) {
		this.univId = univId;
	}

	@Override
	public String getUniversalLanguageId() {
		return univId;
	}
}
