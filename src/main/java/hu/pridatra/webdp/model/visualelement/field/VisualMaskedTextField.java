/*
 * Text field that also carries an input mask and an input regex.
 */
package hu.pridatra.webdp.model.visualelement.field;

public class VisualMaskedTextField extends VisualField {

	/**
	 * Starts empty rather than null, while inputRegex starts null.
	 */
	private String inputMask = "";
	private String inputRegex;

	public String getInputMask() {
		return inputMask;
	}

	public void setInputMask(String inputMask) {
		this.inputMask = inputMask;
	}

	public String getInputRegex() {
		return inputRegex;
	}

	public void setInputRegex(String inputRegex) {
		this.inputRegex = inputRegex;
	}

}
