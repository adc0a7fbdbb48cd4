/*
 * Abstract base for binary logical operations that passes both operands and the operator on
 * unchanged.
 */
package hu.pridatra.webdp.api.authorization.filter.expression;

public abstract class BooleanOperation extends OperationExpression {

    public BooleanOperation(Expression left, Expression right, Operator operator) {
        super(left, right, operator);
    }

}
