/*
 * Narrows WebdpRule so that firing such a rule yields a list of ValidationResult.
 */
package hu.pridatra.webdp.model.rule;

import hu.pridatra.webdp.model.validation.ValidationResult;

import java.util.List;

public interface ValidationRule extends WebdpRule<List<ValidationResult>> {
}
