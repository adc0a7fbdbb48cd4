/*
 * Puts code elements through the configuration check with only the inherited ConfigValidator
 * steps; it defines none of its own.
 */
package hu.pridatra.webdp.ejb.configcheck.validators;

import hu.pridatra.webdp.ejb.configcheck.ConfigValidator;
import hu.pridatra.webdp.ejb.configcheck.ValidationConfig;
import hu.pridatra.webdp.model.CodeElement;

public class CodeElementValidator extends ConfigValidator<CodeElement> {
  public CodeElementValidator(ValidationConfig validationConfig) {
    super(validationConfig);
  }
}
