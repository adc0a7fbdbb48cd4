/*
 * Adapts a state machine that is being copied to another business entity descriptor. It clears
 * page references, points transition configurations and operation post functions at the machine's
 * own descriptor, and drops or rewrites rules, post functions, reports and relations that fail the
 * source/target checks. The child, parent and other-entity methods each start with
 * baseModifyStateMachineForCopy and then recurse into composite sub-machines, which take the
 * parent's descriptor id, reference name and display name and lose their entity id. The
 * other-entity path also finds or creates a states code base with code elements for the target's
 * root descriptor, and keeps only save/delete post functions. All lookups and saves go through
 * managers obtained from EJBHelper.
 */
package hu.pridatra.webdp.ejb.statemachine;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.report.ReportManager;
import hu.pridatra.webdp.api.ruledata.RuleDataManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.api.webdpbusinessmethod.WebdpBusinessMethodManager;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.humantask.HumanTask;
import hu.pridatra.webdp.model.report.ReportIntf;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineNode;
import hu.pridatra.webdp.model.statemachine.StateMachineState;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.statemachine.config.Function;
import hu.pridatra.webdp.model.statemachine.config.FunctionType;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Utility class for state machine copy
 *
 */
public final class StateMachineCopyUtil {

	/**
	 * Key in a function's parameter map that holds a comma-separated list of quoted relation names
	 * for RELATIONS_STATE_TRIGGER functions; getParameterValues reads it and accessFunction writes
	 * the filtered list back.
	 */
	private final static String RELATIONS_STATE_TRIGGER_PARAMETER_NAME = "relationsToRefresh";

	/**
	 * Private constructor: every member is static, so no instance is ever created.
	 */
	private StateMachineCopyUtil() {
		//  utility class
	}

	/**
	 * Modify own state machine when copy. Currently does nothing.
	 *
	 * @param stateMachine the state machine to modify for copy
	 * @param sourceBusinessEntityDescriptor source entity descriptor
	 * @param targetBusinessEntityDescriptor target entity descriptor
	 */
	public static void modifyOwnStateMachineForCopy(StateMachine stateMachine, BusinessEntityDescriptor sourceBusinessEntityDescriptor,
													BusinessEntityDescriptor targetBusinessEntityDescriptor) {
	}

