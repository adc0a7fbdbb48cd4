/*
 * Lists the two orders that code elements can be reordered by; each constant carries the universal
 * language id that getUniversalLanguageId returns.
 */
package hu.pridatra.webdp.api.codelist;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

@CodeListBasedEnum(univId = "wdp/codeElementOrderType")
public enum CodeElementOrderType implements UniversalLanguageHolder {

	REFERENCE("wdp/orderByCodeElement_reference"), UNIV("wdp/orderByCodeElement_univ");

	private final String univId;

	private CodeElementOrderType(String univId) {
		this.univId = univId;
	}

	@Override
	public String getUniversalLanguageId() {
		return univId;
	}

}
