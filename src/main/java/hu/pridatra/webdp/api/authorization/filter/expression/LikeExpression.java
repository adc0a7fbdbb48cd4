/*
 * Models a LIKE or NOT LIKE comparison of two expressions, keeping negation only as the operator
 * picked at construction. Its accept treats the node as a leaf: the visitor may replace it, but
 * otherwise sees only this node and never its operands.
 */
package hu.pridatra.webdp.api.authorization.filter.expression;

import hu.pridatra.webdp.api.authorization.filter.expression.visitor.ExpressionVisitor;

public class LikeExpression extends OperationExpression {

    public LikeExpression(Expression left, Expression right) {
        this(left, right, false);
    }

    public LikeExpression(Expression left, Expression right, boolean negated) {
        super(left, right, negated ? Operator.NOT_LIKE : Operator.LIKE);
    }


    @Override
    public Expression accept(ExpressionVisitor expressionVisitor) {
        Expression transformedExpression = expressionVisitor.transform(this);
        if (equals(transformedExpression)) {
            expressionVisitor.visit(this);
        }
        else {
            transformedExpression.accept(expressionVisitor);
        }

        return transformedExpression;
    }

    /**
     * Derived from the operator, so this is true only for instances built with negated set to
     * true.
     */
    public boolean isNegated() {
        return Operator.NOT_LIKE.equals(getOperator());
    }
}
