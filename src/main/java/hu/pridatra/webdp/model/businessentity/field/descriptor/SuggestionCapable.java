/*
 * Contract for descriptors that can offer input suggestions. It covers a show flag, a suggestion
 * source chosen from SuggestionValue, and a DynamicEntityMapping together with one of its
 * descriptor items. StringFieldDescriptor implements it with plain stored fields, and the
 * interface itself holds no logic.
 */
package hu.pridatra.webdp.model.businessentity.field.descriptor;

import hu.pridatra.webdp.model.DynamicEntityMapping;
import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

public interface SuggestionCapable {
	boolean getShowSuggestions();

	void setShowSuggestions(boolean val);

	SuggestionValue getSuggestionValues();

	void setSuggestionValues(SuggestionValue value);

	DynamicEntityMapping getDynamicEntityMapping();

	void setDynamicEntityMapping(DynamicEntityMapping dynamicEntityMapping);

	BusinessEntityDescriptorItem getDynamicEntityMappingItem();

	void setDynamicEntityMappingItem(BusinessEntityDescriptorItem dynamicEntityMappingItem);

	/**
	 * Source of the suggestions. As a member of an interface, the enum is implicitly public and
	 * static, and each constant carries its universal-language id.
	 */
	@CodeListBasedEnum(univId = "wdp/SuggestionValue") enum SuggestionValue implements UniversalLanguageHolder {
		CREATED_VALUES("wdp/SuggestionValue/created_values"),
		DYNAMIC_ENTITY_MAPPING_VALUES("wdp/SuggestionValue/dynamic_entity_mapping_values");

		private final String univId;

		private SuggestionValue(String univId) {
			this.univId = univId;
		}

		@Override
		public String getUniversalLanguageId() {
			return univId;
		}
	}
}
