/*
 * Base class that fixes validateRule for CalculationRule implementations and leaves every other
 * CalculationRule method to subclasses.
 */
package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl;

import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.rule.CalculationRule;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.validation.ValidationResult;

public abstract class StaticCalculationRule implements CalculationRule {

    public ValidationResult validateRule(
        final String ruleContent, final BusinessEntityHolder businessEntity,
        final WebdpRule.RuleFiringContext context) {
        // Ignores the rule content, entity and context, and returns null.
        return null;
    }

}
