/*
 * Registers code bases with the configuration check using exactly the steps inherited from
 * ConfigValidator, adding no checks of its own.
 */
package hu.pridatra.webdp.ejb.configcheck.validators;

import hu.pridatra.webdp.ejb.configcheck.ConfigValidator;
import hu.pridatra.webdp.ejb.configcheck.ValidationConfig;
import hu.pridatra.webdp.model.CodeBase;

public class CodeBaseValidator extends ConfigValidator<CodeBase> {
  public CodeBaseValidator(ValidationConfig validationConfig) {
    super(validationConfig);
  }
}
