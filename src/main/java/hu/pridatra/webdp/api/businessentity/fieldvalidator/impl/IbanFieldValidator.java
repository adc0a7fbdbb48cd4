/*
 * Checks string values with the jbanking Iban.isValid test and reports wdp/ibanValueError when it
 * fails; null and non-string values pass.
 */
package hu.pridatra.webdp.api.businessentity.fieldvalidator.impl;

import fr.marcwrobel.jbanking.iban.Iban;

import hu.pridatra.webdp.api.businessentity.fieldvalidator.Validator;
import hu.pridatra.webdp.model.businessentity.field.VisualFieldConfiguration;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.context.WebdpValidationContext;

public class IbanFieldValidator extends Validator {

	@Override
	protected ValidationResult doValidate(Object value, VisualFieldConfiguration config, WebdpValidationContext context) throws Exception {
		if (value instanceof String) {
			if (!Iban.isValid((String) value)) {
				ValidationResult res = new ValidationResult("wdp/ibanValueError");
				// Besides the display name added by validateValue, this result also carries the
				// field's own name.
				res.setFieldName(config.getFieldName());
				return res;
			}
		}
		return null;
	}

}
