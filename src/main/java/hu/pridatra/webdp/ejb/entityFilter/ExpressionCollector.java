/*
 * Walks an authorization filter expression tree as a visitor and gathers the parameter names and
 * the references it finds, with the references grouped by reference key. It descends through
 * parenthesis, exists, not, lower, upper, in and authorization nodes. Field and operation nodes
 * contribute nothing, and among function nodes only geometry relation functions add their
 * parameters. Results accumulate across every accept call made with the same instance, and the
 * getters return the live collections. transform returns its argument unchanged.
 */
package hu.pridatra.webdp.ejb.entityFilter;

import hu.pridatra.webdp.api.authorization.filter.expression.AuthorizationExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.ExistsExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.authorization.filter.expression.FieldExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.InExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.LowerExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.NotExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.OperationExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.ParenthesisExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.ReferenceExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.TerminalExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.UpperExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.function.FunctionExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.function.GeometryRelationFunctionExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.visitor.ExpressionVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExpressionCollector implements ExpressionVisitor {

    /**
     * A set, so a parameter used several times in the tree is recorded once.
     */
    private final Set<String> parameters = new HashSet<String>();
    /**
     * Maps each reference key to its distinct references, in the order they were first seen.
     */
    private final Map<String, List<String>> references = new HashMap<String, List<String>>();

    @Override
    public void visit(FieldExpression fieldExpression) {
    }

    @Override
    public void visit(ParenthesisExpression expression) {
        // A parenthesis node with no inner expression is skipped.
        if (expression.getExpression() != null) {
            expression.getExpression().accept(this);
        }
    }

    @Override
    public void visit(Expression expression) {
        // This overload receives the generic Expression type, so it branches on the runtime type
        // to reach the wrapped expression. Any other subtype is not descended into.
        if ((Object) expression instanceof ExistsExpression && ((ExistsExpression) (Object) expression).getExpression() != null) {
            ((ExistsExpression) (Object) expression).getExpression().accept(this);
        } else if (expression instanceof NotExpression && ((NotExpression) expression).getExpression() != null) {
            ((NotExpression) expression).getExpression().accept(this);
        } else if ((Object) expression instanceof LowerExpression) {
            ((LowerExpression) (Object) expression).getExpression().accept(this);
        } else if ((Object) expression instanceof UpperExpression) {
            ((UpperExpression) (Object) expression).getExpression().accept(this);
        }
    }

    /**
     * Operation nodes are not descended into here, so this visitor collects nothing from their
     * operands.
     */
    @Override
    public void visit(OperationExpression expression) {
    }

    @Override
    public void visit(ParameterExpression expression) {
        parameters.add(expression.getParameter());
    }
    
    @Override
    public void visit(InExpression expression) {
        // Visits the left side first and then each right-side terminal, so parameters inside
        // either side are collected.
        if (expression.getLeftSide() != null) {
            expression.getLeftSide().accept(this);
        }
        if (expression.getRightSide() != null) {
            for (TerminalExpression e : expression.getRightSide()) {
                e.accept(this);
            }
        }
    }

    @Override
    public void visit(ReferenceExpression expression) {
        // The list for a key is created on first use. The contains check keeps duplicates out, so
        // visiting reference "x" twice under key "k" gives {k: [x]}.
        List<String> refList = references.get(expression.getReferenceKey());
        if (refList == null) {
            refList = new ArrayList<String>();
            references.put(expression.getReferenceKey(), refList);
        }
        if (!refList.contains(expression.getReference())) {
            refList.add(expression.getReference());
        }
    }

    @Override
    public void visit(FunctionExpression expression) {
        // Only geometry relation functions contribute parameters, and they contribute their whole
        // parameter list. Other function expressions are ignored.
        if ((Object) expression instanceof GeometryRelationFunctionExpression) {
            parameters.addAll(((GeometryRelationFunctionExpression) (Object) expression).getParameters());
        }
    }

    @Override
    public void visit(AuthorizationExpression expression) {
        // Unwraps the authorization node and visits its inner expression.
        expression.getExpression().accept(this);
    }

    @Override
    public Expression transform(Expression expression) {
        // Identity transform: the tree is returned unchanged, because this visitor only collects.
        return expression;
    }

    /**
     * Visszadja az osszes parametert a kifejezesekbol
     * @return a parameterek halmaza
     */
    public Set<String> getParameters() {
        // Returns the field itself rather than a copy, so later visits change what a caller
        // already holds.
        return parameters;
    }

    /**
     * Also the live map, whose lists keep growing with further visits.
     */
    public Map<String, List<String>> getReferences() {
        return references;
    }
}
