package hu.pridatra.webdp.util;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for numbers.
 */
public class NumberUtils {

    private static final Logger logger = LoggerFactory.getLogger(NumberUtils.class);

	private static final String DECIMAL_SEPARATOR_PARAM_NAME = "decimal_separator";
	private static final String GROUPING_SEPARATOR_PARAM_NAME = "grouping_separator";

	private static final Character DEFAULT_DECIMAL_SEPARATOR = ',';
	private static final Character DEFAULT_GROUPING_SEPARATOR = ' ';

	/**
	 * Only space, comma and dot are accepted as separators.
	 */
	private static final List<Character> VALID_SEPARATORS = Arrays.asList(new Character[] {' ', ',', '.'});

	/**
	 * One entry per language code, never removed. Property changes after the first lookup of a
	 * code are not seen.
	 */
	private static final Map<String, DecimalFormatSymbols> decimalFormatSymbols = Collections.synchronizedMap(new HashMap<>());

    private NumberUtils() {}

    // Trailing whitespace is stripped and the letter "s" stands for a space character.
    private static String transformConfigValue(String configValue) {
    	if (configValue == null) return null;
    	// Stripping runs first, so a literal space value would vanish. Every lowercase "s" then
    	// becomes a space, which makes "s" the way to configure a space separator.
    	return org.apache.commons.lang3.StringUtils.stripEnd(configValue, null).replaceAll("s", " ");
    }

    /**
    * Returns decimal symbol settings object based on input language code argument.
    * The separators are read from the application properties; defaults are used if they are missing or invalid.
    *
    * @param languageCode
    *            Current language abbreviation.
    * @return A DecimalFormatSymbols object containing grouping and decimal separator information of languageCode.
    */
	public static DecimalFormatSymbols getDecimalFormatSymbols(String languageCode) {
		// Check, lock, check again, so the properties are read and logged once per language code.
		if (!decimalFormatSymbols.containsKey(languageCode)) {
			synchronized (NumberUtils.class) {
				if (!decimalFormatSymbols.containsKey(languageCode)) {

					boolean useDefaultSettings = false;
					// Starts from the default locale's symbols; only the two separators are
					// overwritten.
					DecimalFormatSymbols decimalFormatSymbolsTmp = new DecimalFormatSymbols();
					Character decimalSeparator = null;
					Character groupingSeparator = null;

					try {
						String decimalSeparatorStr = transformConfigValue(
							ApplicationProperties.getProperty(DECIMAL_SEPARATOR_PARAM_NAME + "_" + languageCode));
						if (decimalSeparatorStr == null) {
		                    logger.warn("Cannot find " + DECIMAL_SEPARATOR_PARAM_NAME + "_" + languageCode + " property in application.properties! " +
		                    		"The '" + DEFAULT_DECIMAL_SEPARATOR + "' character will be used as decimal separator for language " + languageCode);
		                    decimalSeparator = DEFAULT_DECIMAL_SEPARATOR;
						} else if (decimalSeparatorStr.length() != 1) {
							// Length is checked after the transformation, so "ss" becomes two
							// spaces and is rejected.
							throw new IllegalArgumentException("Decimal separator must be 1 character long!");
						} else if (!VALID_SEPARATORS.contains(decimalSeparatorStr.charAt(0))) {
							throw new IllegalArgumentException("Decimal separator is not in the valid character list!");
						} else {
							decimalSeparator = decimalSeparatorStr.charAt(0);
						}

						String groupingSeparatorStr = transformConfigValue(
							ApplicationProperties.getProperty(GROUPING_SEPARATOR_PARAM_NAME + "_" + languageCode));
						if (groupingSeparatorStr == null) {
		                    logger.warn("Cannot find " + GROUPING_SEPARATOR_PARAM_NAME + "_" + languageCode + " property in application.properties! " +
		                    		"The '" + DEFAULT_GROUPING_SEPARATOR + "' character will be used as grouping separator for language " + languageCode);
		                    groupingSeparator = DEFAULT_GROUPING_SEPARATOR;
						} else if (groupingSeparatorStr.length() != 1) {
							throw new IllegalArgumentException("Grouping separator must be 1 character long!");
						} else if (!VALID_SEPARATORS.contains(groupingSeparatorStr.charAt(0))) {
							throw new IllegalArgumentException("Grouping separator is not in the valid character list!");
						} else {
							groupingSeparator = groupingSeparatorStr.charAt(0);
						}

						// Also catches a clash between a default and a configured value, e.g. a
						// missing decimal separator (comma) with a configured comma grouping
						// separator.
						if (decimalSeparator.equals(groupingSeparator)) {
							throw new IllegalArgumentException("Decimal and grouping separator can not have the same character!");
						}
					} catch (Exception e) {
						// Any invalid value resets both separators to the defaults, even a valid
						// one. A merely missing property only replaces that one separator. Errors
						// never reach the caller.
						useDefaultSettings = true;
	                    logger.error("Failed to set number formatting!", e);
					}

					if (useDefaultSettings) {
						logger.info("Default number formatting used.");
						decimalSeparator = DEFAULT_DECIMAL_SEPARATOR;
						groupingSeparator = DEFAULT_GROUPING_SEPARATOR;
					}

					decimalFormatSymbolsTmp.setDecimalSeparator(decimalSeparator);
					decimalFormatSymbolsTmp.setGroupingSeparator(groupingSeparator);
					// The fallback result is cached too, so a bad configuration is logged only
					// once per code.
					decimalFormatSymbols.put(languageCode, decimalFormatSymbolsTmp);
				}
			}
		}

		return decimalFormatSymbols.get(languageCode);
	}

