/*
 * Covers saving, resolving, renaming, deleting and recompiling stored rules, and the inheritance
 * of rules from a parent descriptor to a child descriptor. newRule and save are public static so
 * other test classes, such as RuleSearchTest, can create rules the same way. Rules get random
 * reference names, so runs against the same store do not collide. One test fires a static rule
 * through a local executor, because that call needs objects that are not sent to remote clients.
 */
package hu.pridatra.webdp.ejb.ruledata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManagerRemote;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.ruledata.RuleDataManagerRemote;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutor;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.model.common.RuleType;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.validation.ValidationException;

import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

public class RuleDataManagerTest {

    /**
     * Set by setUp and shared by all tests and by the static helpers.
     */
    private static RuleDataManagerRemote rules;
    private static BusinessEntityManagerRemote entities;

    @BeforeClass
    public static void setUp() throws Exception {
        WebdpContainer.initialized();
        rules = WebdpContainer.remote("RuleDataManagerBean");
        entities = WebdpContainer.remote("BusinessEntityManagerBean");
    }

    /**
     * Builds an unsaved, runnable rule of the given type on the given descriptor. The same
     * generated name is passed as the first two constructor arguments.
     */
    public static RuleEntity newRule(String descriptorId, RuleType type, String content) throws Exception {
        // Another test class can call this before this class's @BeforeClass has run, so the beans
        // are looked up here on first use. save relies on this having happened first.
        if (entities == null) {
            setUp();
        }
        // "r" plus the first 12 hex digits of a random UUID with its dashes removed gives a
        // 13-character name, for example r3f9a0c1d2e4b.
        String name = "r" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        RuleEntity rule = new RuleEntity(name, name, null, content, entities.getBusinessEntityById(descriptorId));
        rule.setType(type);
        // RuleExecutorTest shows that a rule not marked runnable is refused when fired, so
        // helper-made rules are always marked runnable.
        rule.setRunnable(true);
        return rule;
    }

    /**
     * Saves under the system user and returns the stored entity. Callers use that returned entity,
     * because it carries the assigned id.
     */
    public static RuleEntity save(RuleEntity rule) {
        return rules.saveRule(rule, new MethodExecutionContext(User.SYSTEM_USER));
    }

    @Test
    public void savedRuleIsFoundByReferenceName() throws Exception {
        RuleEntity saved = save(newRule("wdp/CodeBase", RuleType.GENERIC_RULE, "return 1 + 1;"));

        RuleEntity found = rules.getRuleEntity("wdp/CodeBase", saved.getReferenceName());
        assertNotNull(found);
        // A stored rule's id is the descriptor id, a slash, then the reference name, for example
        // wdp/CodeBase/r3f9a0c1d2e4b.
        assertEquals("wdp/CodeBase/" + saved.getReferenceName(), found.getId());
        assertEquals(saved.getId(), rules.findByReferenceName(saved.getReferenceName(), saved.getParentBusinessEntity()).getId());
        UserManagerRemote users = WebdpContainer.remote("UserManagerBean");
        // The admin user must be authorized for the new rule on its descriptor.
        assertTrue(rules.getAuthorizedRulesForBusinessEntity(users.findUserByLoginName("admin").getId(), saved.getParentBusinessEntity())
                .stream().anyMatch(r -> saved.getId().equals(r.getId())));
    }

    @Test
    public void ruleWithSyntaxErrorIsRejected() throws Exception {
        // The content has an unbalanced parenthesis, so it cannot compile.
        RuleEntity rule = newRule("wdp/CodeBase", RuleType.VALIDATION, "return (1 + ;");
        try {
            save(rule);
            fail("a rule that does not compile was saved");
        } catch (ValidationException expected) {
            // A rule rejected at save leaves nothing behind under its name.
            assertEquals(null, rules.getRuleEntity("wdp/CodeBase", rule.getReferenceName()));
        }
    }

    @Test
    public void duplicateReferenceNameIsRejected() throws Exception {
        RuleEntity saved = save(newRule("wdp/CodeBase", RuleType.GENERIC_RULE, "return 2;"));
        RuleEntity twin = newRule("wdp/CodeBase", RuleType.GENERIC_RULE, "return 3;");
        // Same descriptor, same reference name, different content.
        twin.setReferenceName(saved.getReferenceName());
        try {
            save(twin);
            fail("a second rule with the same reference name was saved");
        } catch (hu.pridatra.webdp.api.exception.ValidationException expected) {
            // The first rule's content is unchanged after the rejected duplicate.
            assertEquals("return 2;", rules.getRuleEntity("wdp/CodeBase", saved.getReferenceName()).getRuleContent());
        }
    }

