/*
 * Validates string field input on its text form. A descriptor-free hook runs first, and if it
 * reports a failure, validation ends there. Then, for StringFieldDescriptor fields, the text
 * length is checked against the descriptor's limit.
 */
package hu.pridatra.webdp.api.businessentity.fieldvalidator.impl;

import hu.pridatra.webdp.api.businessentity.fieldvalidator.Validator;
import hu.pridatra.webdp.model.businessentity.field.VisualFieldConfiguration;
import hu.pridatra.webdp.model.businessentity.field.descriptor.StringFieldDescriptor;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.context.WebdpValidationContext;

public class StringFieldValidator extends Validator {

	@Override
	protected ValidationResult doValidate(Object val, VisualFieldConfiguration config, WebdpValidationContext context) throws Exception {
		if (val != null) {
			// Values that are not strings are checked by their toString text.
			String value = val.toString();
			ValidationResult validationResult = validateStringField(value);
			if (validationResult != null) {
				return validationResult;
			}
			if (config.getDescriptor() instanceof StringFieldDescriptor) {
				return validateStringField(value, (StringFieldDescriptor) config.getDescriptor());
			}
		}
		return null;
	}

	/**
	 * Hook that returns null here; subclasses override it to add checks that need no descriptor.
	 */
	protected ValidationResult validateStringField(String value) {
		return null;
	}

	protected ValidationResult validateStringField(String value, StringFieldDescriptor descriptor) {
		// A null length means no limit; a length of 5 accepts "abcde" but rejects "abcdef",
		// passing the limit as a string argument.
		if (descriptor.getLength() != null && descriptor.getLength() < value.length()) {
			return new ValidationResult("wdp/710", new Object[]{descriptor.getLength().toString()});
		}
		return null;
	}
	
}
