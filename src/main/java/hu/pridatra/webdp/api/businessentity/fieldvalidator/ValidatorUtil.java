package hu.pridatra.webdp.api.businessentity.fieldvalidator;

import hu.pridatra.webdp.model.businessentity.field.descriptor.AbstractNumberFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DateResolution;
import hu.pridatra.webdp.model.businessentity.field.descriptor.IntegerFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.NumberFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.PercentageFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.TimeFieldDescriptor;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.NumberUtils;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ValidatorUtil {

	private ValidatorUtil() {
	}

	/**
	 * Checks if the value is storable with the specified maximal length and maximal number of fraction digits. 
	 * @param value the value to check
	 * @param descriptor the numeric descriptor where the descriptor parameters are defined
	 * @param languageCode the language used to determine the decimal separator
	 * @return {@code true} if the value is storable, {@code false} otherwise
	 */
	public static boolean isStorableNumber(Object value, AbstractNumberFieldDescriptor<?> descriptor, String languageCode) {
		// Time values are always storable.
		if (descriptor instanceof TimeFieldDescriptor) {
			return true;
		}
		// Allowed integer digits are the storage length minus the scale. For example, the default
		// length 19 with the default scale 2 allows 17 digits.
		int maxNumberOfDigits = getDbLength(descriptor) - getDisplayScale(descriptor).intValue();
		// Percentages may have two more integer digits.
		if (descriptor instanceof PercentageFieldDescriptor) {
			maxNumberOfDigits += 2;
		}
		DecimalFormatSymbols symbols = NumberUtils.getDecimalFormatSymbols(languageCode);
		// Number objects print with '.', while entered strings use the language's decimal
		// separator.
		String decimalSeparator = (value instanceof Number ? "." : String.valueOf(symbols.getDecimalSeparator()));
		String valueText = value.toString();
		// Numbers printed in scientific notation are expanded so that all integer digits are counted.
		if ((value instanceof Number) && valueText.contains("E")) {
			valueText = new BigDecimal(valueText).toPlainString();
		}
		String valueBeforeSeparator = valueText;
		// Only the part before the last separator is counted, so fraction digits never make a
		// value unstorable.
		if (valueText.contains(decimalSeparator)) {
			valueBeforeSeparator = StringUtils.substringBeforeLast(valueText, decimalSeparator);
		}
		return (hu.pridatra.webdp.util.StringUtils.getAllDigitsFormString(valueBeforeSeparator).length <= maxNumberOfDigits);
	}
	
	private static Integer getDbLength(AbstractNumberFieldDescriptor<?> descriptor) {
		// A missing descriptor or storage length falls back to 19.
		if ((descriptor == null) || (descriptor.getDbLength() == null)) {
			return 19;
		}
		return descriptor.getDbLength();
	}
	
	private static Integer getDisplayScale(AbstractNumberFieldDescriptor<?> descriptor) {
		// The scale is the larger of display and DB scale, or 0 if both are null. Integers use 0
		// and all other number descriptors use 2.
		if (descriptor instanceof NumberFieldDescriptor) {
			NumberFieldDescriptor desc = (NumberFieldDescriptor) descriptor;
			Integer max = NumberUtils.nullSafeMax(Arrays.asList(desc.getDisplayScale(), desc.getDbScale()));
			return (max != null ? max.intValue() : 0);
		} else if (descriptor instanceof IntegerFieldDescriptor) {
			return 0;
		}
		return 2;
	}
	
	/**
	 * This method check whenever the given date is in the correct format regarding to the specified date resolution and the 
	 * year is not greater than 9999.
	 * @param value date
	 * @param resolution date resolution from the descriptor
	 * @return {@code true} if the date is in valid format and the year is lower than or equal to 9999, {@code false} otherwise 
	 */
	public static boolean isInCorrectFormat(Date value, DateResolution resolution) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(value);
		// A null resolution is treated as second resolution.
		if (resolution == null) {
			resolution = DateResolution.SEC;
		}
		try {
			// The date is formatted and parsed back with the resolution's pattern. A
			// ParseException means it cannot be shown in that form.
			SimpleDateFormat sdf = new SimpleDateFormat(resolution.getDateFormat());
			sdf.parse(sdf.format(value));
		} catch (ParseException e) {
			return false;
		}
		return (calendar.get(Calendar.YEAR) <= 9999);
	}
	
	/**
	 * Null passes, and so does the empty string, because the pattern uses *. Only ASCII letters,
	 * digits, '_' and '-' are allowed. The message argument lists the allowed special characters.
	 */
	public static ValidationResult runRegexValidationForKeyField(String value) {
		if (value != null) {
			Pattern pattern = Pattern.compile("[a-zA-Z0-9_\\-]*");
			if (!pattern.matcher(value).matches()) {
				return new ValidationResult("wdp/keyFieldValidationError", new Object[] { "_ -" });
			}
		}
		return null;
	}
	
	/**
	 * Same as the key check, but '/' is also allowed.
	 */
	public static ValidationResult runRegexValidationForUnivKeyField(String value) {
		if (value != null) {
			Pattern pattern = Pattern.compile("[a-zA-Z0-9_\\-/]*");
			if (!pattern.matcher(value).matches()) {
				return new ValidationResult("wdp/keyFieldValidationError", new Object[] { "_ - /" });
			}
		}
		return null;
	}

}
