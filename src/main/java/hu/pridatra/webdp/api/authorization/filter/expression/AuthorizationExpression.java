/*
 * Tags a sub-expression with the identifier of the authorization rule it came from. Both values
 * are set once in the constructor, and together they define equality and hashing. A visitor
 * reaches this node through accept, and the shown filter-building visitor ignores it without
 * descending into the wrapped expression.
 */
package hu.pridatra.webdp.api.authorization.filter.expression;

import com.google.common.base.Objects;

import hu.pridatra.webdp.api.authorization.filter.expression.visitor.ExpressionVisitor;

public class AuthorizationExpression extends Expression {

    private final String authorizationRuleId;
    private final Expression expression;

    public AuthorizationExpression(String authorizationRuleId, Expression expression) {
        this.authorizationRuleId = authorizationRuleId;
        this.expression = expression;
    }

    public String getAuthorizationRuleId() {
        return authorizationRuleId;
    }

    public Expression getExpression() {
        return expression;
    }

    /**
     * Repeating the base body here makes `this` statically an AuthorizationExpression, so Java
     * overload resolution picks the visitor's AuthorizationExpression overload. A transform result
     * that differs from this node is accepted in its place and returned to the caller.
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

    /**
     * Two nodes are equal only when they are the same class and have equal rule ids and equal
     * wrapped expressions, with nulls compared safely.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AuthorizationExpression that = (AuthorizationExpression) o;

        return Objects.equal(authorizationRuleId, that.authorizationRuleId) && Objects.equal(expression, that.expression);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(authorizationRuleId, expression);
    }

}
