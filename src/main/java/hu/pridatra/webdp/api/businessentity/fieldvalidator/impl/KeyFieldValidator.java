/*
 * Rejects key values containing anything but ASCII letters, digits, underscore or hyphen, and runs
 * the inherited string checks only on values that pass.
 */
package hu.pridatra.webdp.api.businessentity.fieldvalidator.impl;

import hu.pridatra.webdp.api.businessentity.fieldvalidator.ValidatorUtil;
import hu.pridatra.webdp.model.validation.ValidationResult;

public class KeyFieldValidator extends StringFieldValidator {

	@Override
	protected ValidationResult validateStringField(String value) {
		ValidationResult regexValidationResult = ValidatorUtil.runRegexValidationForKeyField(value);
		if (regexValidationResult != null) {
			return regexValidationResult;
		}
		return super.validateStringField(value);
	}
	
}
