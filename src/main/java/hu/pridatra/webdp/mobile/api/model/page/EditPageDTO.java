/*
 * Abstract base for edit pages, fixing the page type to EDIT in its constructor. Subclasses choose
 * the edit type: SIMPLE in SimpleEditPageDTO and TAB in TabbedEditPageDTO. The list of UI
 * modifications is serialized, while the component-config map is kept out of JSON.
 */
package hu.pridatra.webdp.mobile.api.model.page;

import com.fasterxml.jackson.annotation.JsonIgnore;

import hu.pridatra.webdp.mobile.api.model.uirule.UIModificationDTO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class EditPageDTO extends PageDTO {
    public enum EditType {
        SIMPLE, TAB
    }
    /**
     * Has no setter; only subclass constructors assign it, and TabbedEditPageDTO also overrides
     * the getter.
     */
    protected EditType editType;

    protected List<UIModificationDTO> uiModifications;

    public EditPageDTO() {
        this.pageType = PageType.EDIT;
    }

    /**
     * Excluded from JSON in both directions, so after deserialization it is the fresh empty map;
     * the setter can replace it with null.
     */
    @JsonIgnore
    private Map<String, String> componentConfigs = new HashMap<>();

    public EditType getEditType() {
        return editType;
    }

    public Map<String, String> getComponentConfigs() {
        return componentConfigs;
    }

    public void setComponentConfigs(Map<String, String> componentConfigs) {
        this.componentConfigs = componentConfigs;
    }

    public List<UIModificationDTO> getUiModifications() {
        return uiModifications;
    }

    public void setUiModifications(List<UIModificationDTO> uiModifications) {
        this.uiModifications = uiModifications;
    }
}
