package hu.pridatra.webdp.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Utility class, contains null safe methods for big decimal operations.
 */
public abstract class NullSafeBigDecimalMethod {

    public static BigDecimal HUNDRED = new BigDecimal("100");

    /**
     * Formatting follows French conventions: comma as decimal separator and a space-like grouping
     * character. The default instance keeps at most three fraction digits, so 1234.5678 prints as
     * "1 234,568".
     */
    private static NumberFormat nf = NumberFormat.getInstance(Locale.FRANCE);;

    public static String format(BigDecimal number) {
        return (number == null) ? "" : ((NumberFormat) nf.clone()).format(number);
    }

    public static String format(BigDecimal number, int minimumFractionDigits) {
        // Works on a clone so the minimum fraction digits set below never leak into the shared
        // instance used by format(BigDecimal).
        NumberFormat nf2 = (NumberFormat) nf.clone();
        // If the minimum exceeds the current maximum of three, the maximum is raised with it.
        // Example: 1.5 with 2 prints as "1,50".
        nf2.setMinimumFractionDigits(minimumFractionDigits);
        return (number == null) ? "" : nf2.format(number);
    }

    /**
     * Adds the two numbers together, treating null operands as zeroes.
     *
     * @param first operand
     * @param second operand
     * @return the result
     */
    public static BigDecimal add(final BigDecimal first, final BigDecimal second) {
        BigDecimal firstTmp = first;
        BigDecimal secondTmp = second;

        firstTmp = firstTmp == null ? BigDecimal.ZERO : firstTmp;
        secondTmp = secondTmp == null ? BigDecimal.ZERO : secondTmp;
        return firstTmp.add(secondTmp);
    }

    /**
     * Multiple-s the two numbers together, treating null operands as zeroes.
     *
     * @param first operand
     * @param second operand
     * @param scale the final scale
     * @return the result
     */
    public static BigDecimal multiple(final BigDecimal first, final BigDecimal second, int scale) {
        BigDecimal firstTmp = first;
        BigDecimal secondTmp = second;

        firstTmp = firstTmp == null ? BigDecimal.ZERO : firstTmp;
        secondTmp = secondTmp == null ? BigDecimal.ZERO : secondTmp;
        BigDecimal multiply = firstTmp.multiply(secondTmp);

        // The raw product's scale is the sum of the operand scales. It is forced to the requested
        // scale with HALF_UP, e.g. 1.25 * 0.5 = 0.625 becomes 0.63 at scale 2.
        multiply = multiply.setScale(scale, RoundingMode.HALF_UP);

        return multiply;
    }

    /**
     * Multiple-s the two numbers together, treating null operands as zeroes.
     *
     * @param first operand
     * @param second operand
     * @return the result
     */
    public static BigDecimal multiple(final BigDecimal first, final BigDecimal second) {
        // Default scale of two fraction digits.
        return multiple(first, second, 2);
    }

    /**
     * Divide the two numbers together using HALF_UP rounding mode, treating null operands as
     * zeroes. Trying to divide by zero will throw the standard ArithmeticException.
     *
     * @param first operand
     * @param second operand
     * @return the result
     */
    public static BigDecimal divide(final BigDecimal first, final BigDecimal second) {
        BigDecimal firstTmp = first;
        BigDecimal secondTmp = second;

        firstTmp = firstTmp == null ? BigDecimal.ZERO : firstTmp;
        secondTmp = secondTmp == null ? BigDecimal.ZERO : secondTmp;
        // A fixed scale of 1024 keeps non-terminating quotients such as 1/3 from throwing, so
        // every result carries 1024 fraction digits and callers round afterwards. A null divisor
        // becomes zero and throws.
        return firstTmp.divide(secondTmp, 1024, RoundingMode.HALF_UP);
    }

    /**
     * Divide the two numbers together using HALF_UP rounding mode, treating null operands as
     * zeroes. Trying to divide by zero will yield the specified value
     *
     * @param first operand
     * @param second operand
     * @return the result
     */
    public static BigDecimal divideWithNullHandling(final BigDecimal first,
            final BigDecimal second, BigDecimal ifNullResult) {
        BigDecimal firstTmp = first;
        BigDecimal secondTmp = second;

        firstTmp = firstTmp == null ? BigDecimal.ZERO : firstTmp;
        secondTmp = secondTmp == null ? BigDecimal.ZERO : secondTmp;
        try {
            // With an explicit scale and rounding mode, the only ArithmeticException left is a
            // zero or null divisor, which yields ifNullResult.
            return firstTmp.divide(secondTmp, 1024, RoundingMode.HALF_UP);
        } catch (ArithmeticException ae) {
            return ifNullResult;
        }
    }

