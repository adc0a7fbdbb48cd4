package hu.pridatra.webdp.api.rulelog;

/**
 * Rule log entries are read and cleared per session id. The InNewTransaction variants save each
 * entry in a separate transaction, so the entry does not depend on whether the caller's
 * transaction commits.
 */
public interface RuleLogManagerRemote {

    /**
     * Elmenti a logot
     *
     * @param log
     */
    void log(String log);

    /**
     * Elmenti a logot a megadott paraméterekkel
     *
     * @param log
     * @param params
     */
    void log(String log, Object[] params);

    /**
     * Elmenti a logot új tranzakcióban
     *
     * @param log
     */
    void logInNewTransaction(String log);

    /**
     * Elmenti a logot a megadott paraméterekkel, új tranzakcióban
     *
     * @param log
     * @param params
     */
    void logInNewTransaction(String log, Object[] params);

    /**
     * Visszaadja a session id-hoz tartozó összes logot
     *
     * @param sessionId
     * @return a session logjai
     */
    String getRuleLogsForSession(String sessionId);

    /**
     * Kitörli az adott session logjait
     *
     * @param sessionId
     */
    void clearRuleLogs(String sessionId);

    /**
     * Kiírja a rule log bejegyzéseket.
     */
    void flushRuleLogs();
}
