/*
 * Collects the entities a state machine entity depends on by extending the base walker's result
 * with references found by parsing the state machine XML. getRelatedEntities loads the business
 * entity's transition configurations and state code elements once, then
 * getReferencesFromStatemachineXml walks the parsed transitions and states and, when
 * isRuleSearch() is true, also human tasks and decision nodes. Identifiers from the XML are
 * resolved against those preloaded lists by reference name through the small lookup helpers.
 * isRuleSearch() and the call type decide which references are gathered.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.walker;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.XStreamException;

import hu.pridatra.webdp.api.repository.Repository;
import hu.pridatra.webdp.api.rule.search.RuleReferencedWithEntityDescriptor;
import hu.pridatra.webdp.api.statemachine.ToTransitionConfiguration;
import hu.pridatra.webdp.ejb.configuration.transfer.CallType;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.UniversalLanguage;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.component.PageEntity;
import hu.pridatra.webdp.model.humantask.HumanTask;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineDecisionNode;
import hu.pridatra.webdp.model.statemachine.StateMachineEditorUtil;
import hu.pridatra.webdp.model.statemachine.StateMachineEntity;
import hu.pridatra.webdp.model.statemachine.StateMachineState;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.statemachine.TransitionConfigurationEntity;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;
import hu.pridatra.webdp.util.StringUtils;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Smart relation walker, which walks through the XML information inside the state machine and tries to collect the
 * additional entities.
 */
public class StateMachineRelationWalker extends EntityRelationWalker<StateMachineEntity> {

	public StateMachineRelationWalker(Repository repository) {
		super(repository);
	}

	public StateMachineRelationWalker(Repository repository, CallType callType) {
		super(repository, callType);
	}

	@Override
	public Collection<Object> getRelatedEntities(StateMachineEntity e) {

		// Both lists are loaded before parsing so that each transition and state is matched
		// against an in-memory list instead of querying the repository once per node.
		Collection<TransitionConfigurationEntity> transitionConfigs =
				getRepository().getTransitionConfigurations(e.getBusinessEntityDescriptor());
		List<CodeElement> states =
				getRepository().getStateEntitiesForBusinessEntity(e.getBusinessEntityDescriptor());
		// The base walker's entities come first; XML references are appended to this same
		// collection.
		Collection<Object> result = super.getRelatedEntities(e);

		// Missing or empty XML skips parsing, so only the base walker's entities are returned.
		if (!StringUtils.isEmpty(e.getStateMachineXML())) {
			result.addAll(getReferencesFromStatemachineXml(e, e.getStateMachineXML(), transitionConfigs,
					states));
		}

		return result;
	}

