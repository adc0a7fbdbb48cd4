/*
 * Describes a named field for a UI rule, grouped under "fields". Beyond visible and enabled, it
 * holds whether the field is required, whether a change listener is registered, and whether the
 * editor is centered on change. It also holds a color, the names of its parent containers and
 * style names to add or remove. The full constructor always starts centerEditorOnChange as false.
 */
package hu.pridatra.webdp.model.rule.uiruleinfo;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.model.component.summarizedvalueviewer.WebdpThemeColor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UIRuleFieldInfo extends UIRuleInfo {
	public static final String RULE_INFO_NAME = "fields";
	
	private boolean required;
	private boolean registerChangeListener;
	private boolean centerEditorOnChange;
    /**
     * Final and filled in place through the getters; no setter replaces either set.
     */
    private final Set<String> styleNamesToAdd = new HashSet<String>();
    private final Set<String> styleNamesToRemove = new HashSet<String>();
	/**
	 * Starts as an empty list, but the constructor and setter store the caller's list as given, so
	 * it can be null or shared with the caller.
	 */
	private List<String> parentContainerNames = Lists.newArrayList();
	
	private WebdpThemeColor color;
	
	public UIRuleFieldInfo() {}
	
	public UIRuleFieldInfo(String name, boolean visible, boolean enabled, boolean required, List<String> parentContainerNames, boolean registerChangeListener, WebdpThemeColor color) {
		this.name = name;
		this.visible = visible;
		this.enabled = enabled;
		this.required = required;
		this.parentContainerNames = parentContainerNames;
		this.registerChangeListener = registerChangeListener;
		this.centerEditorOnChange = false;
		this.color = color;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public WebdpThemeColor getColor() {
		return color;
	}
	
	public void setColor(WebdpThemeColor color) {
		this.color = color;
	}
	
	public boolean isRegisterChangeListener() {
		return registerChangeListener;
	}

	public void setRegisterChangeListener(boolean registerChangeListener) {
		this.registerChangeListener = registerChangeListener;
	}

	public List<String> getParentContainerNames() {
		return parentContainerNames;
	}

	public void setParentContainerNames(List<String> parentContainerNames) {
		this.parentContainerNames = parentContainerNames;
	}
	
	public boolean isCenterEditorOnChange() {
		return centerEditorOnChange;
	}

	public void setCenterEditorOnChange(boolean centerEditorOnChange) {
		this.centerEditorOnChange = centerEditorOnChange;
	}

	public Set<String> getStyleNamesToAdd() {
		return styleNamesToAdd;
	}

	public Set<String> getStyleNamesToRemove() {
		return styleNamesToRemove;
	}
	
	@Override
	public String ruleInfoName() {
		return RULE_INFO_NAME;
	}
	
	@Override
	public UIRuleFieldInfo copy() {
		// The parent container list is passed on, not copied, so original and copy share it; the
		// style name sets are not carried and start empty in the copy.
		UIRuleFieldInfo info = new UIRuleFieldInfo(name, visible, enabled, required, parentContainerNames, registerChangeListener ,color);
		info.setCenterEditorOnChange(centerEditorOnChange);
		return info;
	}
}
