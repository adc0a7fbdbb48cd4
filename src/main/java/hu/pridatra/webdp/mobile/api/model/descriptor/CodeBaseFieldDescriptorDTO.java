/*
 * Describes a field whose value comes from a code base named by codeBaseCode. It holds separate
 * display modes for list, form and additional hint, plus an enum-based flag.
 */
package hu.pridatra.webdp.mobile.api.model.descriptor;

public class CodeBaseFieldDescriptorDTO extends ItemDescriptorDTO {

    /**
     * Seven modes that combine display name, reference name and icon; NONE is an explicit choice,
     * unlike a field left null.
     */
    public enum CodeElementDisplayMode {
        DISPLAY_NAME, REFERENCE_NAME, DISPLAY_AND_REFERENCE_NAME, ICON_ONLY,
        ICON_DISPLAY_NAME, ICON_REFERENCE_NAME, NONE
    }

    /**
     * These fields are protected, so subclasses may read and assign them directly.
     */
    protected String codeBaseCode;

    protected CodeElementDisplayMode listDisplayMode;

    protected CodeElementDisplayMode formDisplayMode;

    protected CodeElementDisplayMode additionalHintMode;

    protected boolean enumBased;

    /**
     * Leaves all three modes null and enumBased false; there are no setters, so only the
     * five-argument constructor sets them.
     */
    public CodeBaseFieldDescriptorDTO() {
        super();
    }

    public CodeBaseFieldDescriptorDTO(final String codeBaseCode,
            final CodeElementDisplayMode listDisplayMode,
            final CodeElementDisplayMode formDisplayMode,
            final CodeElementDisplayMode additionalHintMode,
            final boolean enumBased) {
        this.codeBaseCode = codeBaseCode;
        this.listDisplayMode = listDisplayMode;
        this.formDisplayMode = formDisplayMode;
        this.additionalHintMode = additionalHintMode;
        this.enumBased = enumBased;
    }

    public String getCodeBaseCode() {
        return codeBaseCode;
    }

    public CodeElementDisplayMode getListDisplayMode() {
        return listDisplayMode;
    }

    public CodeElementDisplayMode getFormDisplayMode() {
        return formDisplayMode;
    }

    public CodeElementDisplayMode getAdditionalHintMode() {
        return additionalHintMode;
    }

    public boolean isEnumBased() {
        return enumBased;
    }
}
