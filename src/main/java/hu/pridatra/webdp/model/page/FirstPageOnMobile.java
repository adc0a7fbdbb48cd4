/*
 * The two choices of first page on mobile. Each constant carries its own universal-language id,
 * returned through UniversalLanguageHolder, and the annotation gives the enum's own code-list id.
 */
package hu.pridatra.webdp.model.page;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

@CodeListBasedEnum(univId = "wdp/FirstPageOnMobileCodeBaseEnum")
public enum FirstPageOnMobile implements UniversalLanguageHolder {
	FIRST_MENU("wdp/FirstPageOnMobile/firstMenu"),
	WORKBASKET("wdp/FirstPageOnMobile/workbasket");
	
	private final String universalLanguageId;
	
	private FirstPageOnMobile(String universalLanguageId) {
		this.universalLanguageId = universalLanguageId;
	}

	@Override
	public String getUniversalLanguageId() {
		return universalLanguageId;
	}
}
