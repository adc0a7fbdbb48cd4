/*
 * Checks Drools rule handling. validateRule accepts a well-formed rule and throws
 * RuleValidationException for a syntax error or an unknown type, with a message that starts with
 * "validation error: " and contains the engine's own text. The second test loads a knowledge base
 * with two rules over DocumentEntity and fires only one of them, by name, on two documents through
 * the local bean.
 */
package hu.pridatra.webdp.ejb.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.rule.RuleManagerRemote;
import hu.pridatra.webdp.ejb.rule.exception.RuleValidationException;
import hu.pridatra.webdp.model.document.DocumentEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class BusinessEntityRuleManagerTest {

    @Test
    public void ruleTextIsValidatedByTheRuleEngine() throws Exception {
        WebdpContainer.initialized();
        BusinessEntityRuleManagerRemote manager = WebdpContainer.remote("BusinessEntityRuleManagerBean");
        manager.validateRule("package drools.hu.pridatra.webdp.model.document\n"
                + "rule \"big\" when DocumentEntity() then System.out.println(1); end");
        // The unclosed parenthesis is a parse error, which is reported with an ERR code.
        assertRefused(manager, "rule \"big\" when DocumentEntity( then end", "[ERR 10");
        // The syntax is valid here, and the failure is the type that cannot be resolved.
        assertRefused(manager, "rule \"big\" when NoSuchEntity() then end", "Unable to resolve ObjectType 'NoSuchEntity'");
    }

    private static void assertRefused(BusinessEntityRuleManagerRemote manager, String rule, String message) {
        try {
            manager.validateRule(rule);
            fail("a wrong rule was accepted: " + rule);
        } catch (RuleValidationException e) {
            // The message is also shown if the assertion fails. It must carry both the prefix and
            // the expected engine text.
            assertTrue(e.getMessage(), e.getMessage().startsWith("validation error: ") && e.getMessage().contains(message));
        }
    }

    @Test
    public void onlyTheNamedRuleFiresOnTheMatchingEntity() throws Exception {
        // Two empty lists and one rule source are loaded. "describe" matches only a document
        // titled "a", while "retype" matches any document.
        WebdpContainer.<RuleManagerRemote> remote("RuleManagerBean").loadKnowledgeBase(Collections.<String> emptyList(),
                Collections.<String> emptyList(), Collections.singletonList("import " + DocumentEntity.class.getName() + "\n"
                        + "rule \"describe\" when d : DocumentEntity(title == \"a\") then d.setDescription(\"described\"); end\n"
                        + "rule \"retype\" when d : DocumentEntity() then d.setDocumentType(\"retyped\"); end"));
        DocumentEntity a = new DocumentEntity();
        a.setTitle("a");
        DocumentEntity b = new DocumentEntity();
        b.setTitle("b");
        List<Object> result = new ArrayList<>();
        // Only the rule named "describe" is fired, over both documents, and the result list is
        // filled by the call.
        WebdpContainer.local("BusinessEntityRuleManagerBean", BusinessEntityRuleManager.class).fireRule("describe", Arrays.asList(a, b), result);
        assertEquals("described", a.getDescription());
        assertNull(b.getDescription());
        // "retype" would match both documents, but it was not fired, so neither gets a document
        // type.
        assertNull(a.getDocumentType());
        assertNull(b.getDocumentType());
        // Two entries are expected in the result list after firing over the two documents.
        assertEquals(2, result.size());
    }
}
