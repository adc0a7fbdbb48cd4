/*
 * Precondition failure as a ValidationException; the no-argument form supplies a default message
 * and one general error-level result.
 */
package hu.pridatra.webdp.model.validation;

/**
 * Thrown when some precondition is not fulfilled.
 */
public class PreconditionException extends ValidationException {

	public PreconditionException() {
		this("The precondition is not fulfilled!", new ValidationResult("wdp/generalPreConditionValidationError"));
	}

	public PreconditionException(String msg, ValidationResult vr) {
		super(msg, vr);
	}
}
