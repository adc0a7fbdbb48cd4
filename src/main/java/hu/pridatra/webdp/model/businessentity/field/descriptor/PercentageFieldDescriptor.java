/*
 * Number field descriptor for percentages that adds a constant of 100 and keeps its own type
 * through copy.
 */
package hu.pridatra.webdp.model.businessentity.field.descriptor;

import java.math.BigDecimal;

public class PercentageFieldDescriptor extends NumberFieldDescriptor {

    public static final BigDecimal MULTIPLICAND = new BigDecimal(100);

    public PercentageFieldDescriptor() {
    }

    public PercentageFieldDescriptor(BigDecimal minValue, BigDecimal maxValue, Integer dbLength, boolean groupingEnabled, Integer dbScale, Integer displayScale) {
        super(minValue, maxValue, dbLength, groupingEnabled, dbScale, displayScale);
    }

    @Override
    public PercentageFieldDescriptor copy() {
        // Must build this subclass: inherited equals compares getClass, so a plain
        // NumberFieldDescriptor copy would not equal its source.
        return new PercentageFieldDescriptor(getMinValue(), getMaxValue(), getDbLength(), isGroupingEnabled(), getDbScale(), getDisplayScale());
    }
}
