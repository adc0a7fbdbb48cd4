package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl;

import hu.pridatra.webdp.api.evententity.EventBasedEntityWithInfo;
import hu.pridatra.webdp.api.ruleexecutor.MvelCalculationResult;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.rule.CalculationRule;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.statemachine.EntityInfo;

import java.io.Serializable;
import java.util.List;

import org.mvel2.integration.VariableResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a {@link CalculationRule}.
 *
 */
public class MVELCalculationRule extends MVELRule<BusinessEntityHolder> implements CalculationRule
{
    /**
     * The logger for this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(MVELCalculationRule.class);

    /**
     * The constructor, which sets precompiled rule mvelExpression.
     * @param expression The rule mvelExpression.
     * @param businessEntityDescriptorId The context of the rule.
     * @param ruleFunctionContainerClasses The classes having function definition for the rule.
     * @param compiledExpression The compiled rule expression.
     */
    public MVELCalculationRule(String expression, String businessEntityDescriptorId,
                               List<Class<?>> ruleFunctionContainerClasses, Serializable compiledExpression)
    {
        super(expression, businessEntityDescriptorId, ruleFunctionContainerClasses, compiledExpression);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BusinessEntityHolder fire(BusinessEntityHolder businessEntity, WebdpRule.RuleFiringContext context)
    {
    	logger.debug("Starting rule firing");
    	RuleLogUtil.addLog(context.getLogContent(), "Starting rule firing");

        BusinessEntityHolder result;
        // The entity is wrapped with the context's entity info and event entity so the
        // expression's resolvers can reach all three.
        VariableResolverFactory factory =
            getVariableResolverFactory(new EventBasedEntityWithInfo(businessEntity,
                                                                     context.getEntityInfo(),
                                                                     context.getEventEntity()), context);
        // The expression's return value is discarded. Its effect is the setter calls made through
        // the resolvers, which change businessEntity in place.
        executeExpression(getCompiledExpression(context), factory);

        // Callers asking for the entity only get back the same instance that was passed in.
        // Otherwise the result wraps it with the info, the event entity, the association
        // modification info and the comment.
        if (context.isEntityOnlyAsCalculationResult())
        {
        	result = businessEntity;
        }
        else
        {
            result = new MvelCalculationResult(businessEntity,
                                                    context.getEntityInfo(),
                                                    context.getEventEntity());
            ((MvelCalculationResult)result).setAssociationModificationInfo(context.getAssociationModificationInfo());
            ((MvelCalculationResult)result).setComment((String)factory.getVariableResolver("wdpCommentField").getValue());
        }


        logger.debug("Rule firing ended successfully");
        RuleLogUtil.addLog(context.getLogContent(), "Rule firing ended successfully");

        return result;
    }

    /**
     * Refreshes the copied data of the original entity info.
     * @param copiedBusinessEntity The entity to process the rule on.
     * @param copiedEntityInfo The rule may have change the entity info custom parameters. We have to refresh those data on the original one.
     * @param context The rule firing context.
     */
    protected void refreshOriginalEntityInfo(BusinessEntityHolder copiedBusinessEntity, EntityInfo copiedEntityInfo, WebdpRule.RuleFiringContext context)
    {
        // The copy happens only when both objects exist and the copy is a different instance,
        // since the same instance already holds the changes. Clearing first drops keys that the
        // rule removed from the copy.
        if (copiedBusinessEntity != null && context.getEntityInfo() != null)
        {
            if (copiedEntityInfo != null)
            {
                if (copiedEntityInfo != context.getEntityInfo())
                {
                    // Copy the custom parameters to the original EntityInfo object.
                    context.getEntityInfo().getCustomParameters().clear();
                    context.getEntityInfo().getCustomParameters().putAll(copiedEntityInfo.getCustomParameters());
                }
            }
        }
    }
}