	/**
	 * Modify state machine when copy.<br/>
	 * Clean states: remove page, remove page rule, remove transitions with web method id, remove HumanTask modifier rule,
	 * other 'incompatible' data by new entity type (by source and target BusinessEntityDescriptor).
	 *
	 * @param stateMachine the state machine to modify for copy
	 * @param sourceBusinessEntityDescriptor source entity descriptor
	 * @param targetBusinessEntityDescriptor target entity descriptor
	 */
	public static void modifyChildStateMachineForCopy(StateMachine stateMachine, BusinessEntityDescriptor sourceBusinessEntityDescriptor,
													  BusinessEntityDescriptor targetBusinessEntityDescriptor) {
		Assert.notNull(stateMachine, "stateMachine must be not null!");

		// Base cleanup runs first, so every transition configuration and operation post function
		// already carries this machine's descriptor id before the pruning below compares operation
		// reference ids with the target's function list.
		baseModifyStateMachineForCopy(stateMachine);
		// Transitions with a web method id are removed before the own transitions are read below,
		// so the pruning loop only visits the transitions that remain.
		deleteWebMethods(stateMachine);

		Collection<StateMachineNode> nodes = stateMachine.getOwnNodes();
		Collection<StateMachineTransition> transitions = stateMachine.getOwnTransitions();
		// The target's functions, reports and relation item properties are fetched once here and
		// handed to accessFunction for every post function, instead of being queried once per
		// transition.
		List<Function> functions = ((WebdpBusinessMethodManager)EJBHelper.getInstance().getEjb(WebdpBusinessMethodManager.class)).getFunctionsByByBusinessEntityDescriptor(targetBusinessEntityDescriptor);
		List<ReportIntf> reports = ((ReportManager)EJBHelper.getInstance().getEjb(ReportManager.class)).getReportsByBusinessEntityDescriptor(targetBusinessEntityDescriptor);
		String[] relationItemProperties = ((BusinessEntityManager)EJBHelper.getInstance().getEjb(BusinessEntityManager.class)).getRelationItemPropertiesOf(targetBusinessEntityDescriptor.getId());
		// remove HumanTask modifier rules (if necessary)
		for (StateMachineNode node : nodes) {
			// Only StateMachineState nodes carry human tasks; other node kinds are passed over.
			if (node instanceof StateMachineState) {
				Set<HumanTask> humanTasks = ((StateMachineState) node).getHumanTasks();
				for (HumanTask humanTask : humanTasks) {
					// A modifier rule is cleared when accessRule rejects it, that is when the
					// source descriptor owns a rule of that name or the target has none; tasks
					// with no modifier rule are left as they are.
					if(StringUtils.isNotEmpty(humanTask.getModifierRule()) && !accessRule(humanTask.getModifierRule(), sourceBusinessEntityDescriptor, targetBusinessEntityDescriptor)) {
						humanTask.setModifierRule(null);
					}
				}
			}
		}
		for (StateMachineTransition transition : transitions) {
			TransitionConfiguration configuration = transition.getConfiguration();
			if (configuration != null) {
				// The precondition goes through the same rule test; once it is cleared, the
				// transition has no precondition.
				if(StringUtils.isNotEmpty(configuration.getPreConditionId()) && !accessRule(configuration.getPreConditionId(), sourceBusinessEntityDescriptor, targetBusinessEntityDescriptor)) {
					configuration.setPreConditionId(null);
				}
				List<Function> postFunctions = configuration.getPostFunctions();
				if (CollectionUtils.isNotEmpty(postFunctions)) {
					// Functions are removed through the iterator, so the list is changed in place
					// while it is being walked.
					Iterator<Function> iterator = postFunctions.iterator();
					while (iterator.hasNext()) {
						Function function = iterator.next();
						// accessFunction can also rewrite the function's parameters (relation or
						// report lists) while it decides; a false result removes the function from
						// the post function list.
						if(!accessFunction(function, sourceBusinessEntityDescriptor, targetBusinessEntityDescriptor, functions, reports, relationItemProperties)) {
							iterator.remove();
						}
					}
				}
			}
		}
		// Each composite sub-machine takes the parent's descriptor id, reference name and display
		// name, has its entity id cleared, and then goes through this same method, so nested
		// composite states are handled at any depth.
		for (StateMachine subStateMachine : stateMachine.getCompositeStateStructures().values()) {
			subStateMachine.setBusinessEntityDescriptorId(stateMachine.getBusinessEntityDescriptorId());
			subStateMachine.setStatMachineEntityId(null);
			subStateMachine.setReferenceName(stateMachine.getReferenceName());
			subStateMachine.setDisplayNameUniv(stateMachine.getDisplayNameUniv());
			modifyChildStateMachineForCopy(subStateMachine, sourceBusinessEntityDescriptor, targetBusinessEntityDescriptor);
		}
	}

	/**
	 * Modify parent state machine when copy.<br/>
	 * Clean states: remove page, remove page rule, other 'incompatible' data by new entity type (by source and target BusinessEntityDescriptor).
	 *
	 * @param stateMachine state machine to modify for copy
	 * @param sourceBusinessEntityDescriptor source entity descriptor
	 * @param targetBusinessEntityDescriptor target entity descriptor
	 */
	public static void modifyParentStateMachineForCopy(StateMachine stateMachine, BusinessEntityDescriptor sourceBusinessEntityDescriptor,
													   BusinessEntityDescriptor targetBusinessEntityDescriptor) {
		Assert.notNull(stateMachine, "stateMachine must be not null!");
		// The parent path does only the base cleanup: unlike the child path, it removes no
		// web-method transitions and prunes no rules or functions.
		baseModifyStateMachineForCopy(stateMachine);
		// Sub-machines are prepared the same way as in the child path before the recursive call.
		for (StateMachine subStateMachine : stateMachine.getCompositeStateStructures().values()) {
			subStateMachine.setBusinessEntityDescriptorId(stateMachine.getBusinessEntityDescriptorId());
			subStateMachine.setStatMachineEntityId(null);
			subStateMachine.setReferenceName(stateMachine.getReferenceName());
			subStateMachine.setDisplayNameUniv(stateMachine.getDisplayNameUniv());
			modifyParentStateMachineForCopy(subStateMachine, sourceBusinessEntityDescriptor, targetBusinessEntityDescriptor);
		}
	}

