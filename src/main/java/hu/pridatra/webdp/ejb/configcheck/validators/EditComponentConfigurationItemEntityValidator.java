/*
 * Hooks edit component configuration items into the configuration check using only the inherited
 * ConfigValidator steps, since this subclass contributes no checks of its own.
 */
package hu.pridatra.webdp.ejb.configcheck.validators;

import hu.pridatra.webdp.ejb.configcheck.ConfigValidator;
import hu.pridatra.webdp.ejb.configcheck.ValidationConfig;
import hu.pridatra.webdp.model.component.EditComponentConfigurationItemEntity;

public class EditComponentConfigurationItemEntityValidator extends ConfigValidator<EditComponentConfigurationItemEntity> {
  public EditComponentConfigurationItemEntityValidator(ValidationConfig validationConfig) {
    super(validationConfig);
  }
}
