/*
 * Collects invalid fields by name, each mapped to a pair of a language key and a text, and throws
 * itself only once at least one field is recorded. As an application exception with rollback, an
 * EJB container hands it to the caller as it is and rolls back the transaction.
 */
package hu.pridatra.webdp.api.exception;

import hu.pridatra.webdp.util.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.ApplicationException;

@ApplicationException(rollback = true)
public class InvalidFieldsException extends ValidationException {

    private Map<String, Pair<String, String>> invalidFields = new HashMap<String, Pair<String, String>>();

    public InvalidFieldsException(final Map<String, Pair<String, String>> invalidFields, String text) {
        this.invalidFields.putAll(invalidFields);
    }

    public InvalidFieldsException(String fieldName, String universalLanguageId, String text) {
        invalidFields.put(fieldName, new Pair<String, String>(universalLanguageId, text));
    }

    public void addInvalidField(String fieldName, String universalLanguageId, String text) {
        // A second call for the same field name replaces the earlier pair, so each field keeps
        // exactly one message.
        invalidFields.put(fieldName, new Pair<String, String>(universalLanguageId, text));
    }

    public Map<String, Pair<String, String>> getInvalidFields() {
        return Collections.unmodifiableMap(invalidFields);
    }

    @Override
    public void throwThis() {
        if (!invalidFields.isEmpty()) {
            throw this;
        }
    }
}
