/*
 * Keeps a per-thread, in-memory HTML log of rule activity, capped in size and gated by a system
 * property. getRuleLogger hands each thread its own RuleLogger. Callers switch it on with
 * setLogEnabled, add messages through log and read them back with getLog. Each message is stamped
 * with the time, optionally passed through the OWASP formatting sanitizer, and also written to the
 * debug log.
 */
package hu.pridatra.webdp.api.rule;

import hu.pridatra.webdp.api.systemproperty.SystemPropertyManager;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyNotFoundException;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.StringUtils;

import java.util.Stack;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.owasp.html.Sanitizers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A rule logger implementation.
 * It simply stores the rule logs in memory.
 */
public class RuleLogUtils {

    private static final Logger logger = LoggerFactory.getLogger(RuleLogUtils.class);
    private static final DateTimeFormatter LOG_TIME_FORMATTER = DateTimeFormat.forPattern("HH:mm:ss");

    private static final int DEFAULT_LOG_STACK_MAX_SIZE = 1000;

    public static final String SECTION = "rule_logger";
    public static final String PROPERTY_RULE_LOGGER_ENABLED = "rule_logger_enabled";
    public static final String PROPERTY_RULE_LOGGER_MAX_SIZE = "rule_logger_max_size";

    public static final String RULE_LOG_ENABLED = "ruleLogEnabled";
    public static final String RULE_LOG_SLIDER_OPEN = "ruleLogSliderOpen";

    /**
     * The static block fills this only for the thread that initialises the class; other threads
     * get their logger lazily in getRuleLogger.
     */
    private static ThreadLocal<RuleLogger> ruleLogger = new ThreadLocal<>();

    static {
        ruleLogger.set(new RuleLogger());
    }

    /**
     * Reads the property on every call; a missing property and a null value both count as
     * disabled.
     */
    public static boolean isRuleLoggerEnabled() {
        Boolean enabled = null;
        try {
            enabled = ((SystemPropertyManager)EJBHelper.getInstance().getEjb(SystemPropertyManager.class))
                    .getPropertyValueAsBoolean("wdp", SECTION, PROPERTY_RULE_LOGGER_ENABLED);
        } catch (SystemPropertyNotFoundException e) {
            enabled = false;
        }
        return Boolean.TRUE.equals(enabled);
    }

    /**
     * Returns the html link (if none then just the id) of the rule identified by the id parameter
     */
    public static String getRuleHtmlRef(String businessEntityId, String ruleId, String appUrl) {
        // Returns null unless both ids are non-empty. With an empty appUrl only the rule id comes
        // back; otherwise the result is an anchor to appUrl + "#!admin/" + entity id + "/entity/"
        // + rule id, whose text is the rule id.
        if(!StringUtils.isEmpty(businessEntityId) && !StringUtils.isEmpty(ruleId)) {
            if(StringUtils.isEmpty(appUrl)) {
                return ruleId;
            }
            return "<a href='" + appUrl +
                    "#!admin/" +
                    businessEntityId +
                    "/entity/" +
                    ruleId + "'>" +
                    ruleId +
                    "</a>";
        }
        return null;
    }

    public static class RuleLogger {

        /**
         * False by default, so nothing is recorded until setLogEnabled(true) is called.
         */
        private boolean logEnabled;

        /**
         * Only stored and returned; nothing in this class reads it.
         */
        private String sessionId;

        private class LogStack extends Stack<String> {

            /**
             * max. stack size
             */
            private int maxSize;

            /**
             * Runs whenever a RuleLogger is created. A null property value or any exception keeps
             * the default of 1000, and an exception also logs a warning.
             */
            public LogStack() {
                int maxSizeSetting = DEFAULT_LOG_STACK_MAX_SIZE;
                try {
                    Integer configValue = ((SystemPropertyManager)EJBHelper.getInstance()
                            .getEjb(SystemPropertyManager.class))
                            .getPropertyValueAsInteger("wdp",
                                    SECTION, PROPERTY_RULE_LOGGER_MAX_SIZE);
                    if (configValue != null) {
                        maxSizeSetting = configValue;
                    }
                } catch (Exception e) {
                    logger.warn("Invalid value for rule logger max size setting.");
                }
                this.maxSize = maxSizeSetting;
            }

            public String push(final String item, final boolean sanitizeHtml, final Object[] params) {
                // Both the system-wide property and this logger's flag must be on; the
                // one-argument push checks only the flag.
                if(!isRuleLoggerEnabled() || !logEnabled) {
                    return null;
                }
                // Each parameter gets a numbered header followed by its value: params {7, null}
                // append "value of parameter 1 :<br>7<br>value of parameter 2 :<br>null<br>".
                StringBuilder item_ = new StringBuilder(item + "<br>");
                int i = 1;
                for (Object o : params) {
                    item_.append("value of parameter " + i++ + " :<br>");
                    if(o == null) {
                        item_.append("null<br>");
                    } else {
                        item_.append(o.toString() + "<br>");
                    }
                }
                // Sanitizing runs after the parameters are appended, so their values are filtered
                // too.
                return push(sanitizeHtml ? Sanitizers.FORMATTING.sanitize(item_.toString()) : item_.toString());
            }

            /**
             * Adds an item to the top of the stack. If the given size is reached then the bottom element
             * is removed.
             */
            @Override
            public String push(final String item) {
                if(!logEnabled) {
                    return null;
                }
                // Drops the oldest entry when full, so the size stays at maxSize: with maxSize 3
                // holding a, b, c, pushing d leaves b, c, d.
                if (size() == maxSize) {
                    removeElementAt(0);
                }
                final String newItem = LOG_TIME_FORMATTER.print(System.currentTimeMillis()) + " " + item;
                logger.debug(newItem);
                return super.push(newItem);
            }

            public String getLog() {
                final StringBuilder sb = new StringBuilder();
                // Joins the entries oldest first with no separator, relying on the <br> tags that
                // the three-argument push adds.
                for (final String line : this) {
                    sb.append(line);
                }
                return sb.toString();
            }

            public int getMaxSize() {
                return maxSize;
            }
        }

        private LogStack logStack = new LogStack();

        public void setLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
        }

        public boolean isLogEnabled() {
            return logEnabled;
        }

        public String getSessionId() {
            return sessionId;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        /**
         * The shorter log overloads default to sanitizing and to an empty parameter array.
         */
        public void log(final String logMsg) {
            log(logMsg, true);
        }

        public void log(final String logMsg, final boolean sanitizeHtml) {
            log(logMsg, sanitizeHtml, new Object[]{});
        }


        public void log(final String logMsg, final Object[] params) {
            log(logMsg, true, params);
        }

        public void log(final String logMsg, final boolean sanitizeHtml, final Object[] params) {
            logStack.push(logMsg, sanitizeHtml, params);
        }

        public String getLog() {
            return logStack.getLog();
        }

        public void clearLogStack() {
            logStack.clear();
        }

    }

    /**
     * Synchronized, and rebuilds the ThreadLocal if the field is null before looking up the
     * current thread's logger.
     */
    public static synchronized RuleLogger getRuleLogger() {
        if (ruleLogger == null) {
            ruleLogger = new ThreadLocal<>();
        }
        // keep the loggers of other threads, only create one for the current thread
        if (ruleLogger.get() == null) {
            ruleLogger.set(new RuleLogger());
        }
        return ruleLogger.get();
    }
}
