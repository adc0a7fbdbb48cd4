/*
 * Unchecked exception that bundles several BatchValidationMessage entries and builds its message
 * text from them on every call instead of storing one; rollback false keeps the EJB container from
 * rolling back the transaction because of it.
 */
package hu.pridatra.webdp.api.batch.exception;

import hu.pridatra.webdp.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.ApplicationException;

/**
 * Több validációs hibát tartalmazó kivétel batch feldolgozáshoz.
 * Az üzenete a validációs üzenetek vesszővel elválasztott listája.
 */
@ApplicationException(rollback = false)
public class BatchMultipleValidationException extends IllegalArgumentException {

    private List<BatchValidationMessage> validationMessages;

    /**
     * No message is passed to the superclass; getMessage below supplies the text.
     */
    public BatchMultipleValidationException(List<BatchValidationMessage> validationMessages) {
        this.validationMessages = validationMessages;
    }

    public List<BatchValidationMessage> getValidationMessages() {
        return validationMessages;
    }

    public void setValidationMessages(List<BatchValidationMessage> validationMessages) {
        this.validationMessages = validationMessages;
    }

    /**
     * Gathers each entry's error message in list order and joins them with commas; the list must
     * be non-null because it is iterated directly.
     */
    @Override
    public String getMessage() {
        List<String> errorMessages = new ArrayList<String>();
        for (BatchValidationMessage validationMessage : this.validationMessages) {
            errorMessages.add(validationMessage.getErrorMessage());
        }
        return StringUtils.collectionToCommaDelimitedString(errorMessages);
    }
}
