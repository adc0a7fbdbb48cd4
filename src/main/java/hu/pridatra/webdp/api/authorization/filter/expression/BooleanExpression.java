/*
 * Holds a fixed true or false leaf of a filter expression tree. toString writes it as "true" or
 * "false", and equals and hashCode compare only that value, so two literals of the same value are
 * equal.
 */
package hu.pridatra.webdp.api.authorization.filter.expression;

/**
 * The literal true or false.
 */
public class BooleanExpression extends TerminalExpression {

    private final boolean value;

    public BooleanExpression(boolean value) {
        this.value = value;
    }

    public boolean isValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return value == ((BooleanExpression) o).value;
    }

    @Override
    public int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false.
        return Boolean.valueOf(value).hashCode();
    }
}
