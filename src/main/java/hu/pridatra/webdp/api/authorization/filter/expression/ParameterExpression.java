/*
 * Leaf expression for a named parameter, printed with a leading colon. Equality uses the raw name,
 * while getParameterName gives a form with dots turned into underscores, e.g. "user.id" becomes
 * "user_id".
 */
package hu.pridatra.webdp.api.authorization.filter.expression;

import com.google.common.base.Objects;

import hu.pridatra.webdp.api.authorization.filter.expression.visitor.ExpressionVisitor;

public class ParameterExpression extends TerminalExpression {

    private final String parameterName;


    public ParameterExpression(String parameterName) {
        this.parameterName = parameterName;
    }


    @Override
    public String toString() {
        return ":" + parameterName;
    }

    @Override
    public Expression accept(ExpressionVisitor expressionVisitor) {
        // Same transform-then-visit pattern as OperationExpression, without children.
        Expression transformedExpression = expressionVisitor.transform(this);
        if (equals(transformedExpression)) {
            expressionVisitor.visit(this);
        }
        else {
            transformedExpression.accept(expressionVisitor);
        }

        return transformedExpression;
    }


    public String getParameterName() {
        return parameterName.replaceAll("\\.", "_");
    }

    /**
     * Raw name with dots kept; names differing only by dot versus underscore are unequal yet share
     * one getParameterName.
     */
    public String getParameter() {
        return parameterName;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ParameterExpression that = (ParameterExpression) o;
        return Objects.equal(parameterName, that.parameterName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(parameterName);
    }
}
