package hu.pridatra.webdp.api.authorization.filter.expression.visitor;

import hu.pridatra.webdp.api.authorization.filter.expression.AuthorizationExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.authorization.filter.expression.FieldExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.InExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.OperationExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.ParenthesisExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.ReferenceExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.function.FunctionExpression;

/**
 * A simple expression visitor. Does nothing {@link ExpressionVisitor}.
 */
public class SimpleExpressionVisitor implements ExpressionVisitor {

    /**
     * Method to support field expression.
     *
     * @param fieldExpression the field expression
     */
    @Override
    public void visit(FieldExpression fieldExpression) {
    }

    /**
     * Method to support parenthesis expressions.
     *
     * @param parenthesisExpression the parenthesis expression
     */
    @Override
    public void visit(ParenthesisExpression parenthesisExpression) {
    }

    /**
     * Method to support expression.
     *
     * @param expression the expression
     */
    @Override
    public void visit(Expression expression) {
    }

    /**
     * Method to support operation expressions
     *
     * @param operation the operation expression
     */
    @Override
    public void visit(OperationExpression operation) {
    }

    /**
     * Method to support parameter expression.
     *
     * @param parameterExpression the parameter expression
     */
    @Override
    public void visit(ParameterExpression parameterExpression) {
    }

    /**
     * Method to support in expressions.
     *
     * @param inExpression the in expression
     */
    @Override
    public void visit(InExpression inExpression) {
    }

    /**
     * Method to support reference expression.
     *
     * @param referenceExpression the reference expression
     */
    @Override
    public void visit(ReferenceExpression referenceExpression) {
    }

    /**
     * Method to support function expression.
     *
     * @param functionExpression the function expression
     */
    @Override
    public void visit(FunctionExpression functionExpression) {
    }

    /**
     * Expression function for authorization.
     *
     * @param authorizationExpression the authorization expression
     */
    @Override
    public void visit(AuthorizationExpression authorizationExpression) {
    }

    /**
     * The transform is the identity. A subclass can override only the visit methods it needs and
     * still inherit a transform that changes nothing.
     */
    @Override
    public Expression transform(Expression expression) {
        // The same instance comes back, not a copy, so a reference comparison with the input is
        // true unless a subclass overrides this.
        return expression;
    }
}
