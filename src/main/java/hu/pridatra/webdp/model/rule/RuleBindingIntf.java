/*
 * Serializable contract for an object that holds a rule id and an Integer priority, both readable
 * and settable.
 */
package hu.pridatra.webdp.model.rule;

import java.io.Serializable;

public interface RuleBindingIntf extends Serializable {
    String getRuleId();

    void setRuleId(String ruleId);

    Integer getPriority();

    void setPriority(Integer priority);
}
