/*
 * A container info that also holds an ordered list of tab container infos.
 */
package hu.pridatra.webdp.model.rule.uiruleinfo;

import com.google.common.collect.Lists;

import java.util.List;

public class UIRuleTabSheetInfo extends UIRuleContainerInfo {
	private List<UIRuleContainerInfo> tabs = Lists.newArrayList();

	public UIRuleTabSheetInfo(String name, boolean visible, boolean enabled) {
		super(name, visible, enabled);
	}

	public List<UIRuleContainerInfo> getTabs() {
		return tabs;
	}

	public void setTabs(List<UIRuleContainerInfo> tabs) {
		this.tabs = tabs;
	}

	@Override
	public UIRuleTabSheetInfo copy() {
		// The copy gets a fresh list holding the same tab objects, so adding or removing tabs in
		// the copy leaves the original alone but edits to a tab show in both. The component flag
		// and style names are not carried.
		UIRuleTabSheetInfo tabSheetInfo = new UIRuleTabSheetInfo(name,visible,enabled);
		tabSheetInfo.getTabs().addAll(tabs);
		return tabSheetInfo;
	}
}
