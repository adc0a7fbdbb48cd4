/*
 * Checks Date values of date fields against the descriptor's resolution and year bounds.
 * doValidate hands a Date to validateDateField only when the descriptor is a DateFieldDescriptor,
 * and everything else passes. Format is checked first, then the minimum year, then the maximum,
 * and the first failure is returned.
 */
package hu.pridatra.webdp.api.businessentity.fieldvalidator.impl;

import hu.pridatra.webdp.api.businessentity.fieldvalidator.Validator;
import hu.pridatra.webdp.api.businessentity.fieldvalidator.ValidatorUtil;
import hu.pridatra.webdp.api.systemproperty.DateResolutionUtil;
import hu.pridatra.webdp.model.businessentity.field.VisualFieldConfiguration;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DateFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.ItemDescriptor;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.context.WebdpValidationContext;

import java.util.Calendar;
import java.util.Date;

public class DateFieldValidator extends Validator {

	@Override
	protected ValidationResult doValidate(Object val, VisualFieldConfiguration config, WebdpValidationContext context) throws Exception {
		// Null or non-Date values, such as unconverted text, are not checked here and count as
		// valid.
		if (val instanceof Date) {
			Date value = (Date) val;
			ItemDescriptor descr = config.getDescriptor();
			if (descr instanceof DateFieldDescriptor) { 
				return validateDateField(value, (DateFieldDescriptor) descr, config.getEditable());
			}
		}
		return null;
	}
	
	/**
	 * Validates date field regarding to resolution and maximal and minimal dates
	 * 
	 * @param value
	 * @param descriptor
	 * @return validation result, or {@code null} if the date is valid
	 */
	private ValidationResult validateDateField(Date value, DateFieldDescriptor descriptor, boolean isEditable) {
		// The date is formatted and reparsed with the resolution's pattern, seconds when none is
		// set, and years above 9999 also fail; the error carries a sample input.
		if (!ValidatorUtil.isInCorrectFormat(value, descriptor.getResolution())) {
			return new ValidationResult("wdp/dateFormatError", new Object[] {
					DateResolutionUtil.getSampleDateInput(descriptor)
			});
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(value);
		// Bounds are inclusive: with minimum 1900, year 1900 passes and 1899 fails.
		if (descriptor.getYearMinimalValue() != null && calendar.get(Calendar.YEAR) < descriptor.getYearMinimalValue().intValue()) {
			return new ValidationResult("wdp/690", new Object[] { Integer.toString(descriptor.getYearMinimalValue().intValue()) });
		}
		if (descriptor.getYearMaximalValue() != null && calendar.get(Calendar.YEAR) > descriptor.getYearMaximalValue().intValue()) {
			return new ValidationResult("wdp/700", new Object[] { Integer.toString(descriptor.getYearMaximalValue().intValue()) });
		}
		return null;
	}

}
