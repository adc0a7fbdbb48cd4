package hu.pridatra.webdp.model.rule.uiruleinfo;

import hu.pridatra.webdp.model.component.ModifiableUIComponent;

/**
 * Name, visibility and enabled state shared by the UI elements a rule can change. Subclasses set
 * the fields directly in their constructors.
 */
public abstract class UIRuleInfo implements ModifiableUIComponent {
	protected String name;
	protected boolean visible;
	protected boolean enabled;

	@Override
	public String getName() {
		return name;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
