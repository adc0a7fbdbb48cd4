/*
 * Reads the property through FilterUtil.getValue and accepts it only when it is Comparable and
 * compares at or above the start value and at or below the end value.
 */
package hu.pridatra.webdp.model.filter;

/**
 * Passes when the value of the property lies between the start and end values, both included.
 */
public class Between implements Filter {

    private final Object propertyId;
    private final Comparable<?> startValue;
    private final Comparable<?> endValue;

    public Between(Object propertyId, Comparable<?> startValue, Comparable<?> endValue) {
        this.propertyId = propertyId;
        this.startValue = startValue;
        this.endValue = endValue;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean passesFilter(Object entity) {
        Object value = FilterUtil.getValue(entity, (String) propertyId);
        // A null or non-Comparable value never passes, so a missing property is filtered out
        // instead of being compared.
        if (!(value instanceof Comparable)) {
            return false;
        }
        Comparable comparable = (Comparable) value;
        // Example: with start 10 and end 20, the values 10 and 20 pass and 21 fails, since both
        // checks are inclusive.
        return comparable.compareTo(startValue) >= 0 && comparable.compareTo(endValue) <= 0;
    }

    public Object getPropertyId() {
        return propertyId;
    }

    public Comparable<?> getStartValue() {
        return startValue;
    }

    public Comparable<?> getEndValue() {
        return endValue;
    }
}
