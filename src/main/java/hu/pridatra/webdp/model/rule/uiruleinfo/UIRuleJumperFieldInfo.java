/*
 * Adds to the field rule info a selector page id and an extra selector filter string, both taken
 * by the full constructor and carried over by copy.
 */
package hu.pridatra.webdp.model.rule.uiruleinfo;

import hu.pridatra.webdp.model.component.summarizedvalueviewer.WebdpThemeColor;

import java.util.List;

public class UIRuleJumperFieldInfo extends UIRuleFieldInfo {
	private String selectorPageId;
	private String additionalSelectorFilter;
	
	public UIRuleJumperFieldInfo() {}
	
	public UIRuleJumperFieldInfo(String name, boolean visible,
			boolean enabled, boolean required, List<String> parentContainerNames,
			boolean registerChangeListener, String selectorPageId, String additionalSelectorFilter,
			WebdpThemeColor color) {
		super(name, visible, enabled, required, parentContainerNames, registerChangeListener, color);
		this.selectorPageId = selectorPageId;
		this.additionalSelectorFilter = additionalSelectorFilter;
	}
	
	/**
	 * Rebuilds the object from getters through the full constructor. centerEditorOnChange is not
	 * passed and not set afterwards, so the copy always has it false. The parent container list
	 * and the color are shared with the original.
	 */
	@Override
	public UIRuleJumperFieldInfo copy() {
		return new UIRuleJumperFieldInfo(getName(), isVisible(), isEnabled(), isRequired(),
				getParentContainerNames(), isRegisterChangeListener(),
				getSelectorPageId(), getAdditionalSelectorFilter(),getColor());
	}

	public String getSelectorPageId() {
		return selectorPageId;
	}

	public void setSelectorPageId(String selectorPageId) {
		this.selectorPageId = selectorPageId;
	}

	public String getAdditionalSelectorFilter() {
		return additionalSelectorFilter;
	}

	public void setAdditionalSelectorFilter(String additionalSelectorFilter) {
		this.additionalSelectorFilter = additionalSelectorFilter;
	}
	
	
}
