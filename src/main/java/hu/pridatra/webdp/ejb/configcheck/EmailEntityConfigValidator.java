/*
 * Validator for email entities that keeps every default: the shared steps and the walker-based
 * relation lookup.
 */
package hu.pridatra.webdp.ejb.configcheck;

import hu.pridatra.webdp.model.EmailEntity;

public class EmailEntityConfigValidator extends ConfigValidator<EmailEntity> {

    public EmailEntityConfigValidator(ValidationConfig validationConfig) {
        super(validationConfig);
    }
}
