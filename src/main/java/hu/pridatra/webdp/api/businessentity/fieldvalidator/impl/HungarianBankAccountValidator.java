/*
 * Validates a bank account number by its digits alone, so separators are ignored: there must be 16
 * or 24, and each block ends in a check digit derived from its weighted digits. Null or empty
 * values pass.
 */
package hu.pridatra.webdp.api.businessentity.fieldvalidator.impl;

import hu.pridatra.webdp.api.businessentity.fieldvalidator.Validator;
import hu.pridatra.webdp.model.businessentity.field.VisualFieldConfiguration;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.StringUtils;
import hu.pridatra.webdp.util.context.WebdpValidationContext;

import java.util.Arrays;
import java.util.List;

public class HungarianBankAccountValidator extends Validator {

	private static final List<Integer> VALID_ACCOUNT_NUMBER_LENGTHS = Arrays.asList(16, 24);

	/**
	 * Weights are picked by position modulo 4.
	 */
	private static final int[] VALIDATION_MASK = new int[] { 9, 7, 3, 1, 9, 7, 3, 1 };


	@Override
	protected ValidationResult doValidate(Object value, VisualFieldConfiguration config, WebdpValidationContext context) throws Exception {

		if (value != null && StringUtils.isNotEmpty(value.toString())) {
			int[] numbers = StringUtils.getAllDigitsFormString(value.toString());
			if (!VALID_ACCOUNT_NUMBER_LENGTHS.contains(numbers.length)) {
				return new ValidationResult("wdp/accountLengthError");
			}

			boolean isValid = true;
			int length = numbers.length;
			int sum = 0;
			// A 24-digit number ending in eight zeros is checked like a 16-digit one.
			if (onlyZeroInThirdBlock(numbers)) {
				length = 16;
			}
			for (int i = 0; i < length; i++) {
				// Position 7 closes the first block; 15 closes the second only for 16 digits,
				// otherwise positions 8 to 22 form one block closed at 23. The check digit is (10
				// - sum mod 10) mod 10: sum 43 needs 7, sum 50 needs 0.
				if (i == 7 || i == 23 || (i == 15 && length != 24)) {
					if (numbers[i] != ((10 - sum % 10) % 10)) {
						isValid = false;
						break;
					}
					sum = 0;
				} else {
					sum += numbers[i] * VALIDATION_MASK[i % 4];
				}
			}
			if (!isValid) {
				return new ValidationResult("wdp/accountNumberError2");
			}
		}
		return null;
	}

	private boolean onlyZeroInThirdBlock(int[] numbers) {
		if (numbers == null || numbers.length < 24) {
			return true;
		}

		boolean result = true;
		for (int i = 16; result && i < numbers.length; i++) {
			result = numbers[i] == 0;
		}

		return result;
	}
}
