/*
 * Validates a tax number by its digits alone: there must be eleven, and the eighth must be the
 * check digit of the first seven weighted 9, 7, 3, 1, 9, 7, 3. Null or empty values pass.
 */
package hu.pridatra.webdp.api.businessentity.fieldvalidator.impl;

import hu.pridatra.webdp.api.businessentity.fieldvalidator.Validator;
import hu.pridatra.webdp.model.businessentity.field.VisualFieldConfiguration;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.StringUtils;
import hu.pridatra.webdp.util.context.WebdpValidationContext;

public class HungarianTaxNumberValidator extends Validator {

	@Override
	protected ValidationResult doValidate(Object value, VisualFieldConfiguration config, WebdpValidationContext context) throws Exception {
		if (value != null && !StringUtils.isEmpty(value.toString())) {
			int[] numbers = StringUtils.getAllDigitsFormString(value.toString());
			if (numbers.length != 11) {
				return new ValidationResult("wdp/taxNumberLengthError");
			}
			int[] multipliers = new int[] { 9, 7, 3, 1, 9, 7, 3 };
			int sum = 0;
			for (int i = 0; i < multipliers.length; i++) {
				sum += multipliers[i] * numbers[i];
			}
			// Only the last decimal digit of the sum matters, replaced by 10 minus it unless zero:
			// sum 84 needs 6, sum 80 needs 0.
			int[] result = StringUtils.getAllDigitsFormString(sum + "");
			int checknumber = result[result.length - 1];
			if (checknumber > 0) {
				checknumber = 10 - checknumber;
			}
			if (checknumber != numbers[multipliers.length]) {
				return new ValidationResult("wdp/taxNumberError");
			}
		}
		return null;
	}

}