	/**
	 * Modify state machine by other entity when copy.
	 *
	 * @param stateMachine state machine to modify for copy
	 * @param sourceBusinessEntityDescriptor source entity descriptor
	 * @param targetBusinessEntityDescriptor target entity descriptor
	 * @param executionContext the execution context used for saving
	 */
	public static void modifyOtherEntityStateMachineForCopy(StateMachine stateMachine, BusinessEntityDescriptor sourceBusinessEntityDescriptor,
															BusinessEntityDescriptor targetBusinessEntityDescriptor, MethodExecutionContext executionContext) {
		Assert.notNull(stateMachine, "stateMachine must be not null!");
		// Same opening steps as the child path, followed by code-list work for the states and
		// stricter pruning of the transitions.
		baseModifyStateMachineForCopy(stateMachine);
		deleteWebMethods(stateMachine);

		Collection<StateMachineNode> nodes = stateMachine.getOwnNodes();
		Collection<StateMachineTransition> transitions = stateMachine.getOwnTransitions();

		// create state code base and code elements, set state names
		copyStateMachineState(nodes, sourceBusinessEntityDescriptor, targetBusinessEntityDescriptor, executionContext);

		// delete pre conditions and post functions other than save/delete
		for (StateMachineTransition transition : transitions) {
			TransitionConfiguration configuration = transition.getConfiguration();
			// Every precondition is removed here without any rule lookup, unlike the child path.
			if (configuration != null) {
				// delete precondition
				configuration.setPreConditionId(null);
				// keep only save/delete business entity post functions
				List<Function> postFunctions = configuration.getPostFunctions();
				if (CollectionUtils.isNotEmpty(postFunctions)) {
					Iterator<Function> iterator = postFunctions.iterator();
					while (iterator.hasNext()) {
						Function function = iterator.next();
						// The suffix test keeps only save and delete methods, whatever descriptor
						// id comes before the slash; for example "X/saveBusinessEntityMethod"
						// stays and "X/generateReport" is removed.
						if(!function.getReferenceId().endsWith("/saveBusinessEntityMethod") && !function.getReferenceId().endsWith("/deleteBusinessEntityMethod")) {
							iterator.remove();
						}
					}
				}
			}
		}
		// Each sub-machine runs copyStateMachineState again with the same descriptors; by then the
		// states code base exists, so it is found by reference name rather than created a second
		// time.
		for (StateMachine subStateMachine : stateMachine.getCompositeStateStructures().values()) {
			subStateMachine.setBusinessEntityDescriptorId(stateMachine.getBusinessEntityDescriptorId());
			subStateMachine.setStatMachineEntityId(null);
			subStateMachine.setReferenceName(stateMachine.getReferenceName());
			subStateMachine.setDisplayNameUniv(stateMachine.getDisplayNameUniv());
			modifyOtherEntityStateMachineForCopy(subStateMachine, sourceBusinessEntityDescriptor, targetBusinessEntityDescriptor, executionContext);
		}
	}

