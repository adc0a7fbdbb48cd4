/*
 * Reports a missing value as an obligatory-field error: null or a zero-length string gives
 * wdp/obligatoryWithoutParams, while identity fields are accepted even when empty.
 */
package hu.pridatra.webdp.api.businessentity.fieldvalidator;

import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.VisualFieldConfiguration;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.context.WebdpValidationContext;

public class IsEmptyValidator extends Validator {

	@Override
	protected ValidationResult doValidate(Object value, VisualFieldConfiguration config, WebdpValidationContext context) throws Exception {
		if (FieldType.IdentityField.name().equals(config.getFieldType())) {
			return null;
		}
		// A string of spaces has length above zero and passes, and any non-string object counts as
		// present.
		if (value == null || (value instanceof String && ((String) value).length() == 0)) {
			return new ValidationResult("wdp/obligatoryWithoutParams");
		}
		return null;
	}

}
