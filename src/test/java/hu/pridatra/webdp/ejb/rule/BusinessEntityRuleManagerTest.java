package hu.pridatra.webdp.ejb.rule;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.ejb.rule.exception.RuleValidationException;

import org.junit.Test;

public class BusinessEntityRuleManagerTest {

    @Test
    public void ruleTextIsValidatedByTheRuleEngine() throws Exception {
        WebdpContainer.initialized();
        BusinessEntityRuleManagerRemote manager = WebdpContainer.remote("BusinessEntityRuleManagerBean");
        manager.validateRule("rule \"big\" when DocumentEntity() then System.out.println(1); end");
        try {
            manager.validateRule("when then");
            fail("a text without a rule was accepted");
        } catch (RuleValidationException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("validation error: "));
        }
    }
}
