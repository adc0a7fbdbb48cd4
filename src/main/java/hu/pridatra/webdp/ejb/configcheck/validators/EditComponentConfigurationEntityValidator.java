/*
 * Includes edit component configuration entities in the configuration check; every step they get
 * comes from ConfigValidator, as this subclass defines no other.
 */
package hu.pridatra.webdp.ejb.configcheck.validators;

import hu.pridatra.webdp.ejb.configcheck.ConfigValidator;
import hu.pridatra.webdp.ejb.configcheck.ValidationConfig;
import hu.pridatra.webdp.model.component.EditComponentConfigurationEntity;

public class EditComponentConfigurationEntityValidator extends ConfigValidator<EditComponentConfigurationEntity> {
  public EditComponentConfigurationEntityValidator(ValidationConfig validationConfig) {
    super(validationConfig);
  }
}
