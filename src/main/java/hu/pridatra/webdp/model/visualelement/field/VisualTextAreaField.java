/*
 * Text field that always reports itself as a text area.
 */
package hu.pridatra.webdp.model.visualelement.field;

public class VisualTextAreaField extends VisualTextField {

	@Override
	public boolean isVisuallyTextArea() {
		return true;
	}
}
