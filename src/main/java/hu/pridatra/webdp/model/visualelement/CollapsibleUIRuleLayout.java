/*
 * Adds a collapse state and a preview-label flag to a UI-rule layout's name and expand ratio.
 */
package hu.pridatra.webdp.model.visualelement;

public interface CollapsibleUIRuleLayout extends UIRuleLayout {

	CollapsibleState getCollapsible();

	void setCollapsible(CollapsibleState collapsible);

	Boolean getShowPreviewLabels();

	void setShowPreviewLabels(Boolean showPreviewLabels);
}
