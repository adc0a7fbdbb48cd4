/*
 * Component visibility and enablement change; only the full constructor assigns the COMPONENT
 * element type in this class.
 */
package hu.pridatra.webdp.mobile.api.model.uirule;

public class ComponentModificationDTO extends BaseUIModificationDTO {

    public ComponentModificationDTO() {
    }

    public ComponentModificationDTO(String id, String componentId, Boolean visible, Boolean enabled) {
        super(ElementType.COMPONENT, id, componentId, visible, enabled);
    }
}
