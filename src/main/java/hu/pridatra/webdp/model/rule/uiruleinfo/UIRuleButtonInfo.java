/*
 * Describes the visible and enabled state of a named page button, grouped under the "buttons" rule
 * info name; the two constants name the save and cancel buttons.
 */
package hu.pridatra.webdp.model.rule.uiruleinfo;

public class UIRuleButtonInfo extends UIRuleInfo {
	public static final String RULE_INFO_NAME = "buttons";
	
	public static final String SAVE_BUTTON_NAME 	= "page.saveButton";
	public static final String CANCEL_BUTTON_NAME	= "page.cancelButton";
	
	public UIRuleButtonInfo() {}
	
	public UIRuleButtonInfo(String name, boolean visible, boolean enabled) {
		this.name = name;
		this.visible = visible;
		this.enabled = enabled;
	}
	
	@Override
	public String ruleInfoName() {
		return RULE_INFO_NAME;
	}
	
	/**
	 * The copy gets name, visible and enabled set through the constructor.
	 */
	@Override
	public UIRuleButtonInfo copy() {
		return new UIRuleButtonInfo(name,visible,enabled);
	}
}
