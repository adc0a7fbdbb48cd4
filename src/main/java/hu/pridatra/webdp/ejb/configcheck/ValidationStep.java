/*
 * Base of a single named check. execute returns a ValidationMessage for a finding or null when the
 * entity passes, and ConfigValidator.validate calls the steps in list order.
 */
package hu.pridatra.webdp.ejb.configcheck;

public abstract class ValidationStep<E> {

    private final String id;

    private final ValidationConfig validationConfig;

    public ValidationStep(String id, ValidationConfig validationConfig) {
        this.id = id;
        this.validationConfig = validationConfig;
    }

    public abstract ValidationMessage execute(E e, ValidationContext context);

    public String getId() {
        return id;
    }

    public ValidationConfig getValidationConfig() {
        return validationConfig;
    }
}
