/*
 * Groups an inner expression of the filter tree so it is written back as "(inner)". accept works
 * like the other nodes: the visitor may swap the whole group for another node, which is then
 * accepted in turn and returned. Equality and hashing depend only on the inner expression.
 */
package hu.pridatra.webdp.api.authorization.filter.expression;

import com.google.common.base.Objects;

import hu.pridatra.webdp.api.authorization.filter.expression.visitor.ExpressionVisitor;

/**
 * Groups an inner expression, rendered as (inner).
 */
public class ParenthesisExpression extends NonTerminalExpression {

    private final Expression expression;

    public ParenthesisExpression(Expression expression) {
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }

    /**
     * The inner expression is not traversed here; visitors reach it through getExpression.
     */
    @Override
    public Expression accept(ExpressionVisitor expressionVisitor) {
        Expression transformedExpression = expressionVisitor.transform(this);
        // Equality is structural, so a visitor that returns a new group around an equal inner
        // expression counts as no change, and this node is visited as it is.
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
        ParenthesisExpression that = (ParenthesisExpression) o;
        return Objects.equal(expression, that.expression);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(expression);
    }

    @Override
    public String toString() {
        return "(" + expression + ")";
    }
}
