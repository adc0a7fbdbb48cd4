/*
 * Percentage field descriptor that adds nothing: its constructor passes all six arguments
 * unchanged, so a null grouping flag still becomes true.
 */
package hu.pridatra.webdp.mobile.api.model.descriptor;

import java.math.BigDecimal;

public class PercentageFieldDescriptorDTO extends NumberFieldDescriptorDTO {

    public PercentageFieldDescriptorDTO() {
    }

    public PercentageFieldDescriptorDTO(BigDecimal minValue, BigDecimal maxValue, Integer dbLength,
            Boolean groupingEnabled,
            Integer dbScale, Integer displayScale) {
        super(minValue, maxValue, dbLength, groupingEnabled, dbScale, displayScale);
    }
}
