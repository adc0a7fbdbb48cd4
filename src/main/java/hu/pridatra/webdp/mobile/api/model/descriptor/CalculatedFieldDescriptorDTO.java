/*
 * Describes a computed field by its expression, stored as a raw string and not parsed or evaluated
 * here.
 */
package hu.pridatra.webdp.mobile.api.model.descriptor;

public class CalculatedFieldDescriptorDTO extends ItemDescriptorDTO {

    private String expression;

    public CalculatedFieldDescriptorDTO() {
    }

    public CalculatedFieldDescriptorDTO(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }
}
