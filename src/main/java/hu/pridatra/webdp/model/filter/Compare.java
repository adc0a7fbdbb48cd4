/*
 * Filters an entity by comparing one property value, read through FilterUtil.getValue, with a
 * fixed value under one of five operations. Each nested final subclass only passes its Operation
 * to the package-private constructor, so the operation is chosen by picking the subclass. EQUAL
 * uses Objects.equals and so accepts nulls on either side; the ordering operations use compareTo
 * on the property value.
 */
package hu.pridatra.webdp.model.filter;

import java.util.Objects;

/**
 * Compares the value of a property with a given value. The nested subclasses fix the operation.
 */
public abstract class Compare implements Filter {

    public enum Operation {
        EQUAL,
        GREATER,
        LESS,
        GREATER_OR_EQUAL,
        LESS_OR_EQUAL
    }

    private final Object propertyId;
    private final Operation operation;
    private final Object value;

    Compare(Object propertyId, Object value, Operation operation) {
        this.propertyId = propertyId;
        this.value = value;
        this.operation = operation;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean passesFilter(Object entity) {
        Object propertyValue = FilterUtil.getValue(entity, (String) propertyId);
        // EQUAL is handled before the null check, so Equal with a null value matches a null
        // property.
        if (operation == Operation.EQUAL) {
            return Objects.equals(propertyValue, value);
        }
        // An ordering against null never holds.
        if (propertyValue == null || value == null) {
            return false;
        }
        // The order comes from the property value's own compareTo, so the property must be
        // Comparable with the given value.
        int result = ((Comparable) propertyValue).compareTo(value);
        switch (operation) {
            case GREATER:
                return result > 0;
            case LESS:
                return result < 0;
            case GREATER_OR_EQUAL:
                return result >= 0;
            // Only LESS_OR_EQUAL reaches default, as EQUAL returned earlier; e.g. property 5
            // against value 7 gives a negative result, so Less and LessOrEqual pass and Greater
            // fails.
            default:
                return result <= 0;
        }
    }

    public Object getPropertyId() {
        return propertyId;
    }

    public Operation getOperation() {
        return operation;
    }

    public Object getValue() {
        return value;
    }

    public static final class Equal extends Compare {
        public Equal(Object propertyId, Object value) {
            super(propertyId, value, Operation.EQUAL);
        }
    }

    public static final class Greater extends Compare {
        public Greater(Object propertyId, Object value) {
            super(propertyId, value, Operation.GREATER);
        }
    }

    public static final class Less extends Compare {
        public Less(Object propertyId, Object value) {
            super(propertyId, value, Operation.LESS);
        }
    }

    public static final class GreaterOrEqual extends Compare {
        public GreaterOrEqual(Object propertyId, Object value) {
            super(propertyId, value, Operation.GREATER_OR_EQUAL);
        }
    }

    public static final class LessOrEqual extends Compare {
        public LessOrEqual(Object propertyId, Object value) {
            super(propertyId, value, Operation.LESS_OR_EQUAL);
        }
    }
}