    /**
     * Subtract the two numbers together, treating null operands as zeroes.
     *
     * @param first operand
     * @param second operand
     * @return the result
     */
    public static BigDecimal subtract(final BigDecimal first, final BigDecimal second) {
        BigDecimal firstTmp = first;
        BigDecimal secondTmp = second;

        firstTmp = firstTmp == null ? BigDecimal.ZERO : firstTmp;
        secondTmp = secondTmp == null ? BigDecimal.ZERO : secondTmp;
        return firstTmp.subtract(secondTmp);
    }

    /**
     * Returns the minimum of the list of values, ignoring null values.
     *
     * @param values the values
     * @return minimum, or null if every value is null
     */
    public static BigDecimal min(final BigDecimal... values) {
        // A missing or empty argument list is rejected, unlike a list of only nulls, which returns
        // null.
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException();
        }
        BigDecimal min = null;

        // Seeds the running minimum with the first non-null value. The second loop compares it
        // with itself again without effect.
        for (BigDecimal bigDecimal : values) {
            if (bigDecimal != null) {
                min = bigDecimal;
                break;
            }
        }
        if (min == null) {
            return null;
        }

        for (BigDecimal bigDecimal : values) {
            if (bigDecimal != null) {
                min = bigDecimal.min(min);
            }
        }
        return min;
    }

    /**
     * Returns the maximum of the list of values, ignoring null values.
     *
     * @param values the values
     * @return the maximum, or null if every value is null
     */
    public static BigDecimal max(final BigDecimal... values) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException();
        }

        BigDecimal max = null;

        for (BigDecimal bigDecimal : values) {
            if (bigDecimal != null) {
                max = bigDecimal;
                break;
            }
        }
        if (max == null) {
            return null;
        }

        for (BigDecimal bigDecimal : values) {
            if (bigDecimal != null) {
                max = bigDecimal.max(max);
            }
        }
        return max;
    }

    /**
     * Returns percentage amount from a base amount, treating null operands as zeroes.
     *
     * @param base amount
     * @param percentage amount
     * @return percentage amount
     */
    public static BigDecimal percentage(BigDecimal base, final BigDecimal percentage) {
        base = base == null ? BigDecimal.ZERO : base;
        BigDecimal percentageTmp = percentage == null ? BigDecimal.ZERO : percentage;

        // Dividing by 100 always terminates, so no MathContext is needed. Example: base 200,
        // percentage 15 gives 30.
        return base.multiply(percentageTmp).divide(new BigDecimal(100));
    }

    public static BigDecimal parse(final Object o) {
        if (o == null) {
            return BigDecimal.ZERO;
        }
        // Parses the object's string form, so a non-numeric value throws NumberFormatException.
        // Null gives zero here, whereas the roundTo methods return null.
        return new BigDecimal(o.toString());
    }

    /**
     * Divide the two numbers together using HALF_UP rounding mode, treating null operands as
     * zeroes. Trying to divide by zero will yield zero. Then multiplies the result with 100.
     *
     * @param first operand
     * @param second operand
     * @return the multiplied result
     */
    public static BigDecimal divideAndMultiple100(BigDecimal first, BigDecimal second) {
        // Order matters: the quotient is cut to 6 places, then multiple rounds the product to 2.
        // Example: 1/3 → 0.333333 → 33.3333 → 33.33. A zero or null divisor gives 0.00.
        return multiple(roundTo6Digits(divideWithNullHandling(first, second, BigDecimal.ZERO)),
                HUNDRED);
    }

    /**
     * Round a BigDecimal number to four decimal digits if the given number is not null.
     *
     * @param number which had to be rounded.
     * @return the rounded number.
     */
    public static BigDecimal roundTo4Digits(BigDecimal number) {
        // Null passes through as null rather than zero.
        BigDecimal rounded = number;
        if (number == null) {
            return rounded;
        }
        rounded = rounded.setScale(4, RoundingMode.HALF_UP);

        return rounded;
    }

    /**
     * Round a BigDecimal number to six decimal digits if the given number is not null.
     *
     * @param number which had to be rounded.
     * @return the rounded number.
     */
    public static BigDecimal roundTo6Digits(BigDecimal number) {
        BigDecimal rounded = number;
        if (number == null) {
            return rounded;
        }
        rounded = rounded.setScale(6, RoundingMode.HALF_UP);

        return rounded;
    }

    /**
     * Round a BigDecimal number to two decimal digits if the given number is not null.
     *
     * @param number which had to be rounded.
     * @return the rounded number.
     */
    public static BigDecimal roundTo2Digits(BigDecimal number) {
        BigDecimal rounded = number;
        if (number == null) {
            return rounded;
        }
        rounded = rounded.setScale(2, RoundingMode.HALF_UP);

        return rounded;
    }

    /**
     * Round a BigDecimal number to whole number if the given number is not null.
     *
     * @param number which had to be rounded.
     * @return the rounded number.
     */
    public static BigDecimal roundToWhole(BigDecimal number) {
        BigDecimal rounded = number;
        if (number == null) {
            return rounded;
        }
        rounded = rounded.setScale(0, RoundingMode.HALF_UP);

        return rounded;
    }

}
