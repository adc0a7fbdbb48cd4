/*
 * Accepts every value: doValidate always returns null, so a field checked by this validator never
 * gets a validation result from it.
 */
package hu.pridatra.webdp.api.businessentity.fieldvalidator.impl;

import hu.pridatra.webdp.api.businessentity.fieldvalidator.Validator;
import hu.pridatra.webdp.model.businessentity.field.VisualFieldConfiguration;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.context.WebdpValidationContext;

public class CalculatedFieldValidator extends Validator {

	@Override
	protected ValidationResult doValidate(Object value, VisualFieldConfiguration config, WebdpValidationContext context) throws Exception {
		return null;
	}

}
