/*
 * Carries one validation message: an optional field name and its language key, a message key,
 * parameters, and an HTML-allowed flag that the shorter constructors set to false.
 */
package hu.pridatra.webdp.api.exception;

import java.io.Serializable;

public class ValidationMessage implements Serializable {

    private final String fieldName;
    private final String fieldNameUniv;
    private final String messageUnivId;
    private final Object[] parameters;
    private final boolean htmlContentAllowed;

    public ValidationMessage(String messageUnivId) {
        // The bare null binds to the varargs array itself, so parameters is null here, not an
        // empty array.
        this(null, null, messageUnivId, null);
    }

    public ValidationMessage(String messageUnivId, Object... parameters) {
        this(null, null, messageUnivId, parameters);
    }

    /**
     * A call with three String arguments binds here rather than to the message-key form. The three
     * strings become the field name, the field key and the message key.
     */
    public ValidationMessage(String fieldName, String fieldNameUniv, String messageUnivId, Object... parameters) {
        this(fieldName, fieldNameUniv, false, messageUnivId, parameters);
    }

    public ValidationMessage(String fieldName, String fieldNameUniv, boolean htmlContentAllowed, String messageUnivId, Object... parameters) {
        this.fieldName = fieldName;
        this.fieldNameUniv = fieldNameUniv;
        this.messageUnivId = messageUnivId;
        this.parameters = parameters;
        this.htmlContentAllowed = htmlContentAllowed;
    }

    public String getMessageUnivId() {
        return messageUnivId;
    }

    public Object[] getParameters() {
        return parameters;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldNameUniv() {
        return fieldNameUniv;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    public boolean isHtmlContentAllowed() {
        return htmlContentAllowed;
    }
}