    @Test
    public void compileRulesKeepsEveryRule() throws Exception {
        RuleEntity saved = save(newRule("wdp/CodeBase", RuleType.GENERIC_RULE, "return 4;"));
        // Recompiling all rules must not drop or alter stored content.
        rules.compileRules();
        assertEquals("return 4;", rules.findById(saved.getId()).getRuleContent());
    }

    @Test
    public void childDescriptorInheritsAndShadowsItsParentsRule() throws Exception {
        RuleEntity parentRule = save(newRule("wdp/DocumentEntity", RuleType.GENERIC_RULE, "return 1;"));
        // The child descriptor has no rule of its own yet, so a lookup there resolves to the
        // parent's rule and returns the same id.
        assertEquals(parentRule.getId(), rules.getRuleEntity("wdp/EmailDocumentEntity", parentRule.getReferenceName()).getId());
        assertTrue(rules.getRulesForBusinessEntity(entities.getBusinessEntityById("wdp/EmailDocumentEntity")).stream()
                .anyMatch(r -> parentRule.getId().equals(r.getId())));

        RuleEntity childRule = newRule("wdp/EmailDocumentEntity", RuleType.GENERIC_RULE, "return 2;");
        childRule.setReferenceName(parentRule.getReferenceName());
        // With the override flag and the same reference name, the child's rule shadows the
        // parent's rule for the child descriptor.
        childRule.setOverwride(true);
        save(childRule);
        assertEquals("return 2;", rules.getRuleEntity("wdp/EmailDocumentEntity", parentRule.getReferenceName()).getRuleContent());
        // The parent descriptor still resolves to its own rule, so shadowing works in one
        // direction only.
        assertEquals("return 1;", rules.getRuleEntity("wdp/DocumentEntity", parentRule.getReferenceName()).getRuleContent());
    }

    @Test
    public void renamedRuleIsNoLongerResolvedByItsOldName() throws Exception {
        RuleEntity saved = save(newRule("wdp/CodeBase", RuleType.GENERIC_RULE, "return 9;"));
        String oldName = saved.getReferenceName();
        assertNotNull(rules.getRuleEntity("wdp/CodeBase", oldName));
        // The renamed entity keeps its id, so this save updates the stored rule rather than adding
        // a second one.
        saved.setReferenceName(oldName + "x");
        save(saved);

        // After a rename, only the new name resolves, and it gives the same id.
        assertNull(rules.getRuleEntity("wdp/CodeBase", oldName));
        assertEquals(saved.getId(), rules.getRuleEntity("wdp/CodeBase", oldName + "x").getId());
    }

    @Test
    public void deletedRuleIsNoLongerResolved() throws Exception {
        RuleEntity saved = save(newRule("wdp/CodeBase", RuleType.GENERIC_RULE, "return 8;"));
        // After a delete, the rule can be found neither by name nor by id.
        rules.deleteRule(saved, new MethodExecutionContext(User.SYSTEM_USER));

        assertNull(rules.getRuleEntity("wdp/CodeBase", saved.getReferenceName()));
        assertNull(rules.findById(saved.getId()));
    }

    @Test
    public void staticRuleOfTheRuleEntityIsFoundAndFired() throws Exception {
        // the descriptors carry their rule factories, which are not sent over the wire
        RuleExecutor executor = WebdpContainer.local("RuleExecutorBean", RuleExecutor.class);
        // The RuleEntity descriptor must offer isNotFunctionContainerRule among its static rules.
        assertTrue(executor.getStaticRulesForBusinessEntity(entities.getBusinessEntityById("wdp/RuleEntity")).stream()
                .anyMatch(d -> "isNotFunctionContainerRule".equals(d.getName())));

        // Neither rule is saved. The static rule reads only the entity passed to it.
        RuleEntity generic = newRule("wdp/CodeBase", RuleType.GENERIC_RULE, "return 1;");
        RuleEntity container = newRule("wdp/CodeBase", RuleType.FUNCTION_CONTAINER, "");
        // The result depends on the rule type alone: TRUE for a GENERIC_RULE and FALSE for a
        // FUNCTION_CONTAINER.
        assertEquals(Boolean.TRUE, executor.fireRule("isNotFunctionContainerRule", generic, new RuleFiringContextImpl(User.SYSTEM_USER)));
        assertEquals(Boolean.FALSE, executor.fireRule("isNotFunctionContainerRule", container, new RuleFiringContextImpl(User.SYSTEM_USER)));
    }
}
