/*
 * Carries the outcome of a rule reference search: the rule searched for, the related rules found
 * in its parent and child entity hierarchies, and the individual reference hits. All four parts
 * are set once in the constructor. They are stored as given, without copies or null checks, so the
 * caller and this result share the same collections.
 */
package hu.pridatra.webdp.api.rule.search;

import hu.pridatra.webdp.model.rule.RuleEntity;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * Because the class is Serializable, serializing a result also requires the runtime values of all
 * four fields to be serializable.
 */
public class RuleSearchResult implements Serializable {
    private final RuleEntity searchedRule;
    private final List<RuleInEntityHierarchy> relatedRulesInParentHierarchy;
    private final List<RuleInEntityHierarchy> relatedRulesInChildHierarchy;
    /**
     * Declared as a Collection rather than a List, so no order of hits is implied.
     */
    private final Collection<RuleSearchResultItem> ruleReferences;

    public RuleSearchResult(RuleEntity searchedRule,
                            List<RuleInEntityHierarchy> relatedRulesInParentHierarchy,
                            List<RuleInEntityHierarchy> relatedRulesInChildHierarchy,
                            Collection<RuleSearchResultItem> ruleReferences) {
        this.searchedRule = searchedRule;
        this.relatedRulesInParentHierarchy = relatedRulesInParentHierarchy;
        this.relatedRulesInChildHierarchy = relatedRulesInChildHierarchy;
        this.ruleReferences = ruleReferences;
    }

    public RuleEntity getSearchedRule() {
        return searchedRule;
    }

    public List<RuleInEntityHierarchy> getRelatedRulesInParentHierarchy() {
        return relatedRulesInParentHierarchy;
    }

    public List<RuleInEntityHierarchy> getRelatedRulesInChildHierarchy() {
        return relatedRulesInChildHierarchy;
    }

    public Collection<RuleSearchResultItem> getRuleReferences() {
        return ruleReferences;
    }
}
