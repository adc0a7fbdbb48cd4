/*
 * Checks a state machine entity's stored XML definition by appending four steps to the inherited
 * validation steps. The definition must be present, every transition's configuration reference
 * must still resolve, every state's page and page rule references must still resolve, and no cycle
 * of automatic transitions may exist. The last three steps each parse the XML themselves with
 * StateMachineEditorUtil and fetch their EJB managers through EJBHelper only when needed. Each
 * step returns at most one ValidationMessage, stopping at the first problem it finds. A step
 * returns null when it finds nothing, or when parsing throws an XStreamException.
 */
package hu.pridatra.webdp.ejb.configcheck.validators;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.XStreamException;

import hu.pridatra.webdp.api.pagetemplatemanagement.PageTemplateDataManager;
import hu.pridatra.webdp.api.ruledata.RuleDataManager;
import hu.pridatra.webdp.api.statemachine.config.TransitionConfigurationDataManager;
import hu.pridatra.webdp.ejb.configcheck.ConfigValidator;
import hu.pridatra.webdp.ejb.configcheck.Severity;
import hu.pridatra.webdp.ejb.configcheck.ValidationConfig;
import hu.pridatra.webdp.ejb.configcheck.ValidationContext;
import hu.pridatra.webdp.ejb.configcheck.ValidationMessage;
import hu.pridatra.webdp.ejb.configcheck.ValidationStep;
import hu.pridatra.webdp.ejb.configcheck.ValidationType;
import hu.pridatra.webdp.ejb.configcheck.ValidationUtils;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.component.PageEntity;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineCompositeState;
import hu.pridatra.webdp.model.statemachine.StateMachineEditorUtil;
import hu.pridatra.webdp.model.statemachine.StateMachineEntity;
import hu.pridatra.webdp.model.statemachine.StateMachineNode;
import hu.pridatra.webdp.model.statemachine.StateMachineState;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.statemachine.TransitionConfigurationEntity;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.StringUtils;

import java.util.List;

public class StateMachineValidator extends ConfigValidator<StateMachineEntity> {

	public StateMachineValidator(ValidationConfig validationConfig) {
		super(validationConfig);
	}

	@Override
	public List<ValidationStep<StateMachineEntity>> getValidationSteps() {
		// The inherited steps stay first and the four steps added here follow in this order, so
		// the base checks come before the state machine checks.
		List<ValidationStep<StateMachineEntity>> validationSteps = super.getValidationSteps();
		validationSteps.add(CHECK_CONFIG_EXISTS);
		validationSteps.add(CHECK_TRANSITION_CONFIGS);
		validationSteps.add(CHECK_STATES);
		validationSteps.add(CHECK_CIRCLES);
		return validationSteps;
	}

	private ValidationStep<StateMachineEntity> CHECK_CONFIG_EXISTS =
			new ValidationStep<StateMachineEntity>("CHECK_CONFIG_EXISTS", getValidationConfig()) {
				@Override
				public ValidationMessage execute(StateMachineEntity e, ValidationContext context) {
					// Only an absent or empty definition is reported here; malformed XML is not
					// reported by any step, because the parsing steps below swallow
					// XStreamException.
					if (StringUtils.isEmpty(e.getStateMachineXML())) {
						return new ValidationMessage(ValidationType.OWN, Severity.ERROR,
								"wdp/configCheckValidationNotConfigured", ValidationUtils.generateViewLink(e), null);
					}
					return null;
				}
			};

	private ValidationStep<StateMachineEntity> CHECK_TRANSITION_CONFIGS =
			new ValidationStep<StateMachineEntity>("CHECK_TRANSITION_CONFIGS", getValidationConfig()) {
				@Override
				public ValidationMessage execute(StateMachineEntity e, ValidationContext context) {
					if (StringUtils.isNotEmpty(e.getStateMachineXML())) {
						try {
							// The XML is parsed again in each step, so no parsed structure is
							// shared between steps.
							StateMachine stateMachine = StateMachineEditorUtil.fromStateMachineXml(e.getStateMachineXML());
							// Transitions without a configuration are skipped. For the others the
							// configuration is looked up by this state machine's id together with
							// the configuration id, and the first one that no longer exists ends
							// the step with an error.
							for (StateMachineTransition stateMachineTransition : stateMachine.getAllTransitions()) {
								if (stateMachineTransition.getConfiguration() != null) {
									TransitionConfigurationDataManager transitionConfigurationDataManager =
											(TransitionConfigurationDataManager) EJBHelper.getInstance()
													.getEjb(TransitionConfigurationDataManager.class);
									TransitionConfigurationEntity tcEntity = transitionConfigurationDataManager
											.getTransitionConfiguration(e.getId(), stateMachineTransition.getConfiguration().getId());
									if (tcEntity == null) {
										return new ValidationMessage(ValidationType.DELETED_REFERENCE, Severity.ERROR,
												"wdp/configCheckValidationTransWithDeletedTC",
												ValidationUtils.generateViewLink(e), null);
									}
								}
							}
						} catch (XStreamException exception) {
							// Unparseable XML yields no message from this step.
							return null;
						}
					}
					return null;
				}
			};

