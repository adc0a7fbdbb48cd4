/*
 * Validates integer fields in stages: the raw value, text or number, must fit the descriptor's
 * digit capacity, must convert to an Integer in the context's language, and must then meet an
 * IntegerFieldDescriptor's minimum, maximum and divisor rules. The first failing stage's result is
 * returned, and null passes.
 */
package hu.pridatra.webdp.api.businessentity.fieldvalidator.impl;

import hu.pridatra.webdp.api.businessentity.fieldvalidator.Validator;
import hu.pridatra.webdp.api.businessentity.fieldvalidator.ValidatorUtil;
import hu.pridatra.webdp.api.data.valueconverter.NumberValueConverter;
import hu.pridatra.webdp.api.data.valueconverter.ValueConversionException;
import hu.pridatra.webdp.model.businessentity.field.VisualFieldConfiguration;
import hu.pridatra.webdp.model.businessentity.field.descriptor.AbstractNumberFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.IntegerFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.ItemDescriptor;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.context.WebdpConversionContext;
import hu.pridatra.webdp.util.context.WebdpValidationContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntegerFieldValidator extends Validator {

	private static final Logger logger = LoggerFactory.getLogger(IntegerFieldValidator.class);
	
	@Override
	protected ValidationResult doValidate(Object val, VisualFieldConfiguration config, WebdpValidationContext context) throws Exception {
		if (val != null) {
			// A non-numeric descriptor throws ClassCastException here, which validateValue wraps.
			AbstractNumberFieldDescriptor<?> descriptor = (AbstractNumberFieldDescriptor<?>) config.getDescriptor();
			// Digits before the decimal separator are counted against dbLength minus the scale:
			// with dbLength 5 and scale 0, 123456 has six digits and fails.
			if (!ValidatorUtil.isStorableNumber(val, descriptor, context.getLanguageCode())) {
				return new ValidationResult("wdp/numberRangeError");
			}
			Integer value;
			try { 
				// Conversion failures become a wdp/badvalue result instead of an exception.
				value = (Integer) new NumberValueConverter().convert(val, val.getClass(), Integer.class, config.getDescriptor(), new WebdpConversionContext(context.getLanguageCode()));
			} catch (ValueConversionException exception) {
				return new ValidationResult("wdp/badvalue");
			}
			// Range and divisor checks run only for an IntegerFieldDescriptor.
			if (value != null) {
				ItemDescriptor descr = config.getDescriptor();
				if (descr instanceof IntegerFieldDescriptor) { 
					return validateNumberField(value, (IntegerFieldDescriptor) descr, context);
				}
			}
		}
		return null;
	}	
	
	/**
	 * Validates number fields: check if the value is in range and value is divide-able with the divisor 
	 * 
	 * @param value numeric value
	 * @param descriptor integer descriptor
	 * @param context 
	 * @return validation result
	 */
	private ValidationResult validateNumberField(Integer value, IntegerFieldDescriptor descriptor, WebdpValidationContext context) {
		// Both bounds are inclusive: with minimum 10, value 10 passes and 9 fails.
		if (descriptor.getMinValue() != null && value.intValue() < descriptor.getMinValue().intValue()) {
			return new ValidationResult ("wdp/minValueError", new Object[] { descriptor.getMinValue().toString() });
		}
		if (descriptor.getMaxValue() != null && value.intValue() > descriptor.getMaxValue().intValue()) {
			return new ValidationResult ("wdp/maxValueError", new Object[] { descriptor.getMaxValue().toString() });
		}
		// Every divisor is tested and all failing ones are listed with the trailing separator cut:
		// value 10 with divisors 3, 5, 4 reports 3, 4.
		if (descriptor.getDivisors() != null) {
			StringBuilder failedDivisors = new StringBuilder();
			for (Integer divisor : descriptor.getDivisors()) {
				if (value.intValue() % divisor.intValue() != 0) {
					failedDivisors.append(divisor).append(", ");
				}
			}
			if (failedDivisors.length() > 0) {
				return new ValidationResult("wdp/680", new Object[] { failedDivisors.substring(0, failedDivisors.length() - 2) });
			}
		}
		return null; 
	}
	
}
