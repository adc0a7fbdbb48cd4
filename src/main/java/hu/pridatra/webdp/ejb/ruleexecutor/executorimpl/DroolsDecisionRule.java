package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl;

import hu.pridatra.webdp.ejb.rule.BusinessEntityRuleManager;
import hu.pridatra.webdp.ejb.ruleexecutor.DecisionRule;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.util.rule.DecisionRuleResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Drools Decision Rule object. It implements Decision Rule interface.
 */
public class DroolsDecisionRule extends DroolsRule<String> implements DecisionRule {

    /**
     * Constructor
     *
     * @param ruleName rule name
     * @param businessEntityRuleManager businessEntity rule mangager
     */
    public DroolsDecisionRule(String ruleName, BusinessEntityRuleManager businessEntityRuleManager) {
        super(ruleName, businessEntityRuleManager);
    }

    /**
     * Start the rule for the given businessEntity and context. Returns with the rule fire result.
     *
     * @param businessEntity businessEntity parameter
     * @param context context parameter
     * @return rule fire result
     */
    @Override
    public String fire(BusinessEntityHolder businessEntity, WebdpRule.RuleFiringContext context) {
        // The DecisionRuleResult holder is passed in the result list so the fired rules can write
        // the decision into it. Its value is read after fireRule returns.
        List<Object> result = new ArrayList<>();
        DecisionRuleResult decisionResult = new DecisionRuleResult();
        result.add(decisionResult);
        getBusinessEntityRuleManager().fireRule(getName(), Collections.singletonList(businessEntity), result);
        return decisionResult.getValue();
    }

}
