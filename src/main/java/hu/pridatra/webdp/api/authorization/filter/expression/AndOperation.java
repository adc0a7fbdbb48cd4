/*
 * Binary AND node that fixes the operator to Operator.AND.
 */
package hu.pridatra.webdp.api.authorization.filter.expression;

public class AndOperation extends BooleanOperation {

    public AndOperation(Expression left, Expression right) {
        super(left, right, Operator.AND);
    }

}
