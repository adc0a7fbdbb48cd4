/*
 * A serializable carrier for a message key, its format parameters, an optional success flag, and
 * transition and function identifiers. The one- and two-argument constructors both delegate to the
 * three-argument one. The identifiers are only set later through setters. No field is checked or
 * copied on the way in.
 */
package hu.pridatra.webdp.model.message;

import java.io.Serializable;

public class InformationMessage implements Serializable {
    private String     transitionId;
    private Long       funcionId;
    private String     messageUnivId;
    private Object[]   messageParameters;
    private Boolean    isSuccessMessage;

    /**
     * Leaves every field null, including the parameter array, unlike the other constructors.
     */
    public InformationMessage() {
    }

    public InformationMessage(String message) {
        // Passes an empty array rather than null so getMessageParameters returns a usable array;
        // the success flag stays null, so the message is marked neither success nor failure.
        this(message, new Object[0], null);
    }

    public InformationMessage(String message, Boolean isSuccessMessage) {
        this(message, new Object[0], isSuccessMessage);
    }

    public InformationMessage(String message, Object[] params, Boolean isSuccessMessage) {
        this.messageUnivId      = message;
        this.messageParameters  = params;
        this.isSuccessMessage   = isSuccessMessage;
    }

    public String getTransitionId() {
        return transitionId;
    }

    public void setTransitionId(String transitionId) {
        this.transitionId = transitionId;
    }

    public Long getFuncionId() {
        return funcionId;
    }

    /**
     * The parameter is spelled differently from the field, but it writes funcionId.
     */
    public void setFuncionId(Long functionId) {
        this.funcionId = functionId;
    }

    public String getMessageUnivId() {
        return messageUnivId;
    }

    public void setMessageUnivId(String messageUnivId) {
        this.messageUnivId = messageUnivId;
    }

    public Object[] getMessageParameters() {
        return messageParameters;
    }

    public void setMessageParameters(Object[] messageParameters) {
        this.messageParameters = messageParameters;
    }

    public Boolean getIsSuccessMessage() {
        return isSuccessMessage;
    }

    public void setIsSuccessMessage(Boolean successMessage) {
        isSuccessMessage = successMessage;
    }
}
