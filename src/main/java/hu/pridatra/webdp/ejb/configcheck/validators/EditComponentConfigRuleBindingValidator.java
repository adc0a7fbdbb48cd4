/*
 * Gives edit component config rule bindings a place in the configuration check, relying entirely
 * on the steps ConfigValidator provides, with none added.
 */
package hu.pridatra.webdp.ejb.configcheck.validators;

import hu.pridatra.webdp.ejb.configcheck.ConfigValidator;
import hu.pridatra.webdp.ejb.configcheck.ValidationConfig;
import hu.pridatra.webdp.model.component.EditComponentConfigRuleBinding;

public class EditComponentConfigRuleBindingValidator extends ConfigValidator<EditComponentConfigRuleBinding> {
  public EditComponentConfigRuleBindingValidator(ValidationConfig validationConfig) {
    super(validationConfig);
  }
}
