/*
 * Covers Function entities in the configuration check using just the steps inherited from
 * ConfigValidator.
 */
package hu.pridatra.webdp.ejb.configcheck.validators;

import hu.pridatra.webdp.ejb.configcheck.ConfigValidator;
import hu.pridatra.webdp.ejb.configcheck.ValidationConfig;
import hu.pridatra.webdp.model.statemachine.config.Function;

public class FunctionValidator extends ConfigValidator<Function> {
  public FunctionValidator(ValidationConfig validationConfig) {
    super(validationConfig);
  }
}
