/*
 * Submits filter component entities to the configuration check with the inherited ConfigValidator
 * steps alone, defining nothing extra.
 */
package hu.pridatra.webdp.ejb.configcheck.validators;

import hu.pridatra.webdp.ejb.configcheck.ConfigValidator;
import hu.pridatra.webdp.ejb.configcheck.ValidationConfig;
import hu.pridatra.webdp.model.component.FilterComponentEntity;

public class FilterComponentEntityValidator extends ConfigValidator<FilterComponentEntity> {
  public FilterComponentEntityValidator(ValidationConfig validationConfig) {
    super(validationConfig);
  }
}
