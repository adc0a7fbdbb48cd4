/*
 * Binary containment test whose negation is stored in the operator itself, as CONTAINS or
 * NOT_CONTAINS, rather than in a separate flag.
 */
package hu.pridatra.webdp.api.authorization.filter.expression;

import hu.pridatra.webdp.api.authorization.filter.expression.visitor.ExpressionVisitor;

public class ContainsExpression extends OperationExpression {

    public ContainsExpression(Expression leftSide, Expression rightSide) {
        this(leftSide, rightSide, false);
    }

    /**
     * Passing true selects NOT_CONTAINS, so isNegated later reads the flag back from the operator.
     */
    public ContainsExpression(Expression leftSide, Expression rightSide, boolean negated) {
        super(leftSide, rightSide, negated ? Operator.NOT_CONTAINS : Operator.CONTAINS);
    }

    public boolean isNegated() {
        return Operator.NOT_CONTAINS.equals(getOperator());
    }

    /**
     * The same body as in the base class, but here `this` has the static type ContainsExpression,
     * which changes which visit overload is bound.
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

}
