package hu.pridatra.webdp.model.validation;

import hu.pridatra.webdp.util.BaseException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.ejb.ApplicationException;

/**
 * With rollback = true, the container rolls back the current transaction when this exception
 * leaves an EJB method.
 */
@ApplicationException(rollback = true)
public class ValidationException extends BaseException {

	private String transitionId;
	private Long functionId;
	/**
	 * Keeps results in insertion order and allows duplicates. The list is final, so it changes
	 * only through the add and remove methods.
	 */
	private final List<ValidationResult> validationResults = new ArrayList<ValidationResult>();

	// /////////////////////////////////////
	// Constructors
	// /////////////////////////////////////

	public ValidationException() {
		super();
	}

	public ValidationException(final ValidationResult validationResult) {
		addValidationResult(validationResult);
	}

	public ValidationException(final String message, final ValidationResult validationResult) {
		super(message);
		addValidationResult(validationResult);
	}

	public ValidationException(final Collection<? extends ValidationResult> validationResults) {
		addValidationResult(validationResults);
	}

	/**
	 * @param validationMessageUnivId
	 *            validation ID
	 * @param isWarning
	 *            true if the validation result is warning, false if the
	 *            validation result is an error
	 * @param messagePatameters
	 *            parameters in the validation message
	 */
	public ValidationException(final String validationMessageUnivId, final boolean isWarning, final Object... messagePatameters) {
		addValidationResult(validationMessageUnivId, isWarning, messagePatameters);
	}

	// /////////////////////////////////////
	// Public methods
	// /////////////////////////////////////

	/**
	 * Creates a new {@link ValidationResult} instance based on the parameters
	 * and adds it to the results
	 * 
	 * @param validationMessageUnivId
	 *            validation ID
	 * @param isWarning
	 *            true if the validation result is warning, false if the
	 *            validation result is an error
	 * @param messagePatameters
	 *            parameters in the validation message
	 */
	public void addValidationResult(final String validationMessageUnivId, final boolean isWarning, final Object... messagePatameters) {
		addValidationResult(new ValidationResult(validationMessageUnivId, isWarning, messagePatameters));
	}

	/**
	 * Adds the {@code validationResult} to the result list.
	 */
	public void addValidationResult(final ValidationResult validationResult) {
		validationResults.add(validationResult);
	}

	/**
	 * Adds the {@code validationResults} to the result list.
	 */
	public void addValidationResult(final Collection<? extends ValidationResult> validationResults) {
		// A null collection makes addAll throw NullPointerException.
		this.validationResults.addAll(validationResults);
	}

	/**
	 * Removes a specified validation result, may be useful in case of custom
	 * validators which dynamically modifies the Exception
	 * 
	 * @return {@code true} if the specified {@code validationResult} was
	 *         removed, {@code false} otherwise
	 */
	public boolean removeValidationResult(final ValidationResult validationResult) {
		// Null returns false up front. List.remove compares with equals, which ValidationResult
		// does not override, so only the same instance is removed.
		if (validationResult != null)
			return validationResults.remove(validationResult);
		else
			return false;
	}

	/**
	 * @return an unmodifiable list of the validation results.
	 */
	public List<ValidationResult> getValidationResults() {
		// The returned view shows later additions but rejects changes made through it.
		return Collections.unmodifiableList(validationResults);
	}

	/**
	 * Every result is either a warning or an error, so this count plus getNumberOfErrors equals
	 * the number of results.
	 */
	public int getNumberOfWarnings() {
		int numberOfWarnings = 0;
		for (final ValidationResult result : validationResults) {
			if (result.isWarning()) {
				numberOfWarnings++;
			}
		}
		return numberOfWarnings;
	}

	public int getNumberOfErrors() {
		int numberOfErrors = 0;
		for (final ValidationResult result : validationResults) {
			if (!result.isWarning()) {
				numberOfErrors++;
			}
		}
		return numberOfErrors;

	}

	/**
	 * Returns false when there are no results at all, and false if any error is present.
	 */
	public boolean containsOnlyWarnings() {
		return (getNumberOfErrors() == 0) && (getNumberOfWarnings() > 0);
	}

	/**
	 * Throws this object if there is at least one {@link ValidationResult}
	 * added to it, otherwise it does nothing.
	 */
	public void throwThis() {
		// An empty exception is not thrown. Callers can collect results and call this
		// unconditionally.
		if (!validationResults.isEmpty()) {
			throw this;
		}
	}

	public String getTransitionId() {
		return transitionId;
	}

	public void setTransitionId(final String transitionId) {
		this.transitionId = transitionId;
	}

	public Long getFunctionId() {
		return functionId;
	}

	public void setFunctionId(final Long functionId) {
		this.functionId = functionId;
	}

}
