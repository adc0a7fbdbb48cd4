/*
 * Concrete button whose constructor presets the type TRANSITION and which adds an entity
 * descriptor id. Save, delete and local-storage buttons extend it and inherit that preset.
 */
package hu.pridatra.webdp.mobile.api.model.page;

public class TransitionButtonDTO extends ButtonDTO {

    private String businessEntityDescriptorId;

    /**
     * Jackson runs this constructor before applying JSON values, so a "type" value in the JSON
     * overwrites TRANSITION.
     */
    public TransitionButtonDTO() {
        this.setType(ButtonType.TRANSITION);
    }

    public String getBusinessEntityDescriptorId() {
        return businessEntityDescriptorId;
    }

    public void setBusinessEntityDescriptorId(String businessEntityDescriptorId) {
        this.businessEntityDescriptorId = businessEntityDescriptorId;
    }
}
