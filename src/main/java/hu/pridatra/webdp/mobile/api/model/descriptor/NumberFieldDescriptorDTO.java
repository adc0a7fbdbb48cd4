/*
 * Describes a decimal-valued numeric field with BigDecimal bounds and separate storage and display
 * scales.
 */
package hu.pridatra.webdp.mobile.api.model.descriptor;

import java.math.BigDecimal;

public class NumberFieldDescriptorDTO extends AbstractNumberFieldDescriptorDTO<BigDecimal> {

    /**
     * Protected, so the percentage and time descriptors built on this class share them; both
     * scales are boxed and may be null.
     */
    protected Integer dbScale;

    protected Integer displayScale;

    public NumberFieldDescriptorDTO() {
    }

    public NumberFieldDescriptorDTO(BigDecimal minValue, BigDecimal maxValue, Integer dbLength,
            Boolean groupingEnabled, Integer dbScale, Integer displayScale) {
        super(minValue, maxValue, dbLength, groupingEnabled);
        this.dbScale = dbScale;
        this.displayScale = displayScale;
    }

    public Integer getDbScale() {
        return dbScale;
    }

    public Integer getDisplayScale() {
        return displayScale;
    }

}
