/*
 * Validates a tax identification number by its digits alone: there must be ten, the first must be
 * 8, and the last must equal the first nine weighted by positions 1 to 9, summed and taken modulo
 * 11. Null or empty values pass, and each failure has its own result key.
 */
package hu.pridatra.webdp.api.businessentity.fieldvalidator.impl;

import hu.pridatra.webdp.api.businessentity.fieldvalidator.Validator;
import hu.pridatra.webdp.model.businessentity.field.VisualFieldConfiguration;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.StringUtils;
import hu.pridatra.webdp.util.context.WebdpValidationContext;

public class HungarianTaxIdentificationNumberValidator extends Validator {

	public static final int VALID_TAX_IDENTIFICATION_LENGTH = 10;

	@Override
	protected ValidationResult doValidate(Object value, VisualFieldConfiguration config, WebdpValidationContext context) throws Exception {
		if (value != null && StringUtils.isNotEmpty(value.toString())) {
			int[] numbers = StringUtils.getAllDigitsFormString(value.toString());
			if (numbers.length != VALID_TAX_IDENTIFICATION_LENGTH) {
				return new ValidationResult("wdp/taxIdentificationLengthError");
			}
			if (numbers[0] != 8) {
				return new ValidationResult("wdp/taxIdentificationStartError");
			}
			int checkSum = 0;
			for (int i = 0; i < VALID_TAX_IDENTIFICATION_LENGTH - 1; i++) {
				checkSum += (i + 1) * numbers[i];
			}
			// A remainder of 10 cannot equal one digit, so such numbers fail.
			if ((checkSum % 11) != (numbers[VALID_TAX_IDENTIFICATION_LENGTH - 1])) {
				return new ValidationResult("wdp/taxIdentificationError");
			}
		}
		return null;
	}
	
}
