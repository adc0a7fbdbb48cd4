/*
 * Wraps one expression in an EXISTS test. The wrapped expression sets equality, hashing and the
 * printed form. The filter-building visitor adds no filter of its own for this node: it only
 * visits the wrapped expression, so the result is whatever that expression yields.
 */
package hu.pridatra.webdp.api.authorization.filter.expression;

import com.google.common.base.Objects;

import hu.pridatra.webdp.api.authorization.filter.expression.visitor.ExpressionVisitor;

public class ExistsExpression extends NonTerminalExpression {

    /**
     * The prefix for toString, so wrapping an expression that prints as "a == null" gives
     * "EXISTS(a == null)".
     */
    public static final String FUNCTION_NAME = "EXISTS";

    private final Expression expression;

    public ExistsExpression(Expression expression) {
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }

    /**
     * If transform hands back an equal node, this node is visited. Otherwise the replacement is
     * accepted instead and returned, so callers must keep the return value.
     */
    @Override
    public Expression accept(ExpressionVisitor expressionVisitor) {
        Expression transformedExpression = expressionVisitor.transform(this);
        if (equals(transformedExpression)) {
            expressionVisitor.visit(this);
        } else {
            transformedExpression.accept(expressionVisitor);
        }
        return transformedExpression;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ExistsExpression that = (ExistsExpression) o;

        return Objects.equal(expression, that.expression);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(expression);
    }

    @Override
    public String toString() {
        return FUNCTION_NAME + "(" + expression + ")";
    }

}
