/*
 * Destinations for page-method events, each with a universal-language id and a useable flag.
 * ADMIN_MODAL_TAB and CONTENT share the enum's own code-list id and are marked not useable; only
 * NEW_TAB and POPUP are useable.
 */
package hu.pridatra.webdp.model.page.eventbinding;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;
import hu.pridatra.webdp.model.common.Useable;

@CodeListBasedEnum(univId = "wdp/20")
public enum PageMethodEventDestinationType implements UniversalLanguageHolder, Useable {
	ADMIN_MODAL_TAB("wdp/20", false),
	CONTENT("wdp/20", false),
	NEW_TAB("wdp/2410", true),
	POPUP("wdp/2420", true);;
	
	private String univId;
	
	private boolean useable;

	private PageMethodEventDestinationType(String univId, boolean useable) {
		this.univId = univId;
		this.useable = useable;
	}

	@Override
	public String getUniversalLanguageId() {
		return univId;
	}

	@Override
	public boolean isUseable() {
		return useable;
	}
}
