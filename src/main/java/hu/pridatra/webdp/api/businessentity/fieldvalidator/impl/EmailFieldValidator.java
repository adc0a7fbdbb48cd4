package hu.pridatra.webdp.api.businessentity.fieldvalidator.impl;

import hu.pridatra.webdp.model.validation.ValidationResult;

import java.util.regex.Pattern;

/**
 * The address format is checked first; the superclass string checks run only if it passes. An
 * empty value passes, like a null one.
 */
public class EmailFieldValidator extends StringFieldValidator {

	/**
	 * local-part@domain, where the domain has at least two dot-separated labels: "a.b@c.hu" passes,
	 * "a@b", "a b@c.hu" and "a@@c.hu" fail.
	 */
	private static final Pattern EMAIL_PATTERN = Pattern.compile(
			"[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?");

	@Override
	protected ValidationResult validateStringField(String value) {
		if (!value.isEmpty() && !EMAIL_PATTERN.matcher(value).matches()) {
			return new ValidationResult("wdp/emailFormatError");
		}
		return super.validateStringField(value);
	}

}
