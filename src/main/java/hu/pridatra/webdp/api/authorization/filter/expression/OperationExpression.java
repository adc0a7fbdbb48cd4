/*
 * Binary node combining a left and a right expression with an operator; subclasses such as
 * LikeExpression reuse it. accept lets a visitor first transform the node, then walks the left
 * child, the node and the right child, writing back any child the visitor replaced. The postVisit
 * flag moves the node's own visit from between its children to after both.
 */
package hu.pridatra.webdp.api.authorization.filter.expression;

import com.google.common.base.Objects;

import hu.pridatra.webdp.api.authorization.filter.expression.visitor.ExpressionVisitor;

public class OperationExpression extends NonTerminalExpression {

    private Expression left;
    private Expression right;
    private final Operator operator;
    /**
     * False gives in-order visiting (left, node, right); true gives post-order (left, right,
     * node).
     */
    private boolean postVisit = false;


    public OperationExpression(Expression left, Expression right, Operator operator) {
        this.left = left;
        this.right = right;
        this.operator = operator;
    }


    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }

    public Operator getOperator() {
        return operator;
    }


    @Override
    public String toString() {
        return getLeft() + " " + getOperator().getOperator() + " " + getRight();
    }

    @Override
    public Expression accept(ExpressionVisitor expressionVisitor) {
        Expression transformedExpression = expressionVisitor.transform(this);
        // An equal result means the visitor kept this node; otherwise the replacement is walked
        // instead and returned so the caller can swap it in.
        if (equals(transformedExpression)) {
            // Children are reassigned because each child's accept returns its replacement, if the
            // visitor made one.
            left = getLeft().accept(expressionVisitor);
            if (!isPostVisit()) {
                expressionVisitor.visit(this);
            }
            right = getRight().accept(expressionVisitor);
            if (isPostVisit()) {
                expressionVisitor.visit(this);
            }
        }
        else {
            transformedExpression.accept(expressionVisitor);
        }

        return transformedExpression;
    }


    public boolean isPostVisit() {
        return postVisit;
    }

    public void setPostVisit(boolean postVisit) {
        this.postVisit = postVisit;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OperationExpression that = (OperationExpression) o;
        return  Objects.equal(left, that.left) &&
                Objects.equal(right, that.right) &&
                operator == that.operator;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(left, right, operator);
    }
}
