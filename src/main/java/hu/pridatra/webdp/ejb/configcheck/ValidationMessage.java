/*
 * Immutable record of one finding: its type, severity, univ message key, optional view link and
 * validated field. ConfigCheckManagerBean copies all of these into a result row.
 */
package hu.pridatra.webdp.ejb.configcheck;

import java.io.Serializable;

public class ValidationMessage implements Serializable {
    private final ValidationType type;

    private final Severity severity;

    private final String validationMessage;

    private final String link;

    private final String validatedField;

    public ValidationMessage(ValidationType type, Severity severity, String validationMessage, String link, String validatedField) {
        this.type = type;
        this.severity = severity;
        this.validationMessage = validationMessage;
        this.link = link;
        this.validatedField = validatedField;
    }

    public ValidationType getType() {
        return type;
    }

    public String getValidationMessage() {
        return validationMessage;
    }

    public String getLink() {
        return link;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getValidatedField() {
        return validatedField;
    }

    /**
     * Joins all five values with " - ", printing null for an absent link or field.
     * ValidationResult uses this text in its dump.
     */
    @Override
    public String toString() {
        return type + " - " + severity + " - " + validationMessage + " - " + link + " - " + validatedField;
    }
}
