/*
 * Names an entity property as a leaf of a filter expression tree and lets a visitor replace or
 * rewrite it. accept first asks the visitor for a transformed node. An equal result is visited in
 * place, while a different one is accepted recursively instead and then returned, so the caller
 * must keep the returned node.
 */
package hu.pridatra.webdp.api.authorization.filter.expression;

import com.google.common.base.Objects;

import hu.pridatra.webdp.api.authorization.filter.expression.visitor.ExpressionVisitor;

/**
 * A field of the filtered entity, given by its dotted property path, e.g. "owner.name".
 */
public class FieldExpression extends TerminalExpression {

    /**
     * Not final, because visitors may rewrite the path in place.
     */
    private String fieldName;

    public FieldExpression(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public String toString() {
        return fieldName;
    }

    @Override
    public Expression accept(ExpressionVisitor expressionVisitor) {
        Expression transformedExpression = expressionVisitor.transform(this);
        // Comparison is by field name only, so a visitor that returns a new FieldExpression with
        // the same path counts as leaving this node unchanged.
        if (equals(transformedExpression)) {
            expressionVisitor.visit(this);
        } else {
            transformedExpression.accept(expressionVisitor);
        }
        return transformedExpression;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FieldExpression that = (FieldExpression) o;
        return Objects.equal(fieldName, that.fieldName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(fieldName);
    }
}
