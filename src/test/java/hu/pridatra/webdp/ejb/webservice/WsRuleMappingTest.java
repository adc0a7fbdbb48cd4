/*
 * Checks, against the embedded container, that a web-service rule mapping ties a message type to a
 * WSHANDLER rule. After saving, the mapping must show up in the plain list, in the list authorized
 * for admin and in the rule-data map. A request of that type must then run the rule's script.
 * After deletion, the mapping must be gone and the same request must fail. The steps depend on one
 * another, so their order matters.
 */
package hu.pridatra.webdp.ejb.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.ruledata.RuleDataManagerRemote;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.api.webservice.WebdpWebServiceManagerRemote;
import hu.pridatra.webdp.ejb.ruledata.RuleDataManagerTest;
import hu.pridatra.webdp.model.common.RuleType;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.rule.WSRuleMapping;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.webservice.WSRequest;
import hu.pridatra.webdp.model.webservice.WSResponse;

import org.junit.BeforeClass;
import org.junit.Test;

public class WsRuleMappingTest {

    /**
     * Remote proxy set once in setUp before any test runs; every call below goes through it.
     */
    private static WebdpWebServiceManagerRemote ws;

    @BeforeClass
    public static void setUp() throws Exception {
        WebdpContainer.initialized();
        ws = WebdpContainer.remote("WebdpWebServiceManagerBean");
    }

    @Test
    public void mappedMessageTypeRunsItsRule() throws Exception {
        RuleEntity rule = RuleDataManagerTest.save(RuleDataManagerTest.newRule("wdp/CodeBase", RuleType.WSHANDLER,
                "return \"pong:\" + wsRequest.getRequestBody();"));
        // Derived from the saved rule's reference name; each later lookup filters on this exact
        // string.
        String messageType = "ping" + rule.getReferenceName();
        WSRuleMapping mapping = new WSRuleMapping();
        mapping.setMessageType(messageType);
        mapping.setWsRule(rule);
        ws.saveWsRuleMapping(mapping, new MethodExecutionContext(User.SYSTEM_USER));

        assertTrue(ws.getWSRuleMappings("wdp/CodeBase").stream().anyMatch(m -> messageType.equals(m.getMessageType())));
        UserManagerRemote users = WebdpContainer.remote("UserManagerBean");
        assertTrue(ws.getAuthorizedWSRuleMappings("wdp/CodeBase", users.findUserByLoginName("admin").getId()).stream()
                .anyMatch(m -> messageType.equals(m.getMessageType())));
        RuleDataManagerRemote rules = WebdpContainer.remote("RuleDataManagerBean");
        // The rule-data map is keyed by message type, and its value must carry the id of this very
        // rule.
        assertEquals(rule.getId(), rules.getWsRuleMappings().get(messageType).getId());

        // The body is the JSON string "x", and the script prepends "pong:" to
        // wsRequest.getRequestBody(). A working mapping therefore yields a body containing
        // "pong:". The error message is passed along so that a failure shows why.
        WSResponse response = ws.handleRequest(new WSRequest("m1", messageType, "other", "self", "admin", "\"x\""));
        assertTrue(response.getErrorMessage(), response.isSuccess());
        assertTrue(response.getResponseBody(), response.getResponseBody().contains("pong:"));

        // The mapping deleted is the one read back from the server, not the local object; get()
        // throws if it is no longer listed.
        ws.deleteWsRuleMapping(ws.getWSRuleMappings("wdp/CodeBase").stream().filter(m -> messageType.equals(m.getMessageType()))
                .findFirst().get(), new MethodExecutionContext(User.SYSTEM_USER));
        assertFalse(ws.getWSRuleMappings("wdp/CodeBase").stream().anyMatch(m -> messageType.equals(m.getMessageType())));
        // The same request, now with no mapping for its type, must report failure.
        assertFalse(ws.handleRequest(new WSRequest("m2", messageType, "other", "self", "admin", "\"x\"")).isSuccess());
    }
}
