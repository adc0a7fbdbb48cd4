package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl;

import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.rule.LogicalRule;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.util.BaseException;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a {@link LogicalRule}.
 *
 */
public class MVELLogicalRule extends MVELRule<Boolean> implements LogicalRule
{
    /**
     * The logger for this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(MVELLogicalRule.class);

    /**
     * The constructor, which sets precompiled rule mvelExpression.
     * @param expression The rule mvelExpression.
     * @param businessEntityDescriptorId The context of the rule.
     * @param ruleFunctionContainerClasses The classes having function definition for the rule.
     * @param compiledExpression The compiled rule expression.
     */
    public MVELLogicalRule(String expression, String businessEntityDescriptorId, List<Class<?>> ruleFunctionContainerClasses,
                           Serializable compiledExpression)
    {
        super(expression, businessEntityDescriptorId, ruleFunctionContainerClasses, compiledExpression);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean fire(BusinessEntityHolder businessEntity, WebdpRule.RuleFiringContext context)
    {
        logger.debug("Starting rule firing");
    	RuleLogUtil.addLog(context.getLogContent(), "Starting rule firing");

        Object result = fireMvelRule(businessEntity, context);

        logger.debug("Logical rule result: '{}'", result);
        RuleLogUtil.addLog(context.getLogContent(), "Logical rule result: '{}'", result);

        // Null is allowed and returned as null, not false, so callers get three possible outcomes.
        // Any other type, such as the String "true", is logged and rejected with BaseException.
        if (result == null || result instanceof Boolean)
        {
            logger.debug("Rule firing ended successfully");
            RuleLogUtil.addLog(context.getLogContent(), "Rule firing ended successfully");

            return (Boolean)result;
        }

        String errorMessage = "The rule result is not a Boolean. Rule = " + getExpression();

        logger.error(errorMessage);
        RuleLogUtil.addLog(context.getLogContent(), errorMessage);

        throw new BaseException(errorMessage);
    }
}
