/*
 * Wraps a text literal of a filter expression as a leaf node. toString returns the text unchanged,
 * so the quotes it was parsed with are written back as they were. Equality is on the exact text,
 * so 'abc' and 'ABC' are different constants, and two null constants are equal.
 */
package hu.pridatra.webdp.api.authorization.filter.expression;

import com.google.common.base.Objects;

/**
 * A text literal kept as written, so a parsed constant keeps its outer quotes: 'abc'.
 */
public class ConstantExpression extends TerminalExpression {

    private final String constant;

    public ConstantExpression(String constant) {
        this.constant = constant;
    }

    public String getConstant() {
        return constant;
    }

    @Override
    public String toString() {
        return constant;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConstantExpression that = (ConstantExpression) o;
        return Objects.equal(constant, that.constant);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(constant);
    }
}
