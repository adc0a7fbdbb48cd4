/*
 * Extends the rule field info with an optional date window: the other field settings go to the
 * superclass constructor, and only the two bounds are kept here.
 */
package hu.pridatra.webdp.model.rule.uiruleinfo;

import hu.pridatra.webdp.model.component.summarizedvalueviewer.WebdpThemeColor;

import java.util.Date;
import java.util.List;

/**
 * A date field whose selectable range a rule can limit. Null bounds mean no limit.
 */
public class UIRuleDateFieldInfo extends UIRuleFieldInfo {
	private Date minDate;
	private Date maxDate;

	public UIRuleDateFieldInfo() {}

	public UIRuleDateFieldInfo(String name, boolean visible, boolean enabled, boolean required,
			List<String> parentContainerNames, boolean registerChangeListener, Date minDate, Date maxDate, WebdpThemeColor color) {
		super(name, visible, enabled, required, parentContainerNames, registerChangeListener, color);
		this.minDate = minDate;
		this.maxDate = maxDate;
	}

	@Override
	public UIRuleDateFieldInfo copy() {
		// The copy shares the same Date objects, so changing one with setTime affects both copies,
		// while assigning a new bound through setMinDate or setMaxDate affects only one.
		return new UIRuleDateFieldInfo(getName(), isVisible(), isEnabled(), isRequired(),
				getParentContainerNames(), isRegisterChangeListener(), minDate, maxDate, getColor());
	}

	public Date getMinDate() {
		return minDate;
	}

	public void setMinDate(Date minDate) {
		this.minDate = minDate;
	}

	public Date getMaxDate() {
		return maxDate;
	}

	public void setMaxDate(Date maxDate) {
		this.maxDate = maxDate;
	}
}
