/*
 * Holds the settings of a named association list component: the page used to select associated
 * items and an extra filter applied to that selector. ruleInfoName always reports the
 * pageComponent rule info name.
 */
package hu.pridatra.webdp.model.component;

public class AssociationListComponentSettings implements ModifiableUIComponent {
    public static final String RULE_INFO_NAME = "pageComponent";
    public static final String RULE_NAME = "pageComponentSettings";

    private String name;

    private String selectorPageId;

    private String additionalSelectorFilter;

    public AssociationListComponentSettings(String name, String selectorPageId, String additionalSelectorFilter) {
        this.name = name;
        this.selectorPageId = selectorPageId;
        this.additionalSelectorFilter = additionalSelectorFilter;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String ruleInfoName() {
        return RULE_INFO_NAME;
    }

    @Override
    public AssociationListComponentSettings copy() {
        // Builds a new instance from the current name, selector page and filter, so later setter
        // calls on either object do not change the other.
        return new AssociationListComponentSettings(getName(), getSelectorPageId(), getAdditionalSelectorFilter());
    }

    public String getSelectorPageId() {
        return selectorPageId;
    }

    public void setSelectorPageId(String selectorPageId) {
        this.selectorPageId = selectorPageId;
    }

    public String getAdditionalSelectorFilter() {
        return additionalSelectorFilter;
    }

    public void setAdditionalSelectorFilter(String additionalSelectorFilter) {
        this.additionalSelectorFilter = additionalSelectorFilter;
    }
}
