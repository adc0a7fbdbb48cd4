/*
 * Describes a time field as a number descriptor plus a precision of hour, minute or second.
 */
package hu.pridatra.webdp.mobile.api.model.descriptor;

import java.math.BigDecimal;

public class TimeFieldDescriptorDTO extends NumberFieldDescriptorDTO {

    public enum TimePrecision {
        HOUR, MINUTE, SECOND
    }

    private TimePrecision precision;

    public TimeFieldDescriptorDTO() {
    }

    public TimeFieldDescriptorDTO(final BigDecimal minValue, BigDecimal maxValue,
            final Integer dbLength, final Boolean groupingEnabled, final Integer dbScale,
            final Integer displayScale, final TimePrecision precision) {
        // The six arguments go to the number descriptor in order, so a null grouping flag becomes
        // true; precision may be null.
        super(minValue, maxValue, dbLength, groupingEnabled, dbScale, displayScale);
        this.precision = precision;
    }


    public TimePrecision getPrecision() {
        return precision;
    }
}
