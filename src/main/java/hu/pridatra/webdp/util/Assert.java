/*
 * Checks method arguments and throws IllegalArgumentException with the given message when a check
 * fails; the overloads that take no message pass a fixed default text. hasText relies on
 * commons-lang isBlank, so null, "" and "  " all fail. isNotEmpty delegates to
 * CollectionUtils.isEmpty, so a null collection fails just as an empty one does.
 */
package hu.pridatra.webdp.util;

import java.util.Collection;

/**
 * Argument checks. A failed check throws IllegalArgumentException with the given message.
 */
public final class Assert {

    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private Assert() {
    }

    public static void notNull(Object object) {
        notNull(object, "[Assertion failed] - this argument is required; it must not be null");
    }

    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Fails for null, empty and whitespace-only text.
     */
    public static void hasText(String text) {
        hasText(text, "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
    }

    public static void hasText(String text, String message) {
        if (org.apache.commons.lang3.StringUtils.isBlank(text)) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void isTrue(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Fails for a null or empty collection.
     */
    public static void isNotEmpty(Collection<?> collection, String message) {
        if (CollectionUtils.isEmpty(collection)) {
            throw new IllegalArgumentException(message);
        }
    }
}
