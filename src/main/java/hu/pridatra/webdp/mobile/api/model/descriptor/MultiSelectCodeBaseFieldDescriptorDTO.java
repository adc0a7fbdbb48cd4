/*
 * Describes a multi-select over a code base: it has the same code and enum-based flag as the
 * single-select descriptor, but no display modes and no shared superclass beyond
 * ItemDescriptorDTO.
 */
package hu.pridatra.webdp.mobile.api.model.descriptor;

public class MultiSelectCodeBaseFieldDescriptorDTO extends ItemDescriptorDTO {

    private String codeBaseCode;

    private boolean enumBased;

    public MultiSelectCodeBaseFieldDescriptorDTO() {

    }

    public MultiSelectCodeBaseFieldDescriptorDTO(String codeBaseCode, boolean enumBased) {
        this.codeBaseCode = codeBaseCode;
        this.enumBased = enumBased;
    }

    public String getCodeBaseCode() {
        return codeBaseCode;
    }

    public boolean isEnumBased() {
        return enumBased;
    }
}
