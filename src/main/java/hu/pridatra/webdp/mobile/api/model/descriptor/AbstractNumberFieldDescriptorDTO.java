/*
 * Shared base for numeric field descriptors, holding typed minimum and maximum bounds, a storage
 * length and a grouping flag.
 */
package hu.pridatra.webdp.mobile.api.model.descriptor;

public abstract class AbstractNumberFieldDescriptorDTO<T extends Number> extends ItemDescriptorDTO {

    private T minValue;

    private T maxValue;

    private Integer dbLength;

    private boolean groupingEnabled;

    public AbstractNumberFieldDescriptorDTO() {
    }

    public AbstractNumberFieldDescriptorDTO(final T minValue, final T maxValue,
            final Integer dbLength, final Boolean groupingEnabled) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.dbLength = dbLength;
        // A null flag means grouping on, so passing null yields true, while the no-argument
        // constructor leaves the primitive at false.
        this.groupingEnabled = groupingEnabled == null ? true : groupingEnabled;
    }

    public T getMinValue() {
        return minValue;
    }

    public T getMaxValue() {
        return maxValue;
    }

    public Integer getDbLength() {
        return dbLength;
    }

    public boolean isGroupingEnabled() {
        return groupingEnabled;
    }
}
