package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl;

import hu.pridatra.webdp.api.authorization.filter.FilterExpressionParser;
import hu.pridatra.webdp.api.authorization.filter.expression.AuthorizationExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.evententity.EventBasedEntityWithInfo;
import hu.pridatra.webdp.ejb.authorization.filter.expression.visitor.AuthorizationRuleVisitor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.Pair;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.mvel2.integration.VariableResolver;
import org.mvel2.integration.impl.SimpleSTValueResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authorization rule implementation using MVEL.
 *
 */
public class MVELAuthorizationRule extends MVELRule<Boolean>
{
    /**
     * The logger for this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(MVELAuthorizationRule.class);

    /**
     * A special postfix which tells, that the metadata's expression is MVEL compliant.
     */
    public static final String MVEL_VERSION_POSTFIX = "_mvel";

    /**
     * The parameters to set for authorization.
     */
    private Map<String, Object> authorizationParameters;

    /**
     * The constructor, which sets precompiled rule mvelExpression.
     * @param expression The rule expression.
     * @param ruleFunctionContainerClasses The classes having function definition for the rule.
     * @param compiledExpression The compiled rule expression.
     * @param businessEntityDescriptorId The context of the rule.
     */
    public MVELAuthorizationRule(String expression, String businessEntityDescriptorId, List<Class<?>> ruleFunctionContainerClasses, Serializable compiledExpression)
    {
        super(expression, businessEntityDescriptorId, ruleFunctionContainerClasses, compiledExpression);

        // Function container classes are not used for this type of rules.
        useFunctionContainers = false;
    }

    /**
     * Creates variable resolver and variable resolver factory parameters used by the MVEL expression evaluator.
     * @param entityWithInfo The business entity that is processed by the rule and its info.
     * @param context The rule firing context.
     * @return The parameters with the outer classes set and some additional.
     */
    @Override
    protected Pair<Map<String, Object>, Map<String, VariableResolver>> createVariableResolverFactoryParameters(EventBasedEntityWithInfo<?> entityWithInfo,
                                                                                                               WebdpRule.RuleFiringContext context)
    {
        Pair<Map<String, Object>, Map<String, VariableResolver>> variableResolverFactoryParameters =
            super.createVariableResolverFactoryParameters(entityWithInfo, context);

        Map<String, Object> parameters = variableResolverFactoryParameters.getFirst();
        Map<String, VariableResolver> resolvers = variableResolverFactoryParameters.getSecond();
        VariableResolver variableResolver;

        // authorizationParameters must be set before the rule fires, because the loop dereferences
        // it directly. Each entry is registered both as a parameter and as a resolver under the
        // same key. This replaces any entry of that name created by the superclass.
        for (Map.Entry<String, Object> param : this.authorizationParameters.entrySet())
        {
            parameters.put(param.getKey(), param.getValue());
            // A null value has no class, so its resolver is typed as Object.
            variableResolver = new SimpleSTValueResolver(param.getValue(), param.getValue() != null ? param.getValue().getClass() : Object.class);
            resolvers.put(param.getKey(), variableResolver);

            // Every key and value is written in full to the info log and to the rule log.
            logger.info("authorization variable added: (" + param.getKey() + ", " + param.getValue() + ")");
            RuleLogUtil.addLog(context.getLogContent(), "authorization variable added: (" + param.getKey() + ", " + param.getValue() + ")");
        }

        return variableResolverFactoryParameters;
    }

    /**
     * Fires the rule with the given business entity object and the given event entity and returns the calculated/manipulated object if the rule implementation
     * provides the function of the "then" part only.
     * <p>Firing the rule always modifies the entity by calling the setter methods on it, changing its fields according to the rule's logic.</p>
     * @param businessEntity The business entity to process.
     * @param context The info related to the rule execution.
     * @return The rule result, which is a boolean in this case.
     */
    @Override
    public Boolean fire(BusinessEntityHolder businessEntity, WebdpRule.RuleFiringContext context)
    {
    	logger.debug("Starting rule firing");
    	RuleLogUtil.addLog(context.getLogContent(), "Starting rule firing");

        // The expression must yield a Boolean or null; any other result type fails with
        // ClassCastException at this cast.
        Boolean result = (Boolean)fireMvelRule(businessEntity, context);

        logger.debug("authorization rule result: '{}'", result);
        logger.debug("Rule firing ended successfully");
        RuleLogUtil.addLog(context.getLogContent(), "authorization rule result: '{}'", result);
        RuleLogUtil.addLog(context.getLogContent(), "Rule firing ended successfully");

        return result;
    }

    /**
     * Gets the parameters to set for authorization.
     * @return The parameters to set for authorization.
     */
    public Map<String, Object> getAuthorizationParameters()
    {
        return this.authorizationParameters;
    }

    /**
     * Sets the parameters to set for authorization.
     * @param authorizationParameters The parameters to set for authorization.
     */
    public void setAuthorizationParameters(Map<String, Object> authorizationParameters)
    {
        this.authorizationParameters = authorizationParameters;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ValidationResult validateRule(String ruleContent, BusinessEntityHolder businessEntity, WebdpRule.RuleFiringContext context) {
        // The stored expression is parsed against the descriptor of the given entity.
        BusinessEntityDescriptor businessEntityDescriptor = lookupBusinessEntityManager().getBusinessEntity(businessEntity);



        Expression entityAccessExpression = new hu.pridatra.webdp.api.authorization.filter.expression.AuthorizationExpression(null,
                FilterExpressionParser.parse(this.expression, businessEntityDescriptor));

        // Let the visitor walk the parsed expression; unsupported operations mark the rule as invalid.
        AuthorizationRuleVisitor authorizationRuleVisitor = new AuthorizationRuleVisitor();
        try {
            entityAccessExpression.accept(authorizationRuleVisitor);
        } catch (Exception e) {
            // Only UnsupportedOperationException produces a ValidationResult. Any other exception
            // from the visitor ends, like a walk that throws nothing, with null.
            if(e instanceof UnsupportedOperationException) {
                return new ValidationResult("", true, new Object[0]);
            }
        }
        return null;
    }
}
