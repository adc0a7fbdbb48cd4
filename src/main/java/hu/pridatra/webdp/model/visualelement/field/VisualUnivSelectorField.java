/*
 * Jumper preset to target fixed attribute, entity and descriptor item ids, and tagged with an
 * optional business module id.
 */
package hu.pridatra.webdp.model.visualelement.field;

public class VisualUnivSelectorField extends VisualJumper {

	private static final String ATTRIBUTE_NAME = "nameUniv";
	private static final String BUSINESS_ENTITY_ID = "wdp/UniversalLanguage";
	private static final String DESCRIPTOR_ITEM_ID = "wdp/UniversalLanguage/hu";

	private String businessModuleId;

	/**
	 * Delegates with a null module id, so the targets are still preset.
	 */
	public VisualUnivSelectorField() {
		this(null);
	}

	/**
	 * Targets are set here, but a later configuration with a relation descriptor overwrites the
	 * entity and descriptor ids through VisualJumper.
	 */
	public VisualUnivSelectorField(String businessModuleId) {
		setBusinessModuleId(businessModuleId);
		setTargetAttributeName(ATTRIBUTE_NAME);
		setTargetBusinessEntityId(BUSINESS_ENTITY_ID);
		setTargetDescriptorItemIds(DESCRIPTOR_ITEM_ID);
	}
	
	public String getBusinessModuleId() {
		return businessModuleId;
	}

	public void setBusinessModuleId(String businessModuleId) {
		this.businessModuleId = businessModuleId;
	}

}
