/*
 * Base class that fixes validateRule for LogicalRule implementations and leaves every other
 * LogicalRule method to subclasses.
 */
package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl;

import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.rule.LogicalRule;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.validation.ValidationResult;

public abstract class StaticLogicalRule implements LogicalRule {

    @Override
    public ValidationResult validateRule(final String ruleContent, final BusinessEntityHolder businessEntity,
        final WebdpRule.RuleFiringContext context) {
        // Ignores the rule content, entity and context, and returns null.
        return null;
    }

}
