/*
 * Tests whether a terminal left side is one of a list of terminal candidates, optionally negated.
 * Its own accept does not traverse the two sides. The filter-building visitor walks the left side
 * and each candidate itself, then turns them into one InFilter. Equality and hashing cover the
 * left side, the candidate list and the flag.
 */
package hu.pridatra.webdp.api.authorization.filter.expression;

import com.google.common.base.Objects;

import hu.pridatra.webdp.api.authorization.filter.expression.visitor.ExpressionVisitor;

import java.util.List;

public class InExpression extends Expression {

    private final TerminalExpression leftSide;
    private final List<TerminalExpression> rightSide;
    private final boolean negated;

    public InExpression(TerminalExpression leftSide, List<TerminalExpression> rightSide) {
        this(leftSide, rightSide, false);
    }

    public InExpression(TerminalExpression leftSide, List<TerminalExpression> rightSide, boolean negated) {
        this.leftSide = leftSide;
        this.rightSide = rightSide;
        this.negated = negated;
    }

    public TerminalExpression getLeftSide() {
        return leftSide;
    }

    public List<TerminalExpression> getRightSide() {
        return rightSide;
    }

    public boolean isNegated() {
        return negated;
    }

    /**
     * Joins the candidates with ", ". If the terms print as a, 1 and 2, the result is "a IN ( 1,
     * 2)", and the negated form gives "a NOT  IN ( 1, 2)" with two spaces. An empty list gives "a
     * IN ( )".
     */
    @Override
    public String toString() {
        StringBuilder rightVal = new StringBuilder("");
        for (TerminalExpression terminalExpression : rightSide) {
            if (rightVal.length() > 0) {
                rightVal.append(", ");
            }
            rightVal.append(terminalExpression);
        }

        String negation = negated ? " NOT " : "";
        return leftSide + negation + " IN ( " + rightVal + ")";
    }

    /**
     * `this` is statically an InExpression here, so the visitor's InExpression overload runs. A
     * differing transform result replaces the node.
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
     * The candidate lists are compared with List.equals, so the same candidates in a different
     * order are unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InExpression that = (InExpression) o;

        return negated == that.negated && Objects.equal(leftSide, that.leftSide) && Objects.equal(rightSide, that.rightSide);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(leftSide, rightSide, negated);
    }

}
