/*
 * Container visibility and enablement change; only the full constructor assigns the CONTAINER
 * element type in this class.
 */
package hu.pridatra.webdp.mobile.api.model.uirule;

public class ContainerModificationDTO extends BaseUIModificationDTO {

    public ContainerModificationDTO() {
    }

    public ContainerModificationDTO(String id, String componentId, Boolean visible, Boolean enabled) {
        super(ElementType.CONTAINER, id, componentId, visible, enabled);
    }
}
