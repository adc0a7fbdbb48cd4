package hu.pridatra.webdp.api.authorization.filter.expression;

/**
 * Wrapper az {@link OperationExpression} osztályhoz, {@link Operator#OR} operatorral.
 */
public class OrOperation extends BooleanOperation {

    /**
     * The operator is fixed to OR; only the operands vary.
     */
    public OrOperation(Expression left, Expression right) {
        super(left, right, Operator.OR);
    }
}
