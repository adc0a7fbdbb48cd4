/*
 * Describes a boolean field with one option, whether it is shown as a combo box, which is false
 * unless the constructor sets it.
 */
package hu.pridatra.webdp.mobile.api.model.descriptor;

public class BooleanFieldDescriptorDTO extends ItemDescriptorDTO {

    private boolean useComboBox;

    public BooleanFieldDescriptorDTO() {
    }

    public BooleanFieldDescriptorDTO(final boolean useComboBox) {
        this.useComboBox = useComboBox;
    }

    public boolean isUseComboBox() {
        return useComboBox;
    }
}
