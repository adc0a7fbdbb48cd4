package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl;

import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.rule.GenericRule;
import hu.pridatra.webdp.model.rule.WebdpRule;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The GenericRule implementation using MVEL.
 *
 */
public class MVELGenericRule extends MVELRule<Object> implements GenericRule
{
    /** The logger for this class. */
    private static final Logger logger = LoggerFactory.getLogger(MVELGenericRule.class);

    /**
     * The constructor, which sets precompiled rule expression. For this MVELRule implementation the fire method returns the rule's result as it is.
     * @param expression The rule expression.
     * @param businessEntityDescriptorId The context of the rule.
     * @param ruleFunctionContainerClasses The classes having function definition for the rule.
     * @param compiledExpression The compiled rule expression.
     */
    public MVELGenericRule(String expression, String businessEntityDescriptorId, List<Class<?>> ruleFunctionContainerClasses,
                           Serializable compiledExpression)
    {
        super(expression, businessEntityDescriptorId, ruleFunctionContainerClasses, compiledExpression);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object fire(BusinessEntityHolder businessEntity, WebdpRule.RuleFiringContext context)
    {
        logger.debug("Starting rule firing");
        RuleLogUtil.addLog(context.getLogContent(), "Starting rule firing");
        // Any result, including null, is returned unchanged. There is no type check here, unlike
        // the decision and logical rules.
        Object result = fireMvelRule(businessEntity, context);

        logger.debug("Generic rule result: '{}'", result);
        RuleLogUtil.addLog(context.getLogContent(), "Generic rule result: '{}'", result);

        logger.debug("Rule firing ended successfully");
        RuleLogUtil.addLog(context.getLogContent(), "Rule firing ended successfully");

        return result;
    }
}
