/*
 * Lists the value kinds a decision-table variable can take, each paired with the universal
 * language id it reports through UniversalLanguageHolder; the annotation ties the enum to the
 * wdp/variableType code list.
 */
package hu.pridatra.webdp.model.rule.decisiontable.model;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

@CodeListBasedEnum(univId = "wdp/variableType")
public enum VariableType implements UniversalLanguageHolder {
	TEXT("wdp/variableTypeText"),
	NUMBER("wdp/variableTypeNumber"),
	DATE("wdp/variableTypeDate"),
	BOOLEAN("wdp/variableTypeBoolean"),
	REFERENCE("wdp/variableTypeReference") ;
	
	private final String universalLanguageId;
	
	private VariableType(String universalLanguageId) {
		this.universalLanguageId = universalLanguageId;
	}
	
	@Override
	public String getUniversalLanguageId() {
		return universalLanguageId;
	}
}
