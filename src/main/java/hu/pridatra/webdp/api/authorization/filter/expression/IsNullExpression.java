/*
 * Tests an expression for null, and the inverted form tests for non-null. Unlike the other nodes,
 * accept first sends the visitor to the subject and stores the subject's possibly replaced form
 * before visiting this node. That order lets the filter-building visitor find the subject's entry
 * on top of its stack.
 */
package hu.pridatra.webdp.api.authorization.filter.expression;

import com.google.common.base.Objects;

import hu.pridatra.webdp.api.authorization.filter.expression.visitor.ExpressionVisitor;

public class IsNullExpression extends Expression {

    protected Expression subject;
    protected final boolean inverted;

    public IsNullExpression(Expression subject) {
        this(subject, false);
    }

    public IsNullExpression(Expression subject, boolean inverted) {
        this.subject = subject;
        this.inverted = inverted;
    }

    @Override
    public String toString() {
        if (inverted) {
            return subject + " != null";
        } else {
            return subject + " == null";
        }
    }

    /**
     * The subject is handled only when this node itself is kept. When transform replaces the node,
     * the replacement's own accept handles its children instead.
     */
    @Override
    public Expression accept(ExpressionVisitor expressionVisitor) {
        Expression transformedExpression = expressionVisitor.transform(this);
        if (equals(transformedExpression)) {
            // Assigning the result makes a visitor's transform of the subject take effect, which
            // is why subject is not final.
            subject = subject.accept(expressionVisitor);
            expressionVisitor.visit(this);
        } else {
            transformedExpression.accept(expressionVisitor);
        }
        return transformedExpression;
    }

    public boolean isInverted() {
        return inverted;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IsNullExpression that = (IsNullExpression) o;

        // Equality compares the inverted flag and the subject, so a changed subject also changes
        // the hash code.
        return inverted == that.inverted && Objects.equal(subject, that.subject);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(subject, inverted);
    }

    public Expression getSubject() {
        return subject;
    }

}
