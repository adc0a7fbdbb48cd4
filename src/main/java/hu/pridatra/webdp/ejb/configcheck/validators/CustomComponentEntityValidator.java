/*
 * Runs custom component entities through the configuration check with the steps ConfigValidator
 * supplies and nothing added in this class.
 */
package hu.pridatra.webdp.ejb.configcheck.validators;

import hu.pridatra.webdp.ejb.configcheck.ConfigValidator;
import hu.pridatra.webdp.ejb.configcheck.ValidationConfig;
import hu.pridatra.webdp.model.component.CustomComponentEntity;

public class CustomComponentEntityValidator extends ConfigValidator<CustomComponentEntity> {
  public CustomComponentEntityValidator(ValidationConfig validationConfig) {
    super(validationConfig);
  }
}
