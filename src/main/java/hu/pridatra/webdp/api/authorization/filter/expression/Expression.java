/*
 * Abstract, serializable root of every expression node, giving each node a default visitor entry
 * point that allows replacement.
 */
package hu.pridatra.webdp.api.authorization.filter.expression;

import hu.pridatra.webdp.api.authorization.filter.expression.visitor.ExpressionVisitor;

import java.io.Serializable;

public abstract class Expression implements Serializable {

    /**
     * Uses the identity-based Object.equals unless a subclass overrides it. The visit call binds
     * to the Expression overload.
     */
    public Expression accept(ExpressionVisitor expressionVisitor) {
        Expression transformedExpression = expressionVisitor.transform(this);
        if (equals(transformedExpression)) {
            expressionVisitor.visit(this);
        } else {
            transformedExpression.accept(expressionVisitor);
        }
        return transformedExpression;
    }
}
