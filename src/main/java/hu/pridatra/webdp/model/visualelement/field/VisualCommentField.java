/*
 * Special field with a fixed field name and a fixed design-time caption key.
 */
package hu.pridatra.webdp.model.visualelement.field;

public class VisualCommentField extends VisualSpecialField {

	public final static String COMPONENT_CONFIG_KEY = "_special-comment_";

	/**
	 * Every comment field gets the same name, so two with the same descriptor id are equal under
	 * VisualField.equals.
	 */
	public VisualCommentField() {
		setFieldName(COMPONENT_CONFIG_KEY);
	}

	@Override
	public String getInDesignCaption() {
		return "wdp/commentFieldDragAndDropComponent";
	}
}
