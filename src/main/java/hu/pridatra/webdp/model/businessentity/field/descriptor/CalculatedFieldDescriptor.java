/*
 * Holds the expression that gives a calculated field type its value, and bases copying, equality
 * and hashing on that expression alone, so two descriptors with the same expression count as
 * equal.
 */
package hu.pridatra.webdp.model.businessentity.field.descriptor;

import com.google.common.base.Objects;

/**
 * Számított mező-típus leírója: a mező értékét adó kifejezés.<br />
 */
public class CalculatedFieldDescriptor extends ItemDescriptor {

    private String expression;

    public String getExpression() {
        return expression;
    }

    @Override
    public CalculatedFieldDescriptor copy() {
        CalculatedFieldDescriptor descriptor = new CalculatedFieldDescriptor();
        descriptor.expression = expression;
        return descriptor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Objects.equal(expression, ((CalculatedFieldDescriptor) o).expression);
    }

    @Override
    public int hashCode() {
        // Guava hashes a one-element array here, so a null expression gives 31, which matches
        // equals treating two nulls as equal.
        return Objects.hashCode(expression);
    }
}
