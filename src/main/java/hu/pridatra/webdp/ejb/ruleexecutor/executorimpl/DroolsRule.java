package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl;

import hu.pridatra.webdp.ejb.rule.BusinessEntityRuleManager;
import hu.pridatra.webdp.ejb.rule.exception.RuleValidationException;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.validation.ValidationResult;

/**
 * Abstract Drools based rule object.
 *
 * @param <T> result type
 */
public abstract class DroolsRule<T> implements WebdpRule<T> {

    /**
     * BusinessEntityRuleManager object instance
     */
    private final BusinessEntityRuleManager businessEntityRuleManager;

    /**
     * Rule name
     */
    final String ruleName;

    /**
     * Constructor
     *
     * @param ruleName rule name
     * @param businessEntityRuleManager businessEntity rule mangager
     */
    public DroolsRule(String ruleName, BusinessEntityRuleManager businessEntityRuleManager) {
        this.ruleName = ruleName;
        this.businessEntityRuleManager = businessEntityRuleManager;
    }

    /**
     * Return with the rule name
     *
     * @return the rule name
     */
    public String getName() {
        return ruleName;
    }

    /**
     * Return with the BusinessEntityRuleManager object by this DroolsRule
     *
     * @return a BusinessEntityRuleManager object
     */
    public BusinessEntityRuleManager getBusinessEntityRuleManager() {
        return businessEntityRuleManager;
    }

    /**
     * Returns null when the rule content is accepted. A RuleValidationException becomes a
     * "wdp/invalid_rule" result that carries its message. Any other exception propagates.
     */
    @Override
    public ValidationResult validateRule(String ruleContent, BusinessEntityHolder businessEntity, WebdpRule.RuleFiringContext context) {
        try {
            businessEntityRuleManager.validateRule(ruleContent);
            return null;
        } catch (RuleValidationException e) {
            return new ValidationResult("wdp/invalid_rule", new Object[]{e.getMessage()});
        }
    }
}
