/*
 * Supplies the save and delete operations and the UI rules for rule entities. Each one comes from
 * a factory method that returns a new anonymous object overriding a single hook. Save and delete
 * fetch the RuleDataManager from EJBHelper on every call and pass it the entity with the
 * operation's execution context. The UI rules look only at the entity's structure type or rule
 * type: two logical rules answer yes or no, two decision rules pick an edit page name, and one
 * validation rule reports why parameters cannot be modified.
 */
package hu.pridatra.webdp.ejb.admin;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.ruledata.RuleDataManager;
import hu.pridatra.webdp.ejb.ruleexecutor.UIRule;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.StaticDecisionRule;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.StaticLogicalRule;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.StaticValidationRule;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.annotation.UIRuleContainer;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.model.common.RuleType;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.rule.RuleEntityTransition;
import hu.pridatra.webdp.model.rule.RuleEntityType;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;
import java.util.List;

@BusinessMethodContainer(businessEntityClass = RuleEntity.class)
@UIRuleContainer(businessEntityClass = RuleEntity.class)
public class RuleEntityBusinessMethods implements Serializable {

	@BusinessMethodDescriptor(
			methodKey = "saveBusinessEntityMethod",
			type = BusinessMethodType.OPERATION,
			nameUniv = "wdp/50"
	)
	WebdpOperationMethod<RuleEntity, RuleEntity> saveRuleEntity() {
		return new WebdpOperationMethod<RuleEntity, RuleEntity>("saveBusinessEntityMethod") {
			@Override
			protected RuleEntity doProcess(RuleEntity input) {
				// converting a decision table to a technical rule drops its table structure
				if (RuleEntityTransition.convertDecisionTableToTechnical.name().equals(getExecutionContext().getTransitionExecutionContext().getTransitionId())) {
					input.setStructureType(RuleEntityType.TechnicalRule);
					input.setDecisionTableStructureXML(null);
				}
				// Returns the entity the manager hands back, not the input object.
				return ((RuleDataManager) EJBHelper.getInstance().getEjb(RuleDataManager.class)).saveRule(input, getExecutionContext());
			}

		};
	}


	@BusinessMethodDescriptor(
			methodKey = "deleteBusinessEntityMethod",
			type = BusinessMethodType.OPERATION,
			nameUniv = "wdp/80",
			confirmationRequired = true,
			confirmationMessageUniv = "wdp/areYouSureDelete"
	)
	WebdpOperationMethod<Void, RuleEntity> deleteBusinessEntity() {
		return new WebdpOperationMethod<Void, RuleEntity>("deleteBusinessEntityMethod") {
			@Override
			protected Void doProcess(RuleEntity ruleEntity) {
				// A null entity skips the manager call, so deleting nothing does nothing and still
				// returns null.
				if (ruleEntity != null) {
					((RuleDataManager) EJBHelper.getInstance().getEjb(RuleDataManager.class)).deleteRule(ruleEntity, getExecutionContext());
				}
				return null;
			}
		};
	}

	@UIRule(
			name = "isDecisionTableRule",
			univ = 1L
	)
	public WebdpRule<?> isDecisionTableRule() {
		return new StaticLogicalRule() {
			@Override
			public Boolean fire(BusinessEntityHolder businessEntity, RuleFiringContext context) {
				RuleEntity rule = (RuleEntity) businessEntity;
				// This is an identity comparison on the enum, so a null structure type gives
				// false.
				return rule.getStructureType() == RuleEntityType.DecisionTableRule;
			}
		};
	}

	@UIRule(
			name = "rulePageDecisionRule",
			univ = 1L
	)
	public WebdpRule<?> rulePageDecisionRule() {
		return new StaticDecisionRule() {

			@Override
			public String fire(BusinessEntityHolder businessEntity, RuleFiringContext context) {
				RuleEntity rule = (RuleEntity) businessEntity;
				// A null structure type makes this switch throw NullPointerException. Any type not
				// listed falls to the default, which is the same page a technical rule gets.
				switch (rule.getStructureType()) {
					case DecisionTableRule:
						return "RuleDecisionTableEditPage";
					case TechnicalRule:
						return "NormalRuleEditPage";
					case FileBasedRule:
						return "NormalFileBasedRuleEditPage";
					default:
						return "NormalRuleEditPage";
				}
			}
		};
	}

	@UIRule(
			name = "ruleViewPageDecisionRule",
			univ = 1L
	)
	public WebdpRule<?> ruleViewPageDecisionRule() {
		return new StaticDecisionRule() {

			@Override
			public String fire(BusinessEntityHolder businessEntity, RuleFiringContext context) {
				RuleEntity rule = (RuleEntity) businessEntity;
				// Unlike the edit-page rule, a decision table opens the table-parameter page here.
				// The constant-first equals sends a null structure type to the normal page instead
				// of throwing.
				if (RuleEntityType.DecisionTableRule.equals(rule.getStructureType())) {
					return "RuleModifyTableParamsEditPage";
				}
				if (RuleEntityType.FileBasedRule.equals(rule.getStructureType())) {
					return "NormalFileBasedRuleEditPage";
				} else {
					return "NormalRuleEditPage";
				}
			}
		};
	}

	@UIRule(
			name = "ruleModifyParamRule",
			univ = 1L
	)
	public WebdpRule<?> ruleModifyParamRule() {
		return new StaticValidationRule(){
			@Override
			public List<ValidationResult> doFire(BusinessEntityHolder businessEntity, RuleFiringContext context) {
				RuleEntity rule = (RuleEntity) businessEntity;
				// The checks run in order, so a rule that is not a decision table reports only the
				// type message even when its XML is also null. Each failure yields a one-element
				// list.
				if (!RuleEntityType.DecisionTableRule.equals(rule.getStructureType())) {
					return  Lists.newArrayList(new ValidationResult("wdp/param_only_decision_rule"));
				}
				if (rule.getDecisionTableStructureXML() == null) {
					return Lists.newArrayList(new ValidationResult("wdp/decTableStructXmlIsNull"));
				}
				// When both checks pass, the rule returns null rather than an empty list.
				return null;
			}
		};
	}
	
	@UIRule(
			name = "isNotFunctionContainerRule",
			univ = 1L
	)
	public WebdpRule<?> isNotFunctionContainerRule() {
		return new StaticLogicalRule() {
			@Override
			public Boolean fire(BusinessEntityHolder businessEntity, RuleFiringContext context) {
				RuleEntity rule = (RuleEntity) businessEntity;
				// A null rule type counts as not a function container and gives true.
				return rule.getType() != RuleType.FUNCTION_CONTAINER;
			}
		};
	}


}
