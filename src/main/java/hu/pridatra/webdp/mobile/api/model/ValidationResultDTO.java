/*
 * Carries one validation outcome as a mutable bean: the entity descriptor and field it concerns, a
 * message identifier with positional parameters, and whether it is only a warning. Every field
 * starts null except isWarning, which starts false, so a result counts as an error until
 * setWarning(true) is called.
 */
package hu.pridatra.webdp.mobile.api.model;

import java.io.Serializable;

public class ValidationResultDTO implements Serializable {

    private String businessEntityDescriptorId;

    private String validationMessageUnivId;

    /**
     * Held by reference: the setter stores the caller's array and the getter returns that same
     * array, so later edits to it show through.
     */
    private Object[] messageParameters;

    private String fieldName;

    private String fieldNameUniv;

    private boolean isWarning = false;

    public String getBusinessEntityDescriptorId() {
        return businessEntityDescriptorId;
    }

    public void setBusinessEntityDescriptorId(String businessEntityDescriptorId) {
        this.businessEntityDescriptorId = businessEntityDescriptorId;
    }

    public String getValidationMessageUnivId() {
        return validationMessageUnivId;
    }

    public void setValidationMessageUnivId(String validationMessageUnivId) {
        this.validationMessageUnivId = validationMessageUnivId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Object[] getMessageParameters() {
        return messageParameters;
    }

    public void setMessageParameters(Object[] messageParameters) {
        this.messageParameters = messageParameters;
    }

    /**
     * Accessor names follow the boolean bean convention, so the bean property is warning, not
     * isWarning.
     */
    public boolean isWarning() {
        return isWarning;
    }

    public void setWarning(boolean warning) {
        isWarning = warning;
    }

    public String getFieldNameUniv() {
        return fieldNameUniv;
    }

    public void setFieldNameUniv(String fieldNameUniv) {
        this.fieldNameUniv = fieldNameUniv;
    }
}
