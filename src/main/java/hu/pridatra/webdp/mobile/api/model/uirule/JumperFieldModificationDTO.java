/*
 * Field modification for a jumper field that also names a selector page and an extra selector
 * filter, the same pair AssociationListComponentSettingsDTO holds for components.
 */
package hu.pridatra.webdp.mobile.api.model.uirule;

public class JumperFieldModificationDTO extends FieldModificationDTO{
    private String selectorPageId;
    private String additionalSelectorFilter;

    /**
     * Implicitly runs FieldModificationDTO's empty constructor, so the element type is FIELD while
     * both selector fields stay null.
     */
    public JumperFieldModificationDTO() {
    }

    public JumperFieldModificationDTO(String id, String componentId, Boolean visible,
            Boolean enabled, Boolean required, Boolean registerChangeListener, Integer scale, String selectorPageId,
            String additionalSelectorFilter) {
        // Forwards the field settings in the parent's order, so the element type becomes FIELD.
        super(id, componentId, visible, enabled, required, registerChangeListener, scale);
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
