/*
 * Business configuration that holds a single calculation rule id. Its getter is marked as a rule
 * reference whose data is an id of unknown reference type.
 */
package hu.pridatra.webdp.model.statemachine.config;

import hu.pridatra.webdp.model.annotation.RuleReferenceMethod;
import hu.pridatra.webdp.model.annotation.RuleReferenced;

@RuleReferenced
public class RuleConfiguration extends BusinessConfiguration {

    private String calculationRuleId;

    @RuleReferenceMethod(referenceDataType = RuleReferenceMethod.ReferenceDataType.ID, referenceType = RuleReferenceMethod.ReferenceType.UNKNOWN)
    public String getCalculationRuleId() {
        return calculationRuleId;
    }

    public void setCalculationRuleId(String calculationRuleId) {
        this.calculationRuleId = calculationRuleId;
    }
}
