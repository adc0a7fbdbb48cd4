/*
 * Describes a decimal field by a format string and its grouping and decimal separator characters,
 * all changeable through setters.
 */
package hu.pridatra.webdp.mobile.api.model.descriptor;

public class DecimalFieldDescriptorDTO extends ItemDescriptorDTO {

    private String format;

    /**
     * The defaults, comma for grouping and dot for decimals, apply to the no-argument and
     * one-argument constructors; the three-argument one overwrites them, even with null.
     */
    private Character groupingSeparator = ',';

    private Character decimalSeparator = '.';

    public DecimalFieldDescriptorDTO() {
        super();
    }

    public DecimalFieldDescriptorDTO(final String format) {
        // For example, new DecimalFieldDescriptorDTO(f) delegates as (f, ',', '.'), which matches
        // the field defaults.
        this(format, ',', '.');
    }

    public DecimalFieldDescriptorDTO(final String format,
            final Character groupingSeparator,
            final Character decimalSeparator) {
        super();
        this.format = format;
        this.groupingSeparator = groupingSeparator;
        this.decimalSeparator = decimalSeparator;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public Character getGroupingSeparator() {
        return groupingSeparator;
    }

    public void setGroupingSeparator(Character groupingSeparator) {
        this.groupingSeparator = groupingSeparator;
    }

    public Character getDecimalSeparator() {
        return decimalSeparator;
    }

    public void setDecimalSeparator(Character decimalSeparator) {
        this.decimalSeparator = decimalSeparator;
    }
}
