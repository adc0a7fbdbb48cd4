/*
 * Special field whose only behaviour is a fixed design-time caption key.
 */
package hu.pridatra.webdp.model.visualelement.field;

public class VisualDocumentField extends VisualSpecialField {

	@Override
	public String getInDesignCaption() {
		return "wdp/documentFieldDragAndDropComponent";
	}
}
