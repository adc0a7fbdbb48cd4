/*
 * Records rule log messages through the logger that RuleLogUtils supplies and stores the collected
 * text per session id in a named WebdpCache. Messages gather in the logger until flushRuleLogs
 * appends them to the session's cache entry and clears the logger's stack; getRuleLogsForSession
 * reads that entry back, and clearRuleLogs discards it together with any unflushed messages.
 */
package hu.pridatra.webdp.ejb.rulelog;

import hu.pridatra.webdp.api.cache.WebdpCache;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.rule.RuleLogUtils;
import hu.pridatra.webdp.api.rulelog.RuleLogManager;
import hu.pridatra.webdp.api.rulelog.RuleLogManagerRemote;
import hu.pridatra.webdp.util.StringUtils;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local (RuleLogManager.class)
@Remote (RuleLogManagerRemote.class)
public class RuleLogManagerBean implements RuleLogManager {

    private static final Logger logger = LoggerFactory.getLogger(RuleLogManagerBean.class);

    @EJB
    private WebdpCacheManager cacheManager;

    private WebdpCache<String, String> ruleLoggerCache;


    @PostConstruct public void init() {
        ruleLoggerCache = cacheManager.getCache("RuleLogger cache");
    }

    @Override
    public void log(String logMsg) {
        RuleLogUtils.getRuleLogger().log(logMsg, false);
    }

    public void log(String logMsg, Object[] logParameters) {
        RuleLogUtils.getRuleLogger().log(logMsg, false, logParameters);
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void logInNewTransaction(String logMsg) {
        log(logMsg);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void logInNewTransaction(String logMsg, Object[] logParameters) {
        log(logMsg, logParameters);
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void flushRuleLogs() {
        RuleLogUtils.RuleLogger ruleLogger = RuleLogUtils.getRuleLogger();
        // Without a session id to key the entry, or with logging disabled, nothing is flushed and
        // the logger's stack is kept.
        if (ruleLogger.getSessionId() != null && ruleLogger.isLogEnabled()) {
            // The class lock keeps the read, append and write-back of an entry together, so
            // concurrent flushes for one session do not drop each other's text.
            synchronized (RuleLogManagerBean.class) {
                String currentLog = ruleLoggerCache.get(ruleLogger.getSessionId());
                // Prior text stays in front: an entry "A" plus a logger log "B" stores "AB".
                ruleLoggerCache.put(ruleLogger.getSessionId(), (StringUtils.isEmpty(currentLog) ? "" : currentLog) + ruleLogger.getLog());
                ruleLogger.clearLogStack();
            }
        }
    }

    public String getRuleLogsForSession(String sessionId) {
        String logForSession = ruleLoggerCache.get(sessionId);
        // An unknown session id gives an empty string, not null.
        return logForSession == null ? "" : logForSession;
    }

    public void clearRuleLogs(String sessionId) {
        if (sessionId != null) {
            ruleLoggerCache.remove(sessionId);
            RuleLogUtils.getRuleLogger().clearLogStack();
            logger.info("Rule logs clear for session  with id " + sessionId);
        }
    }
}
