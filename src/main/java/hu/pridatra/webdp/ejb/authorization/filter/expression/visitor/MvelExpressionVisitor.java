/*
 * Translates a filter expression tree into MVEL source text by double dispatch: each node's accept
 * calls back one of these visit methods, which appends to a shared StringBuilder and recurses into
 * child nodes. Output order therefore follows traversal order. The builder is never reset, so an
 * instance accumulates everything it visits, and the result is read through getMvelExpression once
 * traversal ends.
 */
package hu.pridatra.webdp.ejb.authorization.filter.expression.visitor;

import hu.pridatra.webdp.api.authorization.filter.expression.AuthorizationExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.ContainsExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.authorization.filter.expression.FieldExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.InExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.IsNullExpression;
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

import java.util.Iterator;

public class MvelExpressionVisitor implements ExpressionVisitor {

	/**
	 * Holds the text built so far, and subclasses append to it directly.
	 */
	protected StringBuilder mvelBuilder;

	public MvelExpressionVisitor() {
		mvelBuilder = new StringBuilder();
	}

	@Override
	public void visit(ParenthesisExpression expression) {
		mvelBuilder.append("( ");
		expression.getExpression().accept(this);
		mvelBuilder.append(" )");
	}

	@Override
	public void visit(FieldExpression fieldExpression) {
		mvelBuilder.append(fieldExpression.getFieldName());
	}

	@Override
	public void visit(Expression expression) {
		// Handles node types without a dedicated visit overload. Unary wrappers emit a prefix,
		// visit their child only when it is non-null, then close, so a null child yields "!()" or
		// "wdp.toLower()".
		if (expression instanceof IsNullExpression) {
			// Appends only the null-test suffix, with no operand.
			mvelBuilder.append(((IsNullExpression) expression).isInverted() ? " != null" : " == null");
		} else if (expression instanceof NotExpression) {
			mvelBuilder.append("!(");
			if (((NotExpression) expression).getExpression() != null) {
				((NotExpression) expression).getExpression().accept(this);
			}
			mvelBuilder.append(")");
		} else if (expression instanceof LowerExpression) {
			mvelBuilder.append("wdp.toLower(");
			if (((LowerExpression) expression).getExpression() != null) {
				((LowerExpression) expression).getExpression().accept(this);
			}
			mvelBuilder.append(")");
		} else if (expression instanceof UpperExpression) {
			mvelBuilder.append("wdp.toUpper(");
			if (((UpperExpression) expression).getExpression() != null) {
				((UpperExpression) expression).getExpression().accept(this);
			}
			mvelBuilder.append(")");
		} else {
			// Any other node falls back to its own toString output.
			mvelBuilder.append(expression.toString());
		}
	}

	@Override
	public void visit(OperationExpression expression) {
        // Contains nodes render both of their operands themselves, while other operations append
        // only the operator text between operands that are visited elsewhere.
        if (expression instanceof ContainsExpression) {
        	processContainsExpression((ContainsExpression)expression);
        	return;
        }
		String operator;
		switch (expression.getOperator()) {
		case OR:
			operator = "||";
			break;
		case AND:
			operator = "&&";
			break;
		case EQUAL:
			operator = "==";
			break;
		default:
			// default case is MQL operator = MvelOperator
			operator = expression.getOperator().getOperator();
			break;
		}
		// Operators are padded with spaces, so AND becomes " && ".
		mvelBuilder.append(" ").append(operator).append(" ");
	}

    /**
     * Emits "left contains right", wrapped as "!( ... )" when negated.
     */
    protected void processContainsExpression(ContainsExpression containsExpression) {
        if (containsExpression.isNegated()) {
            mvelBuilder.append("!(");
        }
        containsExpression.getLeft().accept(this);
        mvelBuilder.append(" contains ");
        containsExpression.getRight().accept(this);
        if (containsExpression.isNegated()) {
            mvelBuilder.append(")");
        }
    }

	@Override
	public void visit(ParameterExpression expression) {
		mvelBuilder.append(expression.getParameterName());
	}

	@Override
	public void visit(InExpression expression) {
		// in expression is always a binary expression, one of the sides is an enumerable
		if (expression.isNegated()) {
			mvelBuilder.append("!(");
		}

	
		// Builds an MVEL inline list from the right-side terms, separated by commas with no
		// trailing comma. For example, terms 1 and 2 with field x give "{1,2} contains x", or
		// "!({1,2} contains x)" when negated, and an empty right side gives "{} contains x".
		mvelBuilder.append("{");
		Iterator<TerminalExpression> iter = expression.getRightSide().iterator();
		while(iter.hasNext()) {
			iter.next().accept(this);
			if (iter.hasNext()) {
				mvelBuilder.append(",");
			}
		}

		mvelBuilder.append("} contains ");
		expression.getLeftSide().accept(this);

		
		if (expression.isNegated()) {
			mvelBuilder.append(")");
		}
	}

	@Override
	public void visit(ReferenceExpression expression) {
		throw new UnsupportedOperationException("ReferenceExpression is not supported");
	}

	@Override
	public void visit(FunctionExpression expression) {
		// TODO call function
        if (expression instanceof GeometryRelationFunctionExpression) {
            // Geometry relation functions contribute a precomputed MVEL value, and every other
            // function type is rejected.
            mvelBuilder.append(((GeometryRelationFunctionExpression) expression).getMvelReturnValue());
        } else {
            throw new UnsupportedOperationException(expression.getClass().getName() + " is not supported");
        }
	}

	@Override
	public void visit(final AuthorizationExpression expression) {
		// Authorization wrappers add no text here: only the wrapped expression is translated.
		expression.getExpression().accept(this);
	}

	/**
	 * Identity transform: nodes pass through unchanged.
	 */
	@Override
	public Expression transform(Expression expression) {
		return expression;
	}

	public String getMvelExpression() {
		return mvelBuilder.toString();
	}

	public String toString() {
		return getMvelExpression();
	}

    protected StringBuilder getMvelBuilder() {
        return mvelBuilder;
    }

}