	/**
	 * This method parses the state machine structure for possible in-app references. The following entities
	 * are considered as references:
	 * <ul>
	 * <li>
	 * <b>Transitions</b>
	 * </li>
	 * <ul>
	 * <li>UniversalLanguage for the transition names</li>
	 * <li>TransitionConfigurationEntity for the transition configuration, only if it's a valid reference</li>
	 * </ul>
	 * <li>
	 * <b>States</b>
	 * </li>
	 * <ul>
	 * <li>UniversalLanguage for the state names</li>
	 * <li>PageEntity for the default page</li>
	 * <li>RuleEntity for the page selector rule</li>
	 * <li>CodeElement for the state representation, only for configuration checks</li>
	 * </ul>
	 * </ul>
	 * .
	 * @param stateMachineEntity state machine entity
	 * @param xml the xml configuration can be passed externally
	 * @return an entity list
	 */
	@SuppressWarnings("CheckStyle")
	private List<Object> getReferencesFromStatemachineXml(StateMachineEntity stateMachineEntity, String xml,
			Collection<TransitionConfigurationEntity> transitionConfigs, List<CodeElement> states) {

		// The descriptor id is used for page lookups and as the owner id of every rule reference
		// wrapper built below.
		BusinessEntityDescriptor entityDescriptor = stateMachineEntity.getBusinessEntityDescriptor();

		List<Object> result = Lists.newArrayList();
		try {
			// Throws XStreamException on malformed XML, which is caught at the end of the method.
			StateMachine stateMachineStructure = StateMachineEditorUtil.fromStateMachineXml(xml);

			// collect transitions
			for (StateMachineTransition transition : stateMachineStructure.getOwnTransitions()) {

				// Language texts for names are gathered only outside rule search.
				if (!isRuleSearch()) {
					// universal language for the transition name
					if (transition.getNameUniv() != null) {
						// The transition stores only the id of its name text; an id with no
						// matching entry adds nothing.
						UniversalLanguage univ = getRepository().getUnivById(transition.getNameUniv());
						if (univ != null) {
							result.add(univ);
						}
					}
				}

				// configurations

				TransitionConfiguration transitionConfiguration = transition.getConfiguration();
				if (transitionConfiguration != null) {
					// The configuration's id is compared with the reference names of the preloaded
					// configurations, so an id that matches none of them is not added.
					TransitionConfigurationEntity transitionConfig =
							getBusinessConfig(transitionConfigs, transitionConfiguration.getId());
					if (transitionConfig != null) {
						// In rule search the matched configuration is added twice: once converted
						// into a rule reference wrapper and once as the entity itself.
						if (isRuleSearch()) {
							addToResult(result, new RuleReferencedWithEntityDescriptor(
									ToTransitionConfiguration.convert(transitionConfig),
									entityDescriptor.getId()), stateMachineEntity);
						}
						result.add(transitionConfig);
					}
				}
			}

			// Loaded once before the state loop and used for the page selector rule lookups.
			List<RuleEntity> rules = getRepository().getRulesForBusinessEntity(entityDescriptor);

			// collect states
			for (StateMachineState state : stateMachineStructure.getStates()) {
				if (!isRuleSearch()) {
					// state name
					if (state.getNameUniv() != null) {
						UniversalLanguage univ = getRepository().getUnivById(state.getNameUniv());
						if (univ != null) {
							// The state is passed to addToResult along with the language entry.
							addToResult(result, univ, state);
						}
					}
				}

				// State code elements are added only for the CONFIG_CHECK call type, matched by
				// reference name against the preloaded states.
				if (state.getId() != null && CallType.CONFIG_CHECK.equals(getCallType())) {
					CodeElement stateEntity = getState(states, state.getId());
					if (stateEntity != null) {
						result.add(stateEntity);
					}
				}

				// pages
				if (StringUtils.isNotEmpty(state.getPageId())) {
					// Pages are looked up by name within the business entity and, unlike page
					// selector rules, are collected in rule search too.
					PageEntity page = getRepository().getPageEntityByName(entityDescriptor.getId(),
							state.getPageId());
					if (page != null) {
						result.add(page);
					}
				}
				if (!isRuleSearch()) {
					// page selector rules
					if (StringUtils.isNotEmpty(state.getPageRuleId())) {
						// A rule id with no matching reference name yields null and adds nothing.
						RuleEntity pageSelectorRule = getRule(state.getPageRuleId(), rules);
						if (pageSelectorRule != null) {
							result.add(pageSelectorRule);
						}
					}
				}

			}

			// A second pass over the states, run only in rule search, wraps every state and every
			// decision node as a rule reference, while a human task is wrapped only if its
			// modifier rule is set.
			if (isRuleSearch()) {
				// states
				for (StateMachineState state : stateMachineStructure.getStates()) {
					addToResult(result,
							new RuleReferencedWithEntityDescriptor(state, entityDescriptor.getId()),
							stateMachineEntity);
					// human task modifier rules
					for (HumanTask humanTask : state.getHumanTasks()) {
						if (humanTask.getModifierRule() != null) {
							addToResult(result,
									new RuleReferencedWithEntityDescriptor(humanTask, entityDescriptor.getId()),
									stateMachineEntity);
						}
					}
				}

				// decision node
				for (StateMachineDecisionNode decisionNode : stateMachineStructure.getDecisionNodes()) {
					addToResult(result,
							new RuleReferencedWithEntityDescriptor(decisionNode, entityDescriptor.getId()),
							stateMachineEntity);
				}
			}

		}
		catch (XStreamException e) {
			// unparsable state machine XML, the references collected so far are returned
		}

		// After a parse failure this holds whatever was gathered before the exception.
		return result;
	}

	/**
	 * Returns the first configuration whose reference name equals configId, so with duplicates the
	 * earliest wins; a null id returns null without scanning.
	 */
	private TransitionConfigurationEntity getBusinessConfig(Collection<TransitionConfigurationEntity> configs,
			String configId) {
		if (configId == null) {
			return null;
		}
		for (TransitionConfigurationEntity config : configs) {
			if (configId.equals(config.getReferenceName())) {
				return config;
			}
		}
		return null;
	}

	/**
	 * Same first-match lookup as getBusinessConfig, over the state code elements.
	 */
	private CodeElement getState(List<CodeElement> states, String stateId) {
		if (stateId == null) {
			return null;
		}
		for (CodeElement state : states) {
			if (stateId.equals(state.getReferenceName())) {
				return state;
			}
		}
		return null;
	}

	/**
	 * There is no null check on ruleId; the only caller checks isNotEmpty first.
	 */
	private RuleEntity getRule(String ruleId, List<RuleEntity> rules) {
		for (RuleEntity rule : rules) {
			if (ruleId.equals(rule.getReferenceName())) {
				return rule;
			}
		}
		return null;
	}

    @Override
    protected Set<Class<?>> searchForModifiedEntity(Date activationTime,
                                                    Long configVersionRevNumber) throws EntityModifiedException {

        // The check for StateMachineEntity is delegated to the helper; anything it throws
        // propagates to the caller, otherwise null is returned.
        ConfigModifiedSearchHelper.moduleSpecificEntityModified(StateMachineEntity.class,
                activationTime, configVersionRevNumber);

        return null;
    }
}
