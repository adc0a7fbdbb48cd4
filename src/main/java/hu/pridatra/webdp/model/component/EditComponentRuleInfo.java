package hu.pridatra.webdp.model.component;

/**
 * Editor properties that rule logic can change. getName and ruleInfoName both return
 * RULE_INFO_NAME.
 */
public class EditComponentRuleInfo implements ModifiableUIComponent {
	/**
	 * Rule info name, also returned by {@link #getName()}
	 */
	public static final String RULE_INFO_NAME = "editor_settings";
	/**
	 * Whether or not the editor can be edited inline, based on rule logic
	 */
	private boolean inlineEditable;

	public EditComponentRuleInfo() {
	}

	public EditComponentRuleInfo(boolean inlineEditable) {
		this.inlineEditable = inlineEditable;
	}

	/**
	 * This name is used to identify these modifiable properties.
	 */
	@Override
	public String getName() {
		return RULE_INFO_NAME;
	}

	@Override
	public String ruleInfoName() {
		return RULE_INFO_NAME;
	}

	@Override
	public ModifiableUIComponent copy() {
		// inlineEditable is the only state, so the copy is fully independent of this instance.
		return new EditComponentRuleInfo(inlineEditable);
	}

	public boolean isInlineEditable() {
		return inlineEditable;
	}

	public void setInlineEditable(boolean inlineEditable) {
		this.inlineEditable = inlineEditable;
	}
}
