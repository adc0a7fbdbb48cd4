/*
 * Accumulates validation messages and throws itself only when the list is not empty, so validators
 * can collect every problem and then fail once. It is thrown without a throws clause, so the base
 * type is unchecked. When it escapes an EJB, the container rolls back the transaction.
 */
package hu.pridatra.webdp.api.exception;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.util.BaseException;

import java.util.Collections;
import java.util.List;

import javax.ejb.ApplicationException;

@ApplicationException(rollback = true)
public class ValidationException extends BaseException {

    private List<ValidationMessage> validationMessages = Lists.newArrayList();

    public ValidationException() {
    }

    public ValidationException(Throwable cause) {
        super(cause);
    }

    /**
     * Starts with one message already added, so throwThis on a new instance throws.
     */
    public ValidationException(String fieldName, String fieldNameUniv, String validationMessageUnivId, Object... parameters) {
        addValidationMessage(fieldName, fieldNameUniv, validationMessageUnivId, parameters);
    }

    public void addValidationMessage(String fieldName, String fieldNameUniv, String validationMessageUnivId, Object... parameters) {
        validationMessages.add(new ValidationMessage(fieldName, fieldNameUniv, validationMessageUnivId, parameters));
    }

    public void addValidationMessage(ValidationMessage validationMessage) {
        validationMessages.add(validationMessage);
    }

    public void addValidationMessage(List<ValidationMessage> validationMessage) {
        validationMessages.addAll(validationMessage);
    }

    public List<ValidationMessage> getValidationMessages() {
        // Returns a read-only view, so callers must add messages through the addValidationMessage
        // overloads.
        return Collections.unmodifiableList(validationMessages);
    }

    public void throwThis() {
        // An instance built from only a cause holds no messages, so it is never thrown here.
        if (!getValidationMessages().isEmpty()) {
            throw this;
        }
    }
}
