/*
 * Validates numeric field input in stages. The raw value must first pass a storability check. It
 * is then converted to BigDecimal using the field's descriptor and the request language. For
 * NumberFieldDescriptor fields it is rounded and checked against the descriptor's minimum and
 * maximum. Each failure returns a ValidationResult with a message key and, where useful, an
 * argument, and null comes back when no check fails. The protected convert, getScale and
 * getStringValue hooks let subclasses rescale bounds, change rounding precision or format bounds
 * for messages.
 */
package hu.pridatra.webdp.api.businessentity.fieldvalidator.impl;

import hu.pridatra.webdp.api.businessentity.fieldvalidator.Validator;
import hu.pridatra.webdp.api.businessentity.fieldvalidator.ValidatorUtil;
import hu.pridatra.webdp.api.data.valueconverter.NumberValueConverter;
import hu.pridatra.webdp.api.data.valueconverter.ScaleConversionException;
import hu.pridatra.webdp.api.data.valueconverter.ValueConversionException;
import hu.pridatra.webdp.model.businessentity.field.VisualFieldConfiguration;
import hu.pridatra.webdp.model.businessentity.field.descriptor.AbstractNumberFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.ItemDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.NumberFieldDescriptor;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.context.WebdpConversionContext;
import hu.pridatra.webdp.util.context.WebdpValidationContext;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumberFieldValidator extends Validator {
	
	private static final Logger logger = LoggerFactory.getLogger(NumberFieldValidator.class);
	
	@Override
	protected ValidationResult doValidate(Object val, VisualFieldConfiguration config, WebdpValidationContext context)
			throws Exception {
		if (val != null) {
			AbstractNumberFieldDescriptor descriptor = (AbstractNumberFieldDescriptor) config.getDescriptor();
			// Storability is checked before conversion, so out-of-range input is reported as a
			// range error rather than as a conversion failure.
			if (!ValidatorUtil.isStorableNumber(val, descriptor, context.getLanguageCode())) {
				return new ValidationResult("wdp/numberRangeError");
			}
			BigDecimal value = null;
			try {
				value = (BigDecimal) new NumberValueConverter().convert(
					val,
					val.getClass(),
					BigDecimal.class,
					config.getDescriptor(),
					new WebdpConversionContext(context.getLanguageCode())
				);
			} catch (ValueConversionException exception) {
				// A ScaleConversionException means too many decimal places and supplies the
				// allowed maximum for the message; any other conversion failure is reported as a
				// bad value.
				if (exception instanceof ScaleConversionException) {
					Integer maxScale = ((ScaleConversionException) exception).getMaxScale();
					return new ValidationResult("wdp/scaleConversionError", new Object[]{maxScale});
				} else {
					return new ValidationResult("wdp/badvalue");
				}
			}
			if (value != null) {
				ItemDescriptor descr = config.getDescriptor();
				// Other number descriptor kinds stop here, so only NumberFieldDescriptor fields
				// get the min and max checks.
				if (descr instanceof NumberFieldDescriptor) {
					return validateNumberField(value, (NumberFieldDescriptor) descr, context);
				}
			}
		}
		return null;
	}

	private ValidationResult validateNumberField(BigDecimal value, NumberFieldDescriptor descriptor, WebdpValidationContext context) {
		// Rounding happens before comparison: with scale 2 and maximum 10, input 10.004 rounds to
		// 10.00 and passes, while 10.005 rounds to 10.01 and fails.
		value = value.setScale(getScale(descriptor), RoundingMode.HALF_UP);
		Long minLongValue = null;
		// A Long minimum is compared as it is and passed raw as the message argument, skipping
		// convert and getStringValue; any other minimum goes through convert and is formatted for
		// the user's language.
		if (((AbstractNumberFieldDescriptor) descriptor).getMinValue() instanceof Long) {
			minLongValue = (Long) ((AbstractNumberFieldDescriptor) descriptor).getMinValue();
		}
		BigDecimal minValue = convert(descriptor.getMinValue());
		if (minValue != null && minLongValue == null && value.compareTo(minValue) < 0) {
			String minValueString = getStringValue(descriptor, minValue, context.getLanguageCode());
			return new ValidationResult(
				"wdp/minValueError",
				new Object[]{minValueString}
			);
		} else if (minValue != null && minLongValue != null && value.compareTo(BigDecimal.valueOf(minLongValue)) < 0) {
			return new ValidationResult(
				"wdp/minValueError",
				new Object[]{minLongValue}
			);
		}
		Long maxLongValue = null;
		// The maximum is handled like the minimum: a Long bound is used raw, anything else is
		// converted and formatted.
		if (((AbstractNumberFieldDescriptor) descriptor).getMaxValue() instanceof Long) {
			maxLongValue = (Long) ((AbstractNumberFieldDescriptor) descriptor).getMaxValue();
		}
		BigDecimal maxValue = convert(descriptor.getMaxValue());
		if (maxValue != null && maxLongValue == null && value.compareTo(maxValue) > 0) {
			String maxValueString = getStringValue(descriptor, maxValue, context.getLanguageCode());
			return new ValidationResult(
				"wdp/maxValueError",
				new Object[]{maxValueString}
			);
		} else if (maxValue != null && maxLongValue != null && value.compareTo(BigDecimal.valueOf(maxLongValue)) > 0) {
			return new ValidationResult(
				"wdp/maxValueError",
				new Object[]{maxLongValue}
			);
		}
		return null;
	}

	/**
	 * Identity hook applied to each descriptor bound before comparison; subclasses rescale bounds
	 * here.
	 */
	protected BigDecimal convert(BigDecimal value) {
		return value;
	}

	protected Integer getScale(NumberFieldDescriptor descriptor) {
		// Display scale takes precedence over database scale, and 2 is used when neither is set.
		Integer scale = descriptor.getDisplayScale() != null ? descriptor.getDisplayScale() : descriptor.getDbScale();
		return scale == null ? 2 : scale;
	}
	
	protected String getStringValue(NumberFieldDescriptor descriptor, BigDecimal value, String language) {
		String stringValue;
		try {
			stringValue = (String) new NumberValueConverter().convert(
				value,
				BigDecimal.class,
				String.class,
				descriptor,
				new WebdpConversionContext(language)
			);
		} catch (ValueConversionException e) {
			// A formatting failure is logged and the bound falls back to its plain digits, so the
			// message argument is still built.
			logger.error("Cannot convert BigDecimal to string!", e);
			stringValue = value.toPlainString();
		}
		return stringValue;
	}

}
