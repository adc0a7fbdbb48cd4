package hu.pridatra.webdp.api.workflow;

/** Kivétel: ilyen nevű folyamatpéldány-változóhoz nem lehet hozzáadni. */
public class ForbiddenVariableException extends WebDPWorkflowException {

    /**
     * Carries plain message text, not a message id with parameters.
     */
    public ForbiddenVariableException(String message) {
        super(message);
    }
}
