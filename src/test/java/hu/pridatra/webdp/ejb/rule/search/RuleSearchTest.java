/*
 * Checks that a rule is reported wherever something uses it, and that this use protects it. The
 * first test links a saved rule to a state machine transition as its precondition, then expects
 * the reference search to find that configuration and the rule's deletion to be refused. The
 * second test saves a parent-descriptor rule and an overriding child rule under the same reference
 * name, then expects each one to list the other in its hierarchy. Rules are built and saved
 * through the static helpers of RuleDataManagerTest.
 */
package hu.pridatra.webdp.ejb.rule.search;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.exception.ValidationException;
import hu.pridatra.webdp.api.rule.search.RuleSearchManagerRemote;
import hu.pridatra.webdp.api.rule.search.RuleSearchResult;
import hu.pridatra.webdp.api.ruledata.RuleDataManagerRemote;
import hu.pridatra.webdp.api.statemachine.config.TransitionConfigurationDataManagerRemote;
import hu.pridatra.webdp.ejb.ruledata.RuleDataManagerTest;
import hu.pridatra.webdp.ejb.statemachine.config.TransitionConfigurationTest;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.common.RuleType;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.statemachine.StateMachineEntity;
import hu.pridatra.webdp.model.statemachine.TransitionConfigurationEntity;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;
import hu.pridatra.webdp.model.user.User;

import org.junit.BeforeClass;
import org.junit.Test;

public class RuleSearchTest {

    @BeforeClass
    public static void setUp() throws Exception {
        // Runs once before any test, so the remote bean lookups below can be served.
        WebdpContainer.initialized();
    }

    @Test
    public void preconditionOfATransitionIsAReferenceOfItsRule() throws Exception {
        // A LOGICAL rule with constant content is enough here, because only the link to the rule
        // is searched and the rule is never fired.
        RuleEntity rule = RuleDataManagerTest.save(RuleDataManagerTest.newRule("wdp/CodeElement", RuleType.LOGICAL, "return true;"));
        // Built from the CodeElement's own state machine, so the configuration named below matches
        // one of its transitions.
        StateMachineEntity sm = TransitionConfigurationTest.newStateMachine("wdp/CodeElement", new CodeElement().getStateMachine());
        // the delete transition of the CodeElement state machine names this configuration
        TransitionConfigurationEntity tc = TransitionConfigurationTest.newConfiguration(sm, "deleteStateCodeElementConfig");
        // This precondition link is the only thing that ties the rule to the configuration, and it
        // is what both the search and the delete check must detect.
        tc.setPreCondition(rule);
        TransitionConfigurationDataManagerRemote configs = WebdpContainer.remote("TransitionConfigurationDataManagerBean");
        configs.saveTransitionConfiguration(tc, new MethodExecutionContext(User.SYSTEM_USER));

        RuleSearchManagerRemote search = WebdpContainer.remote("RuleSearchManagerBean");
        // A reference only counts if it points to this test's state machine. This stops a
        // configuration saved by an earlier run, with the same transition name, from satisfying
        // the check.
        RuleSearchResult result = search.findRuleReferences(rule, true);
        assertNotNull(result.getRuleReferences());
        assertTrue(String.valueOf(result.getRuleReferences()), result.getRuleReferences().stream()
                .anyMatch(item -> item.getResultItem() instanceof TransitionConfiguration
                        && sm.getId().equals(((StateMachineEntity) item.getMainItemReference()).getId())));

        RuleDataManagerRemote rules = WebdpContainer.remote("RuleDataManagerBean");
        try {
            // The delete must throw ValidationException while the transition still uses the rule.
            // Reaching the fail call means the rule was removed.
            rules.deleteRule(rule, new MethodExecutionContext(User.SYSTEM_USER));
            fail("a rule still used by a transition was deleted");
        } catch (ValidationException expected) {
            // A refused delete must leave the rule stored, not half removed.
            assertNotNull(rules.findById(rule.getId()));
        }
    }

    @Test
    public void overridingRuleAndItsParentsRuleListEachOther() throws Exception {
        // The parent rule lives on DocumentEntity, the descriptor that EmailDocumentEntity
        // inherits from, as RuleDataManagerTest also relies on.
        RuleEntity parentRule = RuleDataManagerTest.save(RuleDataManagerTest.newRule("wdp/DocumentEntity", RuleType.GENERIC_RULE, "return 1;"));
        RuleEntity childRule = RuleDataManagerTest.newRule("wdp/EmailDocumentEntity", RuleType.GENERIC_RULE, "return 2;");
        // Reusing the parent's reference name and setting the override flag makes the child rule
        // shadow the parent rule for EmailDocumentEntity only.
        childRule.setReferenceName(parentRule.getReferenceName());
        childRule.setOverwride(true);
        childRule = RuleDataManagerTest.save(childRule);
        RuleSearchManagerRemote search = WebdpContainer.remote("RuleSearchManagerBean");

        // childRule is reassigned by the save above, so the lambda needs this effectively final
        // copy of its id.
        String childId = childRule.getId();
        // Searching from the child must reach the parent upward, and the next search from the
        // parent must reach the child downward. This proves the relation is recorded in both
        // directions.
        assertTrue(search.findRuleReferences(childId, false).getRelatedRulesInParentHierarchy().stream()
                .anyMatch(r -> parentRule.getId().equals(r.getId())));
        assertTrue(search.findRuleReferences(parentRule.getId(), false).getRelatedRulesInChildHierarchy().stream()
                .anyMatch(r -> childId.equals(r.getId())));
    }
}
