/*
 * Checks that rule log entries reach storage only when the ruleLoggerEnabled system property is on
 * and the current thread's rule logger has logging enabled and a session id. The first test turns
 * the property on, writes one entry in the current transaction and one in a new one, and reads
 * both back by session id before clearing them. The second test shows that without the property
 * nothing is stored. Both tests reset the thread's logger in finally blocks, because that logger
 * outlives the test.
 */
package hu.pridatra.webdp.ejb.rulelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.businessmodule.BusinessModuleManager;
import hu.pridatra.webdp.api.rule.RuleLogUtils;
import hu.pridatra.webdp.api.rulelog.RuleLogManager;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManager;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.SystemPropertyEntity;
import hu.pridatra.webdp.model.user.User;

import org.junit.Test;

/**
 * Local calls run on the test's thread, so the rule logger of this thread is the one the bean
 * writes to, as it is for a rule run on a server thread.
 */
public class RuleLogManagerTest {

    @Test
    public void flushedLogIsReadBackBySessionAndCleared() throws Exception {
        WebdpContainer.initialized();
        SystemPropertyManager properties = WebdpContainer.local("SystemPropertyManagerBean", SystemPropertyManager.class);
        BusinessModuleManager modules = WebdpContainer.local("BusinessModuleManagerBean", BusinessModuleManager.class);
        MethodExecutionContext ctx = new MethodExecutionContext(User.SYSTEM_USER);
        // Stores the ruleLoggerEnabled property as a true boolean in the rule-log section of the
        // wdp module. The returned entity is kept so that exactly this property can be deleted
        // afterward.
        SystemPropertyEntity enabled = properties.saveSystemProperty(new SystemPropertyEntity(modules.getByName("wdp"), "ruleLoggerEnabled",
                RuleLogUtils.SECTION, null, FieldType.BooleanField, RuleLogUtils.PROPERTY_RULE_LOGGER_ENABLED, "true"), ctx);
        RuleLogUtils.RuleLogger ruleLogger = RuleLogUtils.getRuleLogger();
        try {
            // The session id is what stored entries are filed under and read back by.
            ruleLogger.setSessionId("ruleLogSession1");
            ruleLogger.setLogEnabled(true);
            RuleLogManager manager = WebdpContainer.local("RuleLogManagerBean", RuleLogManager.class);
            manager.log("first entry");
            // Each entry is flushed before the next one is written, so the two entries are stored
            // in order.
            manager.flushRuleLogs();
            manager.logInNewTransaction("second entry");
            manager.flushRuleLogs();

            String log = manager.getRuleLogsForSession("ruleLogSession1");
            // Each stored entry ends with "<br>". The entries are returned in the order they were
            // logged.
            assertTrue(log, log.contains("first entry<br>"));
            assertTrue(log, log.indexOf("second entry") > log.indexOf("first entry"));
            // A session with no entries reads as an empty string, not null.
            assertEquals("", manager.getRuleLogsForSession("otherSession"));

            manager.clearRuleLogs("ruleLogSession1");
            // Clearing removes the session's entries, so the next read is empty.
            assertEquals("", manager.getRuleLogsForSession("ruleLogSession1"));
        } finally {
            // Resets the thread's logger and removes the property even when an assertion fails.
            // This keeps later tests on the same thread from logging, and lets the next test run
            // with the property unset.
            ruleLogger.setLogEnabled(false);
            ruleLogger.setSessionId(null);
            properties.deleteSystemProperty(enabled, ctx);
        }
    }

    @Test
    public void nothingIsLoggedWhileTheRuleLoggerPropertyIsUnset() throws Exception {
        WebdpContainer.initialized();
        RuleLogUtils.RuleLogger ruleLogger = RuleLogUtils.getRuleLogger();
        try {
            ruleLogger.setSessionId("ruleLogSession2");
            // The thread logger is fully switched on. Only the system property is missing, because
            // the first test deletes it in its finally block.
            ruleLogger.setLogEnabled(true);
            RuleLogManager manager = WebdpContainer.local("RuleLogManagerBean", RuleLogManager.class);
            manager.log("not stored");
            manager.flushRuleLogs();
            assertEquals("", manager.getRuleLogsForSession("ruleLogSession2"));
        } finally {
            ruleLogger.setLogEnabled(false);
            ruleLogger.setSessionId(null);
        }
    }
}
