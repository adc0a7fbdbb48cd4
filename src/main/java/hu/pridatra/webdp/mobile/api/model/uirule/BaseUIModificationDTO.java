package hu.pridatra.webdp.mobile.api.model.uirule;

/**
 * Adds the visible and enabled flags. Both are Boolean wrappers, so unboxing an unset flag throws
 * NullPointerException.
 */
public class BaseUIModificationDTO extends UIModificationDTO {

    private Boolean visible;
    private Boolean enabled;

    public BaseUIModificationDTO() {
    }

    public BaseUIModificationDTO(ElementType elementType, String id, String componentId, Boolean visible, Boolean enabled) {
        super(elementType, id, componentId);
        this.visible = visible;
        this.enabled = enabled;
    }

    public Boolean getVisible() {
        return visible;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
