package hu.pridatra.webdp.util;

import java.util.Collection;

/**
 * String helpers. Unless stated otherwise, null is treated as the empty string.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * True for null, "" and the text "null" in any case.
     */
    public static boolean isEmptyOrNullText(String str) {
        return isEmpty(str) || "null".equalsIgnoreCase(str);
    }

    /**
     * Returns defaultValue when str is null or empty, else str.
     */
    public static String ifEmpty(String str, String defaultValue) {
        return isEmpty(str) ? defaultValue : str;
    }

    /**
     * Null-safe equality: two nulls are equal, but null and "" are not.
     */
    public static boolean isEqual(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    /**
     * "name" gives "Name". Null and "" are returned unchanged.
     */
    public static String firstLetterUpper(String str) {
        return org.apache.commons.lang3.StringUtils.capitalize(str);
    }

    /**
     * "Name" gives "name". Null and "" are returned unchanged.
     */
    public static String firstLetterLower(String str) {
        return org.apache.commons.lang3.StringUtils.uncapitalize(str);
    }

    /**
     * The decimal digits of the text in order, every other character dropped: "12-3a4" gives
     * {1, 2, 3, 4}. Null gives an empty array.
     */
    public static int[] getAllDigitsFormString(String str) {
        if (str == null) {
            return new int[0];
        }
        int[] digits = new int[str.length()];
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (Character.isDigit(c)) {
                digits[count++] = Character.digit(c, 10);
            }
        }
        int[] result = new int[count];
        System.arraycopy(digits, 0, result, 0, count);
        return result;
    }

    /**
     * Removes one pair of matching outer quotes (' or "): "'abc'" gives "abc". Other text,
     * including a lone quote, is returned unchanged.
     */
    public static String unQuote(String str) {
        if (str != null && str.length() > 1) {
            char first = str.charAt(0);
            if ((first == '\'' || first == '"') && str.charAt(str.length() - 1) == first) {
                return str.substring(1, str.length() - 1);
            }
        }
        return str;
    }

    /**
     * Joins the elements with the delimiter; a null element gives an empty string and a null or
     * empty collection gives "".
     */
    public static String collectionToDelimitedString(Collection<?> collection, String delimiter) {
        if (collection == null) {
            return "";
        }
        return org.apache.commons.lang3.StringUtils.join(collection, delimiter);
    }

    public static String collectionToCommaDelimitedString(Collection<?> collection) {
        return collectionToDelimitedString(collection, ",");
    }
}
