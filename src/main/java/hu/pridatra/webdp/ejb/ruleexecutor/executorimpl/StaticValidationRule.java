/*
 * Base class for ValidationRule implementations that guards firing against a null result and fixes
 * validateRule, leaving the actual checks to doFire.
 */
package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl;

import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.rule.ValidationRule;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.validation.ValidationResult;

import java.util.ArrayList;
import java.util.List;

public abstract class StaticValidationRule implements ValidationRule {

    @Override
    public List<ValidationResult> fire(final BusinessEntityHolder businessEntity, final WebdpRule.RuleFiringContext context) {
        List<ValidationResult> result = doFire(businessEntity, context);
        // A null from doFire becomes a new empty list, so callers of fire can iterate the result
        // without a null check.
        if (result == null) {
            result = new ArrayList<ValidationResult>(0);
        }
        return result;
    }

    public abstract List<ValidationResult> doFire(BusinessEntityHolder businessEntity, WebdpRule.RuleFiringContext context);

    @Override
    public ValidationResult validateRule(
        final String ruleContent, final BusinessEntityHolder businessEntity,
        final WebdpRule.RuleFiringContext context) {
        // Ignores its arguments and returns null.
        return null;
    }


}
