/*
 * Describes a decimal number field with BigDecimal bounds, a database length, digit grouping, and
 * two scales: one for storage and one for display. Bounds, length and grouping live in
 * AbstractNumberFieldDescriptor; this class adds the scales, includes them in copy, equals and
 * hashCode, and re-declares the bound accessors so they carry JAXB attribute annotations.
 */
package hu.pridatra.webdp.model.businessentity.field.descriptor;

import com.google.common.base.Objects;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAttribute;

public class NumberFieldDescriptor extends AbstractNumberFieldDescriptor<BigDecimal> {

    protected Integer dbScale;
    protected Integer displayScale;

    public NumberFieldDescriptor() {
    }

    public NumberFieldDescriptor(BigDecimal minValue, BigDecimal maxValue, Integer dbLength, boolean groupingEnabled, Integer dbScale, Integer displayScale) {
        super(minValue, maxValue, dbLength, groupingEnabled);
        this.dbScale = dbScale;
        this.displayScale = displayScale;
    }

    public Integer getDbScale() {
        return dbScale;
    }

    public void setDbScale(Integer dbScale) {
        this.dbScale = dbScale;
    }

    public Integer getDisplayScale() {
        return displayScale;
    }

    public void setDisplayScale(Integer displayScale) {
        this.displayScale = displayScale;
    }

    @Override
    public NumberFieldDescriptor copy() {
        return new NumberFieldDescriptor(getMinValue(), getMaxValue(), getDbLength(), isGroupingEnabled(), this.dbScale, this.displayScale);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Superclass fields must match before the two scales are compared; either scale may be
        // null, and two nulls count as equal.
        if (!super.equals(o)) return false;
        NumberFieldDescriptor that = (NumberFieldDescriptor) o;
        return Objects.equal(dbScale, that.dbScale) && Objects.equal(displayScale, that.displayScale);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), dbScale, displayScale);
    }

    @XmlAttribute
    public BigDecimal getMinValue() {
        return super.getMinValue();
    }

    public void setMinValue(BigDecimal minValue) {
        super.setMinValue(minValue);
    }

    @XmlAttribute
    public BigDecimal getMaxValue() {
        return super.getMaxValue();
    }

    public void setMaxValue(BigDecimal maxValue) {
        super.setMaxValue(maxValue);
    }
}
