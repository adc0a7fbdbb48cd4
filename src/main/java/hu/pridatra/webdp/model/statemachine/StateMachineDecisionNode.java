/*
 * Represents a node whose outgoing path is chosen by a rule that is referenced by name, and
 * reports itself to the UI as an inactive DECISION node.
 */
package hu.pridatra.webdp.model.statemachine;

import com.google.common.collect.Maps;

import hu.pridatra.webdp.model.annotation.RuleReferenceMethod;
import hu.pridatra.webdp.model.annotation.RuleReferenced;
import hu.pridatra.webdp.util.Assert;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

@RuleReferenced
public class StateMachineDecisionNode extends StateMachineNode {

	private String decisionRuleReferenceName;
	
	public StateMachineDecisionNode() {

	}

	public StateMachineDecisionNode(String id, String nameUniv, List<StateMachineTransition> transitions, String decisionRuleReferenceName,
			BigDecimal posX, BigDecimal posY) {
		super(id, nameUniv, transitions, posX, posY);
		
		this.decisionRuleReferenceName = decisionRuleReferenceName;

		// The check runs after the assignment, so a null rule reference makes the constructor
		// throw; the no-argument constructor and the setter do no such check.
		Assert.notNull(decisionRuleReferenceName, "Decision ruleId must be not null!");
	}

	@RuleReferenceMethod(referenceDataType = RuleReferenceMethod.ReferenceDataType.REFERENCE_NAME, referenceType = RuleReferenceMethod.ReferenceType.STATE_MACHINE_DECISION_NODE_RULE)
	public String getDecisionRuleReferenceName() {
		return decisionRuleReferenceName;
	}

	@Override
	public Map<String, Object> getUIConfig() {
		Map<String, Object> params = Maps.newHashMap();
		// A decision node is always reported as inactive, unlike the composite state, which
		// reports its own active flag.
		params.put("active", false);
		params.put("type","DECISION");
        return params;
	}

	public void setDecisionRuleReferenceName(String decisionRuleReferenceName) {
		this.decisionRuleReferenceName = decisionRuleReferenceName;
	}

	
}
