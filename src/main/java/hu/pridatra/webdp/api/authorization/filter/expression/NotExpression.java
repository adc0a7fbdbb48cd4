package hu.pridatra.webdp.api.authorization.filter.expression;

import com.google.common.base.Objects;

/**
 * Negates an inner condition, rendered as NOT(inner). Visitors reach the inner expression through
 * getExpression; accept does not traverse it.
 */
public class NotExpression extends NonTerminalExpression {

    private final Expression expression;

    public NotExpression(Expression expression) {
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NotExpression that = (NotExpression) o;
        return Objects.equal(expression, that.expression);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(expression);
    }

    @Override
    public String toString() {
        return "NOT(" + expression + ")";
    }
}
