package hu.pridatra.webdp.api.statemachine;

import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.model.validation.ValidationResult;

import java.util.List;
import java.util.Set;

/**
 * Thrown when state machine transition cannot be executed because a manually setting field have an incorrect value
 *
 */
public class IncorrectFieldsException extends ValidationException {

    private final Set<String> incorrectFields;
    private final Set<String> incorrectEventFields;

    /**
     * The sets are kept by reference, not copied. A caller that changes a set later also changes
     * what the getters return.
     */
    public IncorrectFieldsException(Set<String> incorrectFields, Set<String> incorrectEventFields) {
        this.incorrectFields = incorrectFields;
        this.incorrectEventFields = incorrectEventFields;

        // After construction there is always at least one validation result, carrying this fixed
        // message key.
        addValidationResult("wdp/incorrectFieldException", false);
    }

    public Set<String> getIncorrectFields() {
        return incorrectFields;
    }

    public Set<String> getIncorrectEventFields() {
        return incorrectEventFields;
    }

    /**
     * Return the main ValidationResult.
     *
     * @return the main ValidationResult
     */
    public ValidationResult getMainValidationResult() {
        List<ValidationResult> validationResults = getValidationResults();
        // The empty check avoids the IndexOutOfBoundsException that get(0) would throw on an empty
        // list.
        return validationResults.isEmpty() ? null : validationResults.get(0);
    }
}
