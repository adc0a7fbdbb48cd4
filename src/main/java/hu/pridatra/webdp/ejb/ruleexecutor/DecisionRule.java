package hu.pridatra.webdp.ejb.ruleexecutor;

import hu.pridatra.webdp.model.rule.WebdpRule;

/**
 * Interface of Decision Rule.
 */
public interface DecisionRule extends WebdpRule<String> {

}
