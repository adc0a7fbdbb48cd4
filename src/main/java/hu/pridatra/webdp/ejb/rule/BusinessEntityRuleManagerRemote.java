package hu.pridatra.webdp.ejb.rule;

import hu.pridatra.webdp.ejb.rule.exception.RuleValidationException;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;

import java.util.List;

/**
 * Exposes the interface of a business entity based rule manager component.
 *
 */
public interface BusinessEntityRuleManagerRemote {

    /**
     * Fires a rule on the entities and stores the result in the given result list.
     *
     * @param rule     the rule to be fired
     * @param entities the entities list to be processed
     * @param result   the result collection
     */
    void fireRule(String rule, List<? extends BusinessEntityHolder> entities, List<Object> result);

    /**
     * Validates a rule, if it is not correct a <code>RuleValidationException</code> is thrown.
     *
     * @param ruleContent the rule to be validated
     * @throws hu.pridatra.webdp.ejb.rule.exception.RuleValidationException
     *          if the given rule is not correct
     */
    void validateRule(String ruleContent) throws RuleValidationException;
}
