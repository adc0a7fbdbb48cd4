/*
 * Bundles what an edit view needs in one Serializable object: a pageId, a caption, a field-value
 * map, the buttons, a componentMapping from one string key to another, and a list of
 * UIModificationDTO entries. No field has a default, and the accessors neither copy nor check
 * their values, so a caller that leaves a field unset reads null.
 */
package hu.pridatra.webdp.mobile.api.model;

import hu.pridatra.webdp.mobile.api.model.page.ButtonDTO;
import hu.pridatra.webdp.mobile.api.model.uirule.UIModificationDTO;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class EditDataDTO implements Serializable {

    private String pageId;
    private String businessIdentifierCaption;
    private Map<String, Object> data;
    /**
     * The wildcard lets a List of any ButtonDTO subclass be assigned here, but code holding the
     * getter's result cannot add elements to it without a cast, because the compiler does not know
     * the element type.
     */
    private List<? extends ButtonDTO> buttons;
    private Map<String, String> componentMapping;
    private List<UIModificationDTO> uiModifications;

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getBusinessIdentifierCaption() {
        return businessIdentifierCaption;
    }

    public void setBusinessIdentifierCaption(String businessIdentifierCaption) {
        this.businessIdentifierCaption = businessIdentifierCaption;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public List<? extends ButtonDTO> getButtons() {
        return buttons;
    }

    public void setButtons(List<? extends ButtonDTO> buttons) {
        this.buttons = buttons;
    }

    public Map<String, String> getComponentMapping() {
        return componentMapping;
    }

    public void setComponentMapping(Map<String, String> componentMapping) {
        this.componentMapping = componentMapping;
    }

    public List<UIModificationDTO> getUiModifications() {
        return uiModifications;
    }

    public void setUiModifications(List<UIModificationDTO> uiModifications) {
        this.uiModifications = uiModifications;
    }
}
