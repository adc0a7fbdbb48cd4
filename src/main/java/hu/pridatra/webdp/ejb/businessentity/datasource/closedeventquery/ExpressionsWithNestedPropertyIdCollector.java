/*
 * Splits a filter expression into its top-level AND conjuncts and sorts each conjunct by whether
 * it references a nested property id. A field counts only if it has a dot and is not a single
 * ".id" key reference. containsNestedProperty walks one expression with a visitor that throws a
 * private unchecked exception at the first offending field, which ends the traversal at once.
 * collect unwraps AND operations, including ones inside any depth of parentheses, with an explicit
 * stack, then routes each remaining conjunct through containsNestedProperty into one of the two
 * caller-supplied collections.
 */
package hu.pridatra.webdp.ejb.businessentity.datasource.closedeventquery;

import hu.pridatra.webdp.api.authorization.filter.expression.AndOperation;
import hu.pridatra.webdp.api.authorization.filter.expression.AuthorizationExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.ExistsExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.authorization.filter.expression.FieldExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.InExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.LowerExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.NotExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.ParenthesisExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.TerminalExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.UpperExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.visitor.SimpleExpressionVisitor;
import hu.pridatra.webdp.util.Assert;

import java.util.Collection;
import java.util.Stack;

public final class ExpressionsWithNestedPropertyIdCollector {

  private ExpressionsWithNestedPropertyIdCollector(){}

  public static boolean containsNestedProperty(Expression expression) {
    Assert.notNull(expression, "expression must be not null!");
    try {
      // Normal completion of the visit means no field matched; the exception is the only route to
      // true.
      expression.accept(new NestedPropertyFinder());
      return false;
    } catch (NestedPropertyFoundException e) {
      return true;
    }
  }

  public static void collect(Expression expression, Collection<Expression> withoutNestedPropertyId, Collection<Expression> withNestedPropertyId) {
    Assert.notNull(expression, "expression must be not null!");
    // A null collection means conjuncts of that kind are silently dropped, so passing both as null
    // would discard everything.
    Assert.isTrue(withoutNestedPropertyId != null || withNestedPropertyId != null, "At least one of withoutNestedPropertyId or withNestedPropertyId must be not null!");

    // Iterative rather than recursive, so deep AND chains do not grow the call stack.
    Stack<Expression> stack = new Stack<Expression>();
    stack.push(expression);
    while (!stack.isEmpty()) {
      expression = stack.pop();
      AndOperation andOperation = getAndOperation(expression);
      if (andOperation == null) {
        if (containsNestedProperty(expression)) {
          if (withNestedPropertyId != null) {
            withNestedPropertyId.add(expression);
          }
        } else if (withoutNestedPropertyId != null) {
          withoutNestedPropertyId.add(expression);
        }
      } else {
        // Right is pushed before left so the left conjunct is popped first, keeping the
        // collections in left-to-right order; e.g. (a AND b) AND c yields a, b, c.
        stack.push(andOperation.getRight());
        stack.push(andOperation.getLeft());
      }
    }
  }

  /**
   * Returns null for anything that is not an AND after stripping parentheses, which marks it as a
   * leaf conjunct in collect.
   */
  private static AndOperation getAndOperation(Expression e) {
    if (e instanceof AndOperation) {
      return (AndOperation)e;
    } else if (e instanceof ParenthesisExpression) {
      return getAndOperation(((ParenthesisExpression)e).getExpression());
    }
    return null;
  }

  private static class NestedPropertyFinder extends SimpleExpressionVisitor {

    @Override
    public void visit(FieldExpression fieldExpression) {
      // Example: "owner.name" throws, "owner.id" does not, and "owner.x.id" throws because the
      // text from its first dot is ".x.id".
      validatePropertyId(fieldExpression.getFieldName());
    }

    @Override
    public void visit(ParenthesisExpression expression) {
      if (expression.getExpression() != null) {
        expression.getExpression().accept(this);
      }
    }

    @Override
    public void visit(Expression expression) {
      if (expression instanceof NotExpression && ((NotExpression)expression).getExpression() != null) {
        ((NotExpression)expression).getExpression().accept(this);
      } else if (expression instanceof ExistsExpression && ((ExistsExpression)expression).getExpression() != null) {
        ((ExistsExpression)expression).getExpression().accept(this);
      } else if (expression instanceof LowerExpression) {
        ((LowerExpression)expression).getExpression().accept(this);
      } else if (expression instanceof UpperExpression) {
        ((UpperExpression)expression).getExpression().accept(this);
      }
    }

    @Override
    public void visit(InExpression expression) {
      if (expression.getLeftSide() != null) {
        expression.getLeftSide().accept(this);
      }
      if (expression.getRightSide() != null) {
        // Each right-side terminal is visited too, so a nested field on either side of an IN is
        // detected.
        for (TerminalExpression e : expression.getRightSide()) {
          e.accept(this);
        }
      }
    }

    @Override
    public void visit(AuthorizationExpression expression) {
      if (expression.getExpression() != null) {
        expression.getExpression().accept(this);
      }
    }

    private void validatePropertyId(String propertyId) throws NestedPropertyFoundException {
      if (QueryHelper.isNestedpropertyId(propertyId) && !QueryHelper.isPrivateKeyField(propertyId)) {
        throw new NestedPropertyFoundException();
      }
    }
  }

  private static class NestedPropertyFoundException extends RuntimeException{}
}
