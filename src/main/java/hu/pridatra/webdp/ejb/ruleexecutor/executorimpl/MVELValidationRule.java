/*
 * Runs an MVEL validation rule and collects the errors and warnings the script reports as a list
 * of ValidationResult. fire creates a fresh ValidationResultHolder, and
 * createVariableResolverFactoryParameters registers it as the script variable validationResult.
 * buildPreContent prepends addError and addWarning script functions that forward to that holder,
 * and buildMainContent makes the script end by returning it. After the expression runs, fire
 * returns the holder's list rather than the script's return value, so each firing reports only
 * what it added itself.
 */
package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.evententity.EventBasedEntityWithInfo;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.event.EventEntity;
import hu.pridatra.webdp.model.rule.ValidationRule;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.StringUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.mvel2.integration.VariableResolver;
import org.mvel2.integration.VariableResolverFactory;
import org.mvel2.integration.impl.CachingMapVariableResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MVELValidationRule
extends MVELRule<List<ValidationResult>>
implements ValidationRule
{

	private static final Logger logger = LoggerFactory.getLogger(MVELValidationRule.class);

	/**
	 * Script-level helper placed ahead of the rule body; it resolves only because validationResult
	 * is bound in the resolver factory before execution.
	 */
	private static final String ERROR_FUNCTION = "def addError(messageUnivId, messageParameter) { validationResult.addError(messageUnivId, messageParameter) }";

	/**
	 * Same shape as addError, but routed to the holder's addWarning.
	 */
	private static final String WARNING_FUNCTION = "def addWarning(messageUnivId, messageParameter) { validationResult.addWarning(messageUnivId, messageParameter) }";


	public MVELValidationRule(String expression, String businessEntityDescriptorId, List<Class<?>> ruleFunctionContainerClasses, Serializable compiledExpression)
	{
		super(expression, businessEntityDescriptorId, ruleFunctionContainerClasses, compiledExpression);
	}


	@Override
	public List<ValidationResult> fire(BusinessEntityHolder businessEntity, WebdpRule.RuleFiringContext context)
	{
		logger.debug("Starting rule firing");
		RuleLogUtil.addLog(context.getLogContent(), "Starting rule firing");

		// A new holder per call keeps the results of separate firings apart; it is filled by side
		// effect while the expression runs.
		ValidationResultHolder resultHolder = new ValidationResultHolder();

		// The value returned here is discarded; only what the script stored through addError or
		// addWarning is reported.
		fireMvelRule(businessEntity, context, resultHolder);

		logger.debug("validation rule result: {}", resultHolder.getValidationResults());
		logger.debug("Rule firing ended successfully.");

		RuleLogUtil.addLog(context.getLogContent(), "validation rule result: {}", resultHolder.getValidationResults());
		RuleLogUtil.addLog(context.getLogContent(), "Rule firing ended successfully.");

		return resultHolder.getValidationResults();
	}


	protected Object fireMvelRule(BusinessEntityHolder<?> businessEntity, WebdpRule.RuleFiringContext context, ValidationResultHolder resultHolder)
	{
		VariableResolverFactory factory;
		Serializable compiledExpression;

		// The business entity is wrapped together with the context's entity info and event entity;
		// the casts require the context to carry exactly those types.
		factory = getVariableResolverFactory(new EventBasedEntityWithInfo(businessEntity, (EntityInfo) context.getEntityInfo(), (EventEntity) context.getEventEntity()), context, resultHolder);
		logger.debug("Executing rule");
		RuleLogUtil.addLog(context.getLogContent(), "Executing rule");

		// The compiled form is chosen per context; executeExpression then evaluates it against the
		// factory that already holds validationResult.
		compiledExpression = getCompiledExpression(context);

		return executeExpression(compiledExpression, factory);
	}


	@Override
	protected String buildPreContent()
	{
		String preContent = super.buildPreContent();

		// Example: if the inherited pre-content is x, the result is x, a newline, ERROR_FUNCTION,
		// a newline and WARNING_FUNCTION; when it is empty no leading newline is added.
		return (StringUtils.isEmpty(preContent) ? "" : preContent + "\n") + ERROR_FUNCTION + "\n" + WARNING_FUNCTION;
	}


	@Override
	protected String buildMainContent()
	{
		// Appending the return makes the script's final value the holder itself, whatever the rule
		// body's last expression was.
		return super.buildMainContent() + "\nreturn validationResult";
	}


	/**
	 * Creates variable resolver factory.
	 * @param entityWithInfo The business entity with its entity info and event entity.
	 * @param context The rule firing context.
	 * @param resultHolder The result holder that can handle evaluation result as class member.
	 * @return The variable resolver factory with evaluated business entity.
	 */
	protected VariableResolverFactory getVariableResolverFactory(EventBasedEntityWithInfo<?> entityWithInfo, WebdpRule.RuleFiringContext context,  ValidationResultHolder resultHolder)
	{
		Pair<Map<String, Object>, Map<String, VariableResolver>> parameters;
		CachingMapVariableResolverFactory factory;

		// The first map seeds the factory's variable values and the second supplies ready-made
		// resolvers, including the one for validationResult.
		parameters = createVariableResolverFactoryParameters(entityWithInfo, context, resultHolder);
		factory = new WebdpCachingMapVariableResolverFactory(parameters.getFirst());
		factory.setVariableResolvers(parameters.getSecond());

		return factory;
	}


	/**
	 * Creates {@link VariableResolverFactory} accepted parameters.
	 * @param entityWithInfo The business entity with its entity info and event entity.
	 * @param context Context object.
	 * @param resultHolder The result holder that can handle evaluation result as class member.
	 * @return The parameters of variable resolver factory.
	 */
	protected Pair<Map<String, Object>, Map<String, VariableResolver>> createVariableResolverFactoryParameters(EventBasedEntityWithInfo<?> entityWithInfo, WebdpRule.RuleFiringContext context, ValidationResultHolder resultHolder)
	{
		Pair<Map<String, Object>, Map<String, VariableResolver>> parameters;

		parameters = super.createVariableResolverFactoryParameters(entityWithInfo, context);

		// The holder is registered under the same name both as a plain value and as a resolver, so
		// the pre-content functions and the rule body can both reach it.
		parameters.getFirst().put("validationResult", resultHolder);
		parameters.getSecond().put("validationResult", new WebdpSimpleSTValueResolver(resultHolder, ValidationResultHolder.class, true));
		logger.debug("variable added: validationResult");
		RuleLogUtil.addLog(context.getLogContent(), "variable added: validationResult");

		return parameters;
	}


	/**
	 * The class that handles value. This is helpful if we use another class where
	 * it is simple to change a field instead of an immutable parameter.
	 */
	public static class ValidationResultHolder
	{

		private static final Logger logger = LoggerFactory.getLogger(ValidationResultHolder.class);

		/**
		 * Stays null until the first result is added, so a holder that receives nothing never
		 * allocates a list.
		 */
		private List<ValidationResult> validationResults;


		public boolean addError(String validationMessageUnivId, Object messagePatameter)
		{
			// A null parameter gives a result built from the message id alone; otherwise the
			// parameter is normalised by convertToObjectArray.
			if (messagePatameter == null)
			{
				return addValidationResult(new ValidationResult(validationMessageUnivId));
			}
			else
			{
				return addValidationResult(new ValidationResult(validationMessageUnivId, convertToObjectArray(messagePatameter)));
			}
		}


		public boolean addWarning(String validationMessageUnivId, Object messagePatameter)
		{
			// Unlike addError, the null case still passes an explicit empty array, and both
			// branches pass true to the ValidationResult constructor.
			if (messagePatameter == null)
			{
				return addValidationResult(new ValidationResult(validationMessageUnivId, true, new Object[0]));
			}
			else
			{
				return addValidationResult(new ValidationResult(validationMessageUnivId, true, convertToObjectArray(messagePatameter)));
			}
		}


		private Object[] convertToObjectArray(Object o)
		{
			Object[] result = null;
			
			// Example: an Object[] is returned as is, a collection holding a and b becomes {a, b},
			// and a single string x becomes {x}; null yields null, though both callers already
			// handle null themselves.
			if (o != null)
			{
				if (o.getClass().isArray())
				{
					result = (Object[]) o;
				}
				else if (o instanceof Collection)
				{
					result = ((Collection) o).toArray();
				}
				else
				{
					result = new Object[] {o};
				}
			}
			
			return result;
		}


		public List<ValidationResult> getValidationResults()
		{
			// With no results yet, Collections.emptyList is returned, which is immutable, so
			// callers must not add to the returned list in that case.
			if (validationResults == null)
			{
				return Collections.emptyList();
			}

			return validationResults;
		}


		public boolean addValidationResult(ValidationResult validationResult)
		{
			logger.info("ValidationResult added: {}", validationResult);

			// Lazily creates the list on first add, matching the null check in
			// getValidationResults.
			if (validationResults == null)
			{
				validationResults = Lists.newArrayList();
			}

			return validationResults.add(validationResult);
		}

	}

}
