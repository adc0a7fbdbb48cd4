package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl;

import hu.pridatra.webdp.ejb.ruleexecutor.DecisionRule;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.util.BaseException;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DecisionRule implementation using MVEL.
 *
 */
public class MVELDecisionRule extends MVELRule<String> implements DecisionRule
{
    /** The logger for this class. */
    private static final Logger logger = LoggerFactory.getLogger(MVELDecisionRule.class);

    /**
     * The constructor, which sets precompiled rule expression. For this MVELRule implementation the fire method returns a String representation of the rule's result.
     * @param expression The rule expression.
     * @param businessEntityDescriptorId The context of the rule.
     * @param ruleFunctionContainerClasses The classes having function definition for the rule.
     * @param compiledExpression The compiled rule expression.
     */
    public MVELDecisionRule(String expression, String businessEntityDescriptorId,
                            List<Class<?>> ruleFunctionContainerClasses, Serializable compiledExpression)
    {
        super(expression, businessEntityDescriptorId, ruleFunctionContainerClasses, compiledExpression);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String fire(BusinessEntityHolder businessEntity, WebdpRule.RuleFiringContext context)
    {
        logger.debug("Starting rule firing");
        RuleLogUtil.addLog(context.getLogContent(), "Starting rule firing");
        Object result = fireMvelRule(businessEntity, context);

        logger.debug("Decision rule result: '{}'", result);
        RuleLogUtil.addLog(context.getLogContent(), "Decision rule result: '{}'", result);

        // Null is a valid decision and is returned as is.
        if (result == null)
        {
            logger.debug("Rule firing ended successfully");
            RuleLogUtil.addLog(context.getLogContent(), "Rule firing ended successfully");
            return null;
        }

        // Only String results are accepted. Numbers, booleans and other types are not converted
        // with toString; they are logged as an error and rejected with BaseException.
        if (result instanceof String)
        {
            logger.debug("Rule firing ended successfully");
            RuleLogUtil.addLog(context.getLogContent(), "Rule firing ended successfully");

            return result.toString();
        }

        logger.error("The rule result is not a String. Rule = {}", getExpression());
        RuleLogUtil.addLog(context.getLogContent(), "The rule result is not a String. Rule = {}", getExpression());

        throw new BaseException("The rule result is not a String. Rule = " + getExpression());
    }
}
