/*
 * Lets event descriptors pass through the configuration check with only ConfigValidator's
 * inherited steps; this subclass adds none.
 */
package hu.pridatra.webdp.ejb.configcheck.validators;

import hu.pridatra.webdp.ejb.configcheck.ConfigValidator;
import hu.pridatra.webdp.ejb.configcheck.ValidationConfig;
import hu.pridatra.webdp.model.event.EventDescriptor;

public class EventDescriptorValidator extends ConfigValidator<EventDescriptor> {
  public EventDescriptorValidator(ValidationConfig validationConfig) {
    super(validationConfig);
  }
}
