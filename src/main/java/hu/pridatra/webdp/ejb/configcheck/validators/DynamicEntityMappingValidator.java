/*
 * Validates dynamic entity mappings solely with the steps inherited from ConfigValidator; no
 * mapping-specific checks are defined here.
 */
package hu.pridatra.webdp.ejb.configcheck.validators;

import hu.pridatra.webdp.ejb.configcheck.ConfigValidator;
import hu.pridatra.webdp.ejb.configcheck.ValidationConfig;
import hu.pridatra.webdp.model.DynamicEntityMapping;

public class DynamicEntityMappingValidator extends ConfigValidator<DynamicEntityMapping> {
  public DynamicEntityMappingValidator(ValidationConfig validationConfig) {
    super(validationConfig);
  }
}
