/*
 * Holds the same pair of values that EditDataDTO carries as data and uiModifications: a
 * field-value map and a list of UIModificationDTO entries.
 */
package hu.pridatra.webdp.mobile.api.model;

import hu.pridatra.webdp.mobile.api.model.uirule.UIModificationDTO;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class UIRuleResultDTO implements Serializable {
    private Map<String, Object> data;
    private List<UIModificationDTO> uiModifications;

    public UIRuleResultDTO() {
    }

    /**
     * Takes the list first and the map second, the reverse of the field order; both are stored by
     * reference.
     */
    public UIRuleResultDTO(List<UIModificationDTO> uiModifications, Map<String, Object> data) {
        this.data = data;
        this.uiModifications = uiModifications;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public List<UIModificationDTO> getUiModifications() {
        return uiModifications;
    }

    public void setUiModifications(List<UIModificationDTO> uiModifications) {
        this.uiModifications = uiModifications;
    }
}
