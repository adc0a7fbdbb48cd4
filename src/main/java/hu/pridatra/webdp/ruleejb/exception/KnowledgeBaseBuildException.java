package hu.pridatra.webdp.ruleejb.exception;

/**
 * Thrown if a problem occurs while building knowlegde base
 */
public class KnowledgeBaseBuildException extends Exception {

    /**
     * Only message constructor
     *
     * @see Exception#Exception(String)
     */
    public KnowledgeBaseBuildException(final String message) {
        // Extends Exception directly, so this is a checked exception that callers must declare or
        // catch.
        super(message);
    }

    /**
     * Cause and message constructor
     *
     * @see Exception#Exception(String, Throwable)
     */
    public KnowledgeBaseBuildException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
