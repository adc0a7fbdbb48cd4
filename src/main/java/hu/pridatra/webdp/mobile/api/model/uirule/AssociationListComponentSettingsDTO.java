/*
 * Describes a UI rule change for an association list component, holding which selector page to use
 * and an additional filter string for that selector, alongside the id and component id passed to
 * the superclass.
 */
package hu.pridatra.webdp.mobile.api.model.uirule;

public class AssociationListComponentSettingsDTO
        extends UIModificationDTO
{
    private String selectorPageId;
    private String additionalSelectorFilter;

    public AssociationListComponentSettingsDTO() {
    }

    /**
     * Fixes the element type to COMPONENT; the no-argument constructor sets none in this class.
     */
    public AssociationListComponentSettingsDTO(String id, String componentId, String selectorPageId, String additionalSelectorFilter) {
        super(ElementType.COMPONENT, id, componentId);
        this.selectorPageId = selectorPageId;
        this.additionalSelectorFilter = additionalSelectorFilter;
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
