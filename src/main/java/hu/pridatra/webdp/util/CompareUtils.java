package hu.pridatra.webdp.util;

import java.util.Date;

/**
 * Value comparison helpers.
 */
public final class CompareUtils {

    private CompareUtils() {
    }

    /**
     * Null-safe value equality. Dates (e.g. a Date and a Timestamp) are equal when they stand for
     * the same instant, and Comparables of the same class when compareTo gives 0, so 1.0 and 1.00
     * as BigDecimal are equal.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean valuesAreEqual(Object value1, Object value2) {
        if (value1 == null || value2 == null) {
            return value1 == value2;
        }
        if (value1 instanceof Date && value2 instanceof Date) {
            return ((Date) value1).getTime() == ((Date) value2).getTime();
        }
        if (value1 instanceof Comparable && value1.getClass() == value2.getClass()) {
            return ((Comparable) value1).compareTo(value2) == 0;
        }
        return value1.equals(value2);
    }
}