	private ValidationStep<StateMachineEntity> CHECK_STATES =
			new ValidationStep<StateMachineEntity>("CHECK_STATES", getValidationConfig()) {
				@Override
				public ValidationMessage execute(StateMachineEntity e, ValidationContext context) {
					if (StringUtils.isNotEmpty(e.getStateMachineXML())) {
						try {
							StateMachine stateMachine = StateMachineEditorUtil.fromStateMachineXml(e.getStateMachineXML());
							for (StateMachineState stateMachineState : stateMachine.getStates()) {
								// A state's page id is resolved through a by-name lookup scoped to
								// the entity's business entity descriptor id; an empty id means
								// the state has no page and it is not checked.
								if (StringUtils.isNotEmpty(stateMachineState.getPageId())) {
									PageTemplateDataManager pageTemplateDataManager =
											(PageTemplateDataManager) EJBHelper.getInstance()
													.getEjb(PageTemplateDataManager.class);
									PageEntity page = pageTemplateDataManager.getPageEntityByName(
											e.getBusinessEntityDescriptor().getId(), stateMachineState.getPageId());
									if (page == null) {
										return new ValidationMessage(ValidationType.DELETED_REFERENCE, Severity.ERROR,
												"wdp/configCheckValidationStateWithDeletedPage",
												ValidationUtils.generateViewLink(e), null);
									}
								}
								// The page rule is checked even when the page check passed, but
								// the first missing page or rule returns at once, so later states
								// go unchecked.
								if (StringUtils.isNotEmpty(stateMachineState.getPageRuleId())) {
									RuleDataManager ruleDataManager =
											(RuleDataManager) EJBHelper.getInstance()
													.getEjb(RuleDataManager.class);
									// The descriptor is cast to BusinessEntityHolder, so this
									// lookup requires the descriptor to implement that interface.
									RuleEntity rule = ruleDataManager.getRuleEntity((BusinessEntityHolder) e.getBusinessEntityDescriptor(), stateMachineState.getPageRuleId());
									if (rule == null) {
										return new ValidationMessage(ValidationType.DELETED_REFERENCE, Severity.ERROR,
												"wdp/configCheckValidationStateWithDeletedPageRule",
												ValidationUtils.generateViewLink(e), null);
									}
								}
							}
						} catch (XStreamException exception) {
							return null;
						}
					}
					return null;
				}
			};

	private ValidationStep<StateMachineEntity> CHECK_CIRCLES =
			new ValidationStep<StateMachineEntity>("CHECK_CIRCLES", getValidationConfig()) {
				@Override
				public ValidationMessage execute(StateMachineEntity e, ValidationContext context) {
					if ("SeniorOfficialMainStateMachine".equals(e.getReferenceName())) {
						System.out.println("");
					}
					try {
						// Unlike the other parsing steps, only null is tested here, so an empty
						// string still reaches the parser; an XStreamException there produces no
						// message.
						if (e.getStateMachineXML() != null
								&& checkCircles(StateMachineEditorUtil.fromStateMachineXml(e.getStateMachineXML()))) {
							return new ValidationMessage(ValidationType.OWN, Severity.ERROR,
									"wdp/configCheckValidationStateMachineStructureCircle",
									ValidationUtils.generateViewLink(e), null);
						}
					} catch (XStreamException exception) {
						return null;
					}
					return null;
				}

				// Looks for a cycle of automatic transitions in the structure and its composite sub-structures
				private boolean checkCircles(StateMachine structure) {
					// Every own node is used as a start node with a fresh visited list, so a cycle
					// is found from any node that lies on it. Composite states are then searched
					// recursively through the sub-structure stored under the node's id, and a
					// missing sub-structure is skipped.
					for (StateMachineNode stateMachineNode : structure.getOwnNodes()) {
						if (checkCircles(stateMachineNode, stateMachineNode, Lists.<StateMachineNode>newArrayList())) {
							return true;
						}
						if (stateMachineNode instanceof StateMachineCompositeState) {
							StateMachine subStructure = structure.getCompositeStateStructures().get(stateMachineNode.getId());
							if (subStructure != null && checkCircles(subStructure)) {
								return true;
							}
						}
					}
					return false;
				}

				private boolean checkCircles(StateMachineNode nodeToBeChecked, StateMachineNode currentNode, List<StateMachineNode> visitedNodes) {
					// This is a depth-first search along automatic transitions. The visited list
					// stops revisits, so a loop that does not return to the start node, such as A
					// to B to C to B when starting at A, ends with false; that loop is found
					// instead when B is the start node.
					if (!visitedNodes.contains(currentNode)) {
						visitedNodes.add(currentNode);
						for (StateMachineTransition stateMachineTransition : currentNode.getTransitions()) {
							// Manual transitions are not followed, so a cycle that needs any
							// non-automatic transition is not reported.
							if (stateMachineTransition.isAuto()) {
								StateMachineNode dstNode = stateMachineTransition.getFinalNode();
								// Example: with auto transitions A to B and B to A, a search
								// starting at A visits A and follows to B. B's transition reaches
								// A, which equals the start node, so true is returned.
								if (dstNode.equals(nodeToBeChecked)) {
									return true;
								}
								if (checkCircles(nodeToBeChecked, dstNode, visitedNodes)) {
									return true;
								}
							}
						}
					}
					return false;
				}
			};

}