    /**
     * Round a BigDecimal number with the specified scale using HALF_UP rounding mode if the given number is not null.
     *
     * @param number
     *            which had to be rounded.
     * @param scale
     *            of the result.
     * @return the rounded number.
     */
	public static BigDecimal round(BigDecimal number, Integer scale) {
		return round(number, scale, RoundingMode.HALF_UP);
	}

    /**
     * Round a BigDecimal number with the specified scale using HALF_UP rounding mode if the given number is not null.
     * If the scale is not defined, the fallbackScale will be used.
     *
     * @param number
     *            which had to be rounded.
     * @param scale
     *            of the result.
     * @param fallbackScale
     *            of the result, if scale is not defined.
     *
     * @return the rounded number.
     */
    public static BigDecimal round(BigDecimal number, Integer scale, Integer fallbackScale) {
    	if(scale != null) {
    		return round(number, scale, RoundingMode.HALF_UP);
    	} else {
    		// A null fallbackScale also leaves the number unchanged.
    		return round(number, fallbackScale, RoundingMode.HALF_UP);
    	}
    }


	/**
	 * Round a BigDecimal number with the specified scale and RoundingMode if the given number and roundingMode is not null.
     * If the scale is negative or null, the original number will be returned.
	 *
	 * @param number - the number to be rounded.
	 * @param scale - of the result.
	 * @param roundingMode - mode used for rounding.
	 * @return the rounded BigDecimal number OR the original number, if the param(s) are null or the scale is negative.
	 */
	public static BigDecimal round(BigDecimal number, Integer scale, RoundingMode roundingMode) {
		// A null number, mode or scale, or a negative scale, returns the input as is. A negative
		// scale never rounds to tens or hundreds.
		if (number == null || roundingMode == null || scale == null || scale < 0) {
			return number;
		} else {
			return number.setScale(scale, roundingMode);
		}
	}

    /**
     * Returns the max value of non-null elements from the input collection.
     *
     * @param coll Collection having elements of which we want to determine the maximum.
     *
     * @return {@code null}, if coll does not contain any non-null element. In other case the max element is returned.
     */
    public static <T extends Object & Comparable<? super T>> T
    			nullSafeMax(Collection<? extends T> coll) {

        // Nulls are removed first because Collections.max would compare them and throw.
        Collection<T> collWithNoNullObjects = Lists.newArrayList();

        for (T obj : coll) {
            if (obj != null) {
                collWithNoNullObjects.add(obj);
            }
        }

        try {
            return Collections.max(collWithNoNullObjects);
        } catch (NoSuchElementException e) {
            return null;
        }

    }

}
