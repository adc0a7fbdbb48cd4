/*
 * Adds an optional Integer scale to the field rule info; a null scale is stored and copied as is.
 */
package hu.pridatra.webdp.model.rule.uiruleinfo;

import hu.pridatra.webdp.model.component.summarizedvalueviewer.WebdpThemeColor;

import java.util.List;

public class UIRuleNumberFieldInfo extends UIRuleFieldInfo {
	private Integer scale;
	public UIRuleNumberFieldInfo() {}

	public UIRuleNumberFieldInfo(String name, boolean visible, boolean enabled, boolean required,
			List<String> parentContainerNames, boolean registerChangeListener, Integer scale, WebdpThemeColor color) {
		super(name, visible, enabled, required, parentContainerNames, registerChangeListener, color);
		this.scale = scale;
	}

	/**
	 * Base fields and scale go through the constructor, so centerEditorOnChange comes out false in
	 * the copy whatever the original held.
	 */
	@Override
	public UIRuleNumberFieldInfo copy() {
		return new UIRuleNumberFieldInfo(getName(), isVisible(), isEnabled(), isRequired(),
				getParentContainerNames(), isRegisterChangeListener(), getScale(), getColor());
	}

	public Integer getScale() {
		return scale;
	}

	public void setScale(Integer scale) {
		this.scale = scale;
	}
}
