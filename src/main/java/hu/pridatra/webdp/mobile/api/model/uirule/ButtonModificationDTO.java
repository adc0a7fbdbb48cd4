/*
 * Button visibility and enablement change; only the full constructor sets the BUTTON element type
 * in this class.
 */
package hu.pridatra.webdp.mobile.api.model.uirule;

public class ButtonModificationDTO extends BaseUIModificationDTO {

    public ButtonModificationDTO() {
    }

    public ButtonModificationDTO(String id, String componentId, Boolean visible, Boolean enabled) {
        super(ElementType.BUTTON, id, componentId, visible, enabled);
    }
}
