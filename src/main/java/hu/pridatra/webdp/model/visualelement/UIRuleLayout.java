package hu.pridatra.webdp.model.visualelement;

/**
 * This interface is implemented by all layout components, having a field name,
 * to be able to a UIRule to be dynamically attached to the layout (to its
 * field).
 */
public interface UIRuleLayout extends UserExpandableLayout {

	/**
	 * On VisualContainer, null means the layout is not a UI rule layout.
	 */
	String getNameInUIRule();

	void setNameInUIRule(String nameInUIRule);

}
