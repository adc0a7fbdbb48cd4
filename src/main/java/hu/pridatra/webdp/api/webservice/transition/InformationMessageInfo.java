package hu.pridatra.webdp.api.webservice.transition;

import java.io.Serializable;

/**
 * An information message of an executed transition, already resolved to text in the caller's
 * language, and whether it reports success.
 */
public class InformationMessageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String message;

    private final boolean successMessage;

    public InformationMessageInfo(String message, boolean successMessage) {
        this.message = message;
        this.successMessage = successMessage;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccessMessage() {
        return successMessage;
    }
}
