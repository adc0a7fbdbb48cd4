/*
 * Fires a named rule through the RuleExecutor EJB against an entity holder and turns its result
 * into a list of business entity descriptor ids plus a contains flag.
 */
package hu.pridatra.webdp.api.rule;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.ruleexecutor.RuleExecutor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.StringUtils;

import java.util.List;

/**
 * EntityTypeSelectorRuleUtil
 */
public class EntityTypeSelectorRuleUtil {

    private EntityTypeSelectorRuleUtil() {
    }

    /**
     * Returns null when the rule name is empty, the holder is null, or the rule result is not an
     * Object array.
     */
    public static Pair<List<String>, Boolean> getFilteredBusinessEntityDescriptorsByRule(
            final String ruleName,
            final BusinessEntityHolder<?> holder,
            final WebdpRule.RuleFiringContext ruleFiringContext) {
        if (StringUtils.isNotEmpty(ruleName) && holder != null) {
            RuleExecutor ruleExecutor =
                EJBHelper.getInstance().getEjb(RuleExecutor.class);
            Object result = ruleExecutor
                .fireRule(ruleName, holder, ruleFiringContext);
            if(result instanceof Object[]) {
                List<String> businessEntityDescriptors = Lists.newArrayList();
                // Stays true when the rule returns a flat array of ids.
                boolean contains = true;
                Object[] objectArray = (Object[])result;
                // the rule may return either the descriptor ids or a pair of [descriptor ids, contains flag]
                if(objectArray.length == 2 &&
                    objectArray[0] instanceof Object[] && objectArray[1] instanceof Boolean) {
                    contains = (Boolean)objectArray[1];
                    objectArray = (Object[])objectArray[0];
                }
                // Non-String elements are dropped: a result of {{"A", 5, "B"}, false} yields
                // (["A", "B"], false). A flat two-element array shaped as [Object[], Boolean] is
                // always read as the pair form.
                for(Object o : objectArray) {
                    if(o instanceof String) {
                        businessEntityDescriptors.add((String)o);
                    }
                }
                return new Pair<>(businessEntityDescriptors, contains);
            }
        }
        return null;
    }

}
