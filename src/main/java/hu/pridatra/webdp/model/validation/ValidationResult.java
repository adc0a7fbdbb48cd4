package hu.pridatra.webdp.model.validation;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Holds a message key with its parameters, a warning flag and optional field names. Equality is by
 * identity, because equals is not overridden.
 */
public class ValidationResult implements Serializable {

	/** Univ key of the validation message */
	private String validationMessageUnivId;
	private String fieldName;
	private Object[] messageParameters;
	private boolean isWarning = false;
	/** can be null or the name of the field in the component */
	private String fieldNameUniv;
	private String nonUnivFieldName;

	/**
	 * This is the only constructor that leaves messageParameters null.
	 */
	public ValidationResult(final String validationMessageUnivId) {
		this.validationMessageUnivId = validationMessageUnivId;
	}

	/**
	 * Called with no varargs, this stores an empty array, not null.
	 */
	public ValidationResult(final String validationMessageUnivId, final Object... messageParameters) {
		this(validationMessageUnivId);
		this.messageParameters = messageParameters;
	}

	/**
	 * @param validationMessageUnivId
	 *            UniversalLanguage ID of the validation message
	 * @param isWarning
	 *            true if the message is only a warning, false if the message is
	 *            an error
	 * @param messageParameters
	 *            the parameters of the message
	 */
	public ValidationResult(final String validationMessageUnivId, final boolean isWarning, final Object... messageParameters) {
		// Key and parameters are set through the chained constructor first, then the flag.
		this(validationMessageUnivId, messageParameters);
		this.isWarning = isWarning;
	}

	public String getValidationMessageUnivId() {
		return validationMessageUnivId;
	}

	public void setValidationMessageUnivId(final String validationMessageUnivId) {
		this.validationMessageUnivId = validationMessageUnivId;
	}

	/**
	 * Returns the stored array itself, so changes to its elements show up in this result.
	 */
	public Object[] getMessageParameters() {
		return messageParameters;
	}

	public void setMessageParameters(final Object[] messageParameters) {
		this.messageParameters = messageParameters;
	}

	public boolean isWarning() {
		return isWarning;
	}

	public void setWarning(final boolean isWarning) {
		this.isWarning = isWarning;
	}

	public String getFieldNameUniv() {
		return fieldNameUniv;
	}

	public void setFieldNameUniv(final String fieldNameUniv) {
		this.fieldNameUniv = fieldNameUniv;
	}

	@Override
	public String toString() {
		// The field names are not part of this text.
		return "ValidationResult [validationMessageUnivId=" + validationMessageUnivId + ", messageParameters=" + Arrays.toString(messageParameters)
				+ ", isWarning=" + isWarning + "]";
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(final String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * This field can be used for storing the name of the component in layouts
	 * (not in the data model).
	 */
	public String getNonUnivFieldName() {
		return nonUnivFieldName;
	}

	public void setNonUnivFieldName(final String nonUnivFieldName) {
		this.nonUnivFieldName = nonUnivFieldName;
	}

}
