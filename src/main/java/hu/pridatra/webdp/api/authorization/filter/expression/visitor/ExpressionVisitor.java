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
 * Interface for the expression visitor, which visits each expression type in a dedicated method.
 */

public interface ExpressionVisitor {

    /**
     * Method to support field expression.
     * @param fieldExpression the field expression
     */
    void visit(FieldExpression fieldExpression);

    /**
     * Method to support parenthesis expressions.
     * @param parenthesisExpression the parenthesis expression
     */
    void visit(ParenthesisExpression parenthesisExpression);

    /**
     * Method to support expression.
     * @param expression the expression
     */
    void visit(Expression expression);

    /**
     * Method to support operation expressions
     * @param operation the operation expression
     */
    void visit(OperationExpression operation);

    /**
     * Method to support parameter expression.
     * @param parameterExpression the parameter expression
     */
    void visit(ParameterExpression parameterExpression);

    /**
     * Method to support in expressions.
     * @param inExpression the in expression
     */
    void visit(InExpression inExpression);

    /**
     * Method to support reference expression.
     * @param referenceExpression the reference expression
     */
    void visit(ReferenceExpression referenceExpression);

    /**
     * Method to support function expression.
     * @param functionExpression the function expression
     */
    void visit(FunctionExpression functionExpression);

    /**
     * Expression function for authorization.
     * @param authorizationExpression the authorization expression
     */
    void visit(AuthorizationExpression authorizationExpression);


    /**
     * Returns the expression that should stand in place of the given one. Callers must use the
     * result rather than assume the argument was changed in place. SimpleExpressionVisitor returns
     * its argument as is.
     */
    Expression transform(Expression expression);
}
