/*
 * Holds an immutable name and text pair; ruleInfoName places every instance under one constant
 * key, and copy builds a fresh instance from the same two strings.
 */
package hu.pridatra.webdp.model.rule.uiruleinfo;

import hu.pridatra.webdp.model.component.ModifiableUIComponent;

/**
 * A named piece of text handed to UI rules, grouped under "simpleTextInfos".
 */
public class UIRuleSimpleTextInfo implements ModifiableUIComponent {
	/**
	 * Returned by ruleInfoName for every instance, so all simple text infos share one group.
	 */
	public static final String RULE_INFO_NAME = "simpleTextInfos";

	private final String name;
	private final String textInfo;

	public UIRuleSimpleTextInfo(String name, String textInfo) {
		this.name = name;
		this.textInfo = textInfo;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getTextInfo() {
		return textInfo;
	}

	@Override
	public String ruleInfoName() {
		return RULE_INFO_NAME;
	}

	@Override
	public UIRuleSimpleTextInfo copy() {
		return new UIRuleSimpleTextInfo(name, textInfo);
	}
}
