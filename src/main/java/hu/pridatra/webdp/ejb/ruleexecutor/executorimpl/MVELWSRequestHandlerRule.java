/*
 * Runs an MVEL rule that answers a web service request and wraps the script's outcome in a
 * WSResult. Before the base variables are built, the request must be present among the context's
 * custom variables under wsRequest, and its JSON body is converted and stored back under
 * wsMessage. Two string variables, errorCode and errorMessage, start as null; after execution they
 * are read from the factory to decide whether the result counts as successful.
 */
package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl;

import hu.pridatra.webdp.api.evententity.EventBasedEntityWithInfo;
import hu.pridatra.webdp.ejb.webservice.WSMessageConverter;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.rule.WSRequestHandlerRule;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.webservice.WSRequest;
import hu.pridatra.webdp.model.webservice.WSResult;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.StringUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.mvel2.integration.VariableResolver;
import org.mvel2.integration.VariableResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rule that handles a web service request and returns a {@link WSResult}.
 */
public class MVELWSRequestHandlerRule
extends MVELRule<WSResult<Object>>
implements WSRequestHandlerRule<Object>
{

	private static final Logger logger = LoggerFactory.getLogger(MVELWSRequestHandlerRule.class);

	public static final String WS_REQUEST = "wsRequest";
	public static final String WS_MESSAGE = "wsMessage";
	public static final String VAR_ERRORCODE = "errorCode";
	public static final String VAR_ERRORMESSAGE = "errorMessage";


	public MVELWSRequestHandlerRule(String expression, String businessEntityDescriptorId, List<Class<?>> ruleFunctionContainerClasses,
	                                Serializable compiledExpression)
	{
		super(expression, businessEntityDescriptorId, ruleFunctionContainerClasses, compiledExpression);
	}


	@Override
	protected Pair<Map<String, Object>, Map<String, VariableResolver>> createVariableResolverFactoryParameters
	(EventBasedEntityWithInfo<?> entityWithInfo, WebdpRule.RuleFiringContext context)
	{
		WSRequest wsRequest = null;

		// Throws BaseException when there are no custom variables or no wsRequest entry; the
		// converted message is added to the context before the superclass builds its parameters.
		if (context.getCustomVariables() != null)
		{
			wsRequest = (WSRequest) context.getCustomVariables().get(WS_REQUEST);
			if (wsRequest != null)
			{
				context.addCustomVariable(WS_MESSAGE, WSMessageConverter.convertJsonToWSMessage(wsRequest.getRequestBody()));
			}
		}

		if (wsRequest == null)
		{
			throw new BaseException("wsRequest must be not null in MVELWSRequestHandlerRule");
		}

		Pair<Map<String, Object>, Map<String, VariableResolver>> parameters = super.createVariableResolverFactoryParameters(entityWithInfo, context);

		// variables the rule can fill to report an error
		parameters.getSecond().put(VAR_ERRORCODE, new WebdpSimpleSTValueResolver(null, String.class, false));
		logger.trace("string variable added: {} (value = null)", VAR_ERRORCODE);
		RuleLogUtil.addLog(context.getLogContent(), "string variable added: {} (value = null)", VAR_ERRORCODE);

		parameters.getSecond().put(VAR_ERRORMESSAGE, new WebdpSimpleSTValueResolver(null, String.class, false));
		logger.trace("string variable added: {} (value = null)", VAR_ERRORMESSAGE);
		RuleLogUtil.addLog(context.getLogContent(), "string variable added: {} (value = null)", VAR_ERRORMESSAGE);

		return parameters;
	}


	@Override
	public WSResult<Object> fire(BusinessEntityHolder businessEntity, WebdpRule.RuleFiringContext context)
	{
		// The cast relies on the executeExpression override below, which returns a WSResult on
		// every path.
		return (WSResult<Object>) fireMvelRule(businessEntity, context);
	}


	@Override
	protected WSResult<Object> executeExpression(Serializable compiledExpression, VariableResolverFactory factory)
	{
		// The error variables are read from the same factory the script ran against, so values the
		// script assigned to them are visible here.
		Object result = super.executeExpression(compiledExpression, factory);

		String errorCode = (String) factory.getVariableResolver(VAR_ERRORCODE).getValue();
		String errorMessage = (String) factory.getVariableResolver(VAR_ERRORMESSAGE).getValue();

		// Success means both are empty: errorCode E1 with a null errorMessage yields success
		// false, while both null yields success true, with the script's result as payload either
		// way.
		return new WSResult<Object>(result, StringUtils.isEmpty(errorCode) && StringUtils.isEmpty(errorMessage), errorCode, errorMessage);
	}

}
