/*
 * Puts a session log identifier into the SLF4J mapped diagnostic context under the key
 * sessionLogID.
 */
package hu.pridatra.webdp.util.log;

import org.slf4j.MDC;

public class LogUtil {

    public static final String DEFAULT_SESSION_LOGID = "system";

    public static void setSessionLogId(String sessionLogId) {
        MDC.put("sessionLogID", sessionLogId);
    }
}
