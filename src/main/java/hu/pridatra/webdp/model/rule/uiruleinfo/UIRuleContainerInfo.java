/*
 * Describes a named container for a UI rule, grouped under the "containers" rule info name. It
 * holds visible and enabled state, whether the container is a component, and style names to add or
 * remove. The style name sets are final and reachable only through their getters, so callers fill
 * them in place.
 */
package hu.pridatra.webdp.model.rule.uiruleinfo;

import java.util.HashSet;
import java.util.Set;

public class UIRuleContainerInfo extends UIRuleInfo {
	public static final String RULE_INFO_NAME = "containers";
	
	private boolean component;
	
    private final Set<String> styleNamesToAdd = new HashSet<String>();
    private final Set<String> styleNamesToRemove = new HashSet<String>();
    
	public UIRuleContainerInfo() {}
	
	public UIRuleContainerInfo(String name, boolean visible, boolean enabled) {
		this.name = name;
		this.visible = visible;
		this.enabled = enabled;
	}
	
	public UIRuleContainerInfo(String name, boolean visible, boolean enabled,boolean component) {
		this.name = name;
		this.visible = visible;
		this.enabled = enabled;
		this.component = component;
	}
	
	@Override
	public String ruleInfoName() {
		return RULE_INFO_NAME;
	}
	
	/**
	 * Copies name, visible, enabled and component only; the style name sets in the copy start
	 * empty.
	 */
	@Override
	public UIRuleContainerInfo copy() {
		return new UIRuleContainerInfo(name,visible,enabled,component);
	}

	public boolean isComponent() {
		return component;
	}

	public void setComponent(boolean component) {
		this.component = component;
	}

	public Set<String> getStyleNamesToAdd() {
		return styleNamesToAdd;
	}

	public Set<String> getStyleNamesToRemove() {
		return styleNamesToRemove;
	}
	
	
}