	/**
	 * Basic modify stateMachine. Clean states page and page rule, transitions' page and page rule,
	 * and re-point post functions to the state machine's business entity descriptor.
	 *
	 * @param stateMachine stateMachine the state machine to clean
	 */
	public static void baseModifyStateMachineForCopy(StateMachine stateMachine) {
		Assert.notNull(stateMachine, "stateMachine must be not null!");

		Collection<StateMachineNode> nodes = stateMachine.getOwnNodes();
		Collection<StateMachineTransition> transitions = stateMachine.getOwnTransitions();
		// Every state loses its page and page rule, so the copy keeps no page links from the
		// original.
		for (StateMachineNode node : nodes) {
			if (node instanceof StateMachineState) {
				((StateMachineState) node).setPageId(null);
				((StateMachineState) node).setPageRuleId(null);
			}
			for (StateMachineTransition transition : transitions) {
				TransitionConfiguration configuration = transition.getConfiguration();
				if (configuration != null) {
					// The configuration takes the state machine's descriptor id, and each post
					// function then copies that id from the configuration.
					configuration.setBusinessEntityDescriptorId(stateMachine.getBusinessEntityDescriptorId());
					configuration.setPageId(null);
					configuration.setPageRuleId(null);
					List<Function> postFunctions = configuration.getPostFunctions();
					if (CollectionUtils.isNotEmpty(postFunctions)) {
						for (Function function : postFunctions) {
							function.setBusinessEntityDescriptorId(configuration.getBusinessEntityDescriptorId());
							// Unlinks the function from the transition configuration entity it was
							// stored under.
							function.setTransitionConfigurationEntity(null);
							String referenceId = function.getReferenceId();
							if (FunctionType.OPERATION == function.getType() && StringUtils.isNotEmpty(referenceId)) {
								// Only the part after the last slash is kept and the new
								// descriptor id is put in front, e.g. "Old/save" on descriptor
								// "New" becomes "New/save"; with no slash, lastIndexOf gives -1
								// and the whole id is used as the name.
								int index = referenceId.lastIndexOf("/");
								String functionName = referenceId.substring(index + 1);
								function.setReferenceId(function.getBusinessEntityDescriptorId() + "/" + functionName);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns false whenever the source descriptor owns a rule with id "sourceId/name", so a name
	 * found there is never kept; otherwise returns true only when the target descriptor has a rule
	 * of that name, e.g. "S/r" existing rejects "r".
	 */
	private static boolean accessRule(String ruleReferenceName, BusinessEntityDescriptor sourceBusinessEntityDescriptor, BusinessEntityDescriptor targetBusinessEntityDescriptor) {
		RuleDataManager ruleDataManager = (RuleDataManager)EJBHelper.getInstance().getEjb(RuleDataManager.class);
		RuleEntity sourceEntityDescriptorRule = ruleDataManager.findById(sourceBusinessEntityDescriptor.getId()+"/"+ruleReferenceName);
		if(sourceEntityDescriptorRule!=null) {
			return false;
		}
		return ruleDataManager.getRuleEntity(targetBusinessEntityDescriptor.getId(), ruleReferenceName) != null;
	}

	private static boolean accessFunction(Function function, BusinessEntityDescriptor sourceBusinessEntityDescriptor, BusinessEntityDescriptor targetBusinessEntityDescriptor,
										  List<Function> functions, List<ReportIntf> reports, String[] relationItemProperties) {
		// Picks the check by function type; rule-based types go through accessRule using the
		// function's reference id as the rule name.
		switch(function.getType()) {
			case OPERATION:
				return accessOperationFunction(function, sourceBusinessEntityDescriptor, targetBusinessEntityDescriptor, functions, reports);
			case CALCULATION_RULE:
			case VALIDATION_RULE:
				return accessRule(function.getReferenceId(), sourceBusinessEntityDescriptor, targetBusinessEntityDescriptor);
			// Keeps the listed relations that the target has as relation item properties, quotes
			// them again and writes them back, e.g. "\"items\",\"notes\"" with only items in the
			// target becomes "\"items\"" and returns true; if none remain the parameter becomes
			// null and the function is dropped.
			case RELATIONS_STATE_TRIGGER: {
				List<String> relationNames = Lists.newArrayList();
				for(String relationName : getParameterValues(function, RELATIONS_STATE_TRIGGER_PARAMETER_NAME)) {
					if(accessRelation(relationName, sourceBusinessEntityDescriptor, targetBusinessEntityDescriptor, relationItemProperties)) {
						relationNames.add("\""+relationName+"\"");
					}
				}
				if (function.getParameters() != null) {
					function.getParameters().put(RELATIONS_STATE_TRIGGER_PARAMETER_NAME, getParameterValue(relationNames));
				}
				return !relationNames.isEmpty();
			}
			// The "entityToCreate" parameter is checked against the target's relation item
			// properties; with no parameter map or an empty value, control falls out of the
			// switch.
			case CREATE_RELATED_ENTITY_TRIGGER: {
				if (function.getParameters() != null) {
					String relationName = "entityToCreate";
					if (StringUtils.isNotEmpty(function.getParameters().get(relationName))) {
						return accessRelation(function.getParameters().get(relationName), sourceBusinessEntityDescriptor, targetBusinessEntityDescriptor, relationItemProperties);
					}
				}
			}
		}
		// All other function types, and a CREATE_RELATED_ENTITY_TRIGGER without an entity to
		// create, are kept.
		return true;
	}

	private static boolean accessOperationFunction(Function function, BusinessEntityDescriptor sourceBusinessEntityDescriptor,
										  BusinessEntityDescriptor targetBusinessEntityDescriptor, List<Function> functions, List<ReportIntf> reports) {
		Assert.notNull(function);
		// Non-operation functions pass this check.
		if(FunctionType.OPERATION != function.getType()) {
			return true;
		}

		// The target's report method id, e.g. "T/generateReport" for descriptor "T", gets special
		// handling: its report list is filtered with accessReport and written back without quotes,
		// and the function is kept only if at least one report remains.
		String reportMethodId = new StringBuilder().append(targetBusinessEntityDescriptor.getId()).append("/").append("generateReport").toString();
		if(reportMethodId.equals(function.getReferenceId()) && function.getParameters() != null
				&& StringUtils.isNotEmpty(function.getParameters().get("reportId"))) {
			List<String> reportNames = Lists.newArrayList();
			for(String reportName : getParameterValues(function, "reportId")) {
				if(accessReport(reportName, sourceBusinessEntityDescriptor, targetBusinessEntityDescriptor, reports)) {
					reportNames.add(reportName);
				}
			}
			function.getParameters().put("reportId", getParameterValue(reportNames));
			return !reportNames.isEmpty();
		}
		// Any other operation is kept only when the target's function list holds one with exactly
		// the same reference id.
		for (Function targetFunction : functions) {
			if(targetFunction.getReferenceId().equals(function.getReferenceId())) {
				return true;
			}
		}
		return false;
	}

	private static boolean accessReport(String reportName, BusinessEntityDescriptor sourceBusinessEntityDescriptor,
										  BusinessEntityDescriptor targetBusinessEntityDescriptor, List<ReportIntf> reports) {
		// A report is rejected if the source descriptor has a report with id "sourceId/name";
		// otherwise it is kept only when one of the target's reports has an id equal to the plain
		// name.
		ReportIntf reportIntf = ((ReportManager)EJBHelper.getInstance().getEjb(ReportManager.class)).getReportById(sourceBusinessEntityDescriptor.getId() + "/" + reportName);
		if(reportIntf!=null) {
			return false;
		}
		for (ReportIntf report : reports) {
			if(((String)report.getId()).equals(reportName)) {
				return true;
			}
		}
		return false;
	}

	private static boolean accessRelation(String relationName, BusinessEntityDescriptor sourceBusinessEntityDescriptor,
										  BusinessEntityDescriptor targetBusinessEntityDescriptor, String[] relationItemProperties) {
		// Linear search with an exact, case-sensitive string match; an empty properties array
		// rejects every relation.
		for ( String relationItemProperty : relationItemProperties ) {
			if ( relationItemProperty.equals(relationName) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Transitions are collected first and removed in a second loop, so the own-transition
	 * collection is not changed while it is being iterated.
	 */
	private static void deleteWebMethods(StateMachine stateMachine) {
		Assert.notNull(stateMachine, "stateMachine must be not null!");

		List<StateMachineTransition> transitionsToRemove = Lists.newArrayList();

		// delete web methods
		for (StateMachineTransition transition : stateMachine.getOwnTransitions()) {
			if (StringUtils.isNotEmpty(transition.getWebMethodId())) {
				transitionsToRemove.add(transition);
			}
		}
		for (StateMachineTransition stateMachineTransition : transitionsToRemove) {
			stateMachine.removeTransition(stateMachineTransition);
		}
	}


	/**
	 * Create the states CodeBase of the root target BusinessEntityDescriptor if necessary,
	 * add a CodeElement to this code base for each state that has none (by source module, source BusinessEntityDescriptor and state id),
	 * set the state name univ and remove HumanTask modifier rules.
	 *
	 * @param nodes state collection to copy
	 * @param sourceBusinessEntityDescriptor the source business entity descriptor
	 * @param targetBusinessEntityDescriptor the target business entity descriptor, new owner of state machine
	 * @param executionContext the execution context used for saving
	 */
	private static void copyStateMachineState(Collection<StateMachineNode> nodes, BusinessEntityDescriptor sourceBusinessEntityDescriptor,
											  BusinessEntityDescriptor targetBusinessEntityDescriptor, MethodExecutionContext executionContext) {
		// Root parents of both descriptors are used below, so the states code base and the source
		// element ids are named after the root descriptors, not the ones passed in.
		Assert.notNull(nodes, "state must be not null!");
		CodeListManager codeListManager = (CodeListManager)EJBHelper.getInstance().getEjb(CodeListManager.class);
		BusinessEntityManager businessEntityManager = (BusinessEntityManager)EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
		UserManager userManager = (UserManager)EJBHelper.getInstance().getEjb(UserManager.class);
		UniversalLanguageManager universalLanguageManager = (UniversalLanguageManager)EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);

		BusinessEntityDescriptor rootSourceDescriptor = businessEntityManager.getRootParent(sourceBusinessEntityDescriptor);
		BusinessEntityDescriptor rootTargetDescriptor = businessEntityManager.getRootParent(targetBusinessEntityDescriptor);

		BusinessModuleEntity sourceBusinessModuleEntity = rootSourceDescriptor.getBusinessModuleEntity();
		BusinessModuleEntity targetBusinessModuleEntity = rootTargetDescriptor.getBusinessModuleEntity();

		Set<CodeElement> newCodeElements = Sets.newHashSet();

		// create code base
		String statesReferenceName = rootTargetDescriptor.getReferenceName() + "States";
		// The code base is looked up by reference name, e.g. "OrderStates", within the target
		// root's module, and is built only when it is missing.
		CodeBase statesCodeBase = codeListManager.getCodeBaseByCode(statesReferenceName, targetBusinessModuleEntity.getId());
		if (statesCodeBase == null) {
			// The creating user's language code is passed to createUniv together with the
			// Hungarian and English labels.
			User user = userManager.findUserById(executionContext.getUserId());
			// Labels come from the descriptor's display name in each language, or its reference
			// name when that language is not available, with a localized "states" suffix added.
			String valueHU = getDescriptorName(rootTargetDescriptor, "hu", universalLanguageManager)+" \u00e1llapotok";
			String valueEN = getDescriptorName(rootTargetDescriptor, "en", universalLanguageManager)+" states";

			statesCodeBase = new CodeBase();
			statesCodeBase.setReferenceName(statesReferenceName);
			statesCodeBase.setDisplayNameUniv(universalLanguageManager.createUniv(rootTargetDescriptor, valueHU, valueEN, user.getLanguageCode(), executionContext));
			statesCodeBase.setModule(targetBusinessModuleEntity);
			statesCodeBase.setFieldType(CodeBase.CodeBaseFieldType.StateField);
			statesCodeBase.setState(DefaultStateMachine.Status.CREATED.name());
			// The saved code base replaces the local one, so the element lookups and saves below
			// use the stored instance.
			statesCodeBase = codeListManager.saveCodeBase(statesCodeBase, executionContext);
		}

		// create code element if necessary
		for (StateMachineNode node : nodes) {
			if (node instanceof StateMachineState) {
				StateMachineState state = (StateMachineState) node;

				// The state's id is used as the code element code; a new element is built only
				// when the code base has none for that state.
				CodeElement stateCodeElement = codeListManager.findCodeElementByCodeBaseIdAndCodeElementCode(statesCodeBase.getId(), state.getId());
				if(stateCodeElement == null) {
					// The source id uses the root source descriptor's reference name, e.g.
					// module "m1", root reference "Order", state "OPEN" gives
					// "m1/OrderStates/OPEN".
					String sourceCodeElementId = sourceBusinessModuleEntity.getId()+"/"+rootSourceDescriptor.getReferenceName()+"States/"+state.getId();
					CodeElement sourceCodeElement = codeListManager.getCodeElementById(sourceCodeElementId);

					stateCodeElement = new CodeElement();
					// Reference name and display univ come from the matching source element when
					// it exists; otherwise the state id and the literal "missing univ" are used.
					stateCodeElement.setReferenceName(sourceCodeElement!=null?sourceCodeElement.getReferenceName():state.getId());
					stateCodeElement.setDisplayNameUniv(sourceCodeElement!=null?sourceCodeElement.getDisplayNameUniv():"missing univ");
					stateCodeElement.setState(DefaultStateMachine.Status.CREATED.name());
					stateCodeElement.setCodeBase(statesCodeBase);

					// The saved element is collected so it can be attached to the code base after
					// the loop.
					newCodeElements.add(codeListManager.saveCodeElement(stateCodeElement, executionContext));
				}
				// The state's name univ is taken from the code element whether it was just created
				// or already existed.
				state.setNameUniv(stateCodeElement.getDisplayNameUniv());

				// remove modifier rule
				Set<HumanTask> humanTasks = state.getHumanTasks();
				// In this path all modifier rules are cleared without any rule lookup, unlike the
				// child path.
				for (HumanTask humanTask : humanTasks) {
					humanTask.setModifierRule(null);
				}
			}
		}
		// The code base is saved a second time only when new elements were added, after they have
		// been attached to its element collection.
		if (!newCodeElements.isEmpty()) {
			statesCodeBase.getCodeElements().addAll(newCodeElements);
			codeListManager.saveCodeBase(statesCodeBase, executionContext);
		}

		// clear state machine caches
		((WebdpCacheManager)EJBHelper.getInstance().getEjb(WebdpCacheManager.class)).clearStateMachineCaches();
	}

	private static String getDescriptorName(BusinessEntityDescriptor businessEntityDescriptor, String language, UniversalLanguageManager universalLanguageManager) {
		// Falls back to the descriptor's reference name when the requested language is not
		// available in the universal language manager.
		if (universalLanguageManager.isAvailableLanguage(language)) {
			return universalLanguageManager.getValue(businessEntityDescriptor.getDisplayNameUniv(), language);
		}
		return businessEntityDescriptor.getReferenceName();
	}

	/**
	 * Joins the values with commas and no spaces, e.g. ["a","b"] gives "a,b"; a null or empty list
	 * gives null, which clears the parameter when it is stored.
	 */
	private static String getParameterValue(List<String> values) {
		if(CollectionUtils.isEmpty(values)) {
			return null;
		}
		StringBuilder parameterValue = new StringBuilder();
		for(int i = 0; i<values.size(); i++) {
			parameterValue.append(values.get(i));
			if(i<values.size()-1) {
				parameterValue.append(",");
			}
		}
		return parameterValue.toString();
	}

	/**
	 * Splits on commas, strips one leading and one trailing double quote from each piece, and
	 * skips empty pieces and repeats while keeping first-seen order, e.g. "\"a\",b,,\"a\"" gives
	 * [a, b]; a missing parameter map or value gives an empty list.
	 */
	private static List<String> getParameterValues(Function function, String parameterKey) {
		List<String> names = new ArrayList<String>();
		if(function.getParameters() != null) {
			String parameterAsString = function.getParameters().get(parameterKey);
			if(StringUtils.isNotEmpty(parameterAsString)) {
				String[] tmp = parameterAsString.split(",");
				if(tmp != null) {
					for(String param : tmp) {
						if(StringUtils.isNotEmpty(param)) {
							int start = param.startsWith("\"") ? 1: 0;
							int end = param.endsWith("\"") ? param.length()-1: param.length();
							param = param.substring(start, end);
							if(StringUtils.isNotEmpty(param) && !names.contains(param)) {
								names.add(param);
							}
						}
					}
				}
			}
		}
		return names;
	}


}
