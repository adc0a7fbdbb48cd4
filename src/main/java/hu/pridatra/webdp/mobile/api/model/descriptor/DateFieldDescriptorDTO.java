/*
 * Describes a date field by a format string, a resolution from SEC to YEAR, optional year bounds,
 * an extra comparison against the current date or time, and a flag for using the system date as
 * default.
 */
package hu.pridatra.webdp.mobile.api.model.descriptor;

public class DateFieldDescriptorDTO extends ItemDescriptorDTO {

    private String format;

    private DateResolution resolution;

    private Integer yearMinimalValue;

    private Integer yearMaximalValue;

    private boolean useSysdateAsDefault;

    private DateValidation additionalValidation;

    public DateFieldDescriptorDTO() {
    }

    /**
     * Parameter order differs from field order, because additionalValidation comes before
     * useSysdateAsDefault. The year bounds are boxed and may be null, and nothing checks that the
     * minimum does not exceed the maximum.
     */
    public DateFieldDescriptorDTO(final String format, final DateResolution resolution,
            final Integer yearMinimalValue, final Integer yearMaximalValue,
            final DateValidation additionalValidation, final boolean useSysdateAsDefault) {
        this.format = format;
        this.resolution = resolution;
        this.yearMinimalValue = yearMinimalValue;
        this.yearMaximalValue = yearMaximalValue;
        this.additionalValidation = additionalValidation;
        this.useSysdateAsDefault = useSysdateAsDefault;
    }

    public String getFormat() {
        return format;
    }

    public DateResolution getResolution() {
        return resolution;
    }

    public Integer getYearMinimalValue() {
        return yearMinimalValue;
    }

    public Integer getYearMaximalValue() {
        return yearMaximalValue;
    }

    public boolean isUseSysdateAsDefault() {
        return useSysdateAsDefault;
    }

    public DateValidation getAdditionalValidation() {
        return additionalValidation;
    }
}
