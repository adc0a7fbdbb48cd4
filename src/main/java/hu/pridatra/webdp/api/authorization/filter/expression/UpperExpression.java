package hu.pridatra.webdp.api.authorization.filter.expression;

import com.google.common.base.Objects;

/**
 * UPPER(operand). It stands where a terminal stands (e.g. the left side of IN), so it is a terminal
 * itself. Visitors reach the operand through getExpression; accept does not traverse it.
 */
public class UpperExpression extends TerminalExpression {

    private final Expression expression;

    public UpperExpression(Expression expression) {
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UpperExpression that = (UpperExpression) o;
        return Objects.equal(expression, that.expression);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(expression);
    }

    @Override
    public String toString() {
        return "UPPER(" + expression + ")";
    }
}
