package hu.pridatra.webdp.api.rule.search;

import hu.pridatra.webdp.model.rule.RuleEntity;

/**
 * Looks up where a rule is referenced, by name or by entity. It also refreshes the cached search
 * data of one entity descriptor.
 */
public interface RuleSearchManagerRemote {

    /**
     * Cache update for entities affected by rule reference changes
     * @param entityDescriptorId {@link hu.pridatra.webdp.model.common.BusinessEntityDescriptor}
     */
    void reloadRuleSearchCache(String entityDescriptorId);

    /**
     * Method which finds rule references
     * @param ruleName name of rule
     * @return {@link hu.pridatra.webdp.api.rule.search.RuleSearchResult}
     */
    RuleSearchResult findRuleReferences(String ruleName, boolean isParent);

    /**
     * Method which finds references of the given rule
     * @param rule {@link hu.pridatra.webdp.model.rule.RuleEntity}
     * @return {@link hu.pridatra.webdp.api.rule.search.RuleSearchResult}
     */
    RuleSearchResult findRuleReferences(RuleEntity rule, boolean isParent);
}
