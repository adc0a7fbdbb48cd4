/*
 * Describes a masked input by a mask, a regular expression and an error message, all kept as plain
 * strings.
 */
package hu.pridatra.webdp.mobile.api.model.descriptor;

public class MaskedFieldDescriptorDTO extends ItemDescriptorDTO {

    private String mask;

    private String regex;

    private String validationErrorMessage;

    public MaskedFieldDescriptorDTO() {
        super();
    }

    public MaskedFieldDescriptorDTO(final String mask, final String regex,
            final String validationErrorMessage) {
        this.mask = mask;
        // Stored uncompiled, so an invalid pattern is not detected when the descriptor is built.
        this.regex = regex;
        this.validationErrorMessage = validationErrorMessage;
    }

    public String getMask() {
        return mask;
    }

    public String getRegex() {
        return regex;
    }

    public String getValidationErrorMessage() {
        return validationErrorMessage;
    }
}
