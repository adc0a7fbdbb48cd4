/*
 * Code-base field descriptor for a business entity's state: its four-argument constructor fixes
 * the superclass's last argument to false, and copy rebuilds it from the inherited code and
 * display modes.
 */
package hu.pridatra.webdp.model.businessentity.field.descriptor;

/**
 * BE állapot mezőleírója.
 */
public class StateFieldDescriptor extends CodeBaseFieldDescriptor {

	public StateFieldDescriptor() {
	}

	public StateFieldDescriptor(String codeBaseCode, CodeElementDisplayMode listDisplayMode,
			CodeElementDisplayMode formDisplayMode, CodeElementDisplayMode additionalHintMode) {
		super(codeBaseCode, listDisplayMode, formDisplayMode, additionalHintMode, false);
	}

	@Override
	public StateFieldDescriptor copy() {
		return new StateFieldDescriptor(codeBaseCode, listDisplayMode, formDisplayMode, additionalHintMode);
	}

	/**
	 * Empty override, so any call leaves the inherited setting unchanged.
	 */
	@Override
	public void setEnumBased(boolean enumBased) {
	}
}
