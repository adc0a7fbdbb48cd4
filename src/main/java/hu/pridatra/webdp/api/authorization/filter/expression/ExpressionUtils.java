/*
 * Combines expressions with null-tolerant AND/OR helpers, turns a user's authorization entities
 * into named parameters, and translates a parsed expression tree into a model Filter. createFilter
 * runs two visitors over the same tree in a fixed order. OperationExpressionVisitor first flags
 * operation nodes reached through parentheses and NOT. FilterExpressionVisitor then walks the tree
 * as a stack machine: leaves push FilterProperty or FilterValue entries, and operation nodes pop
 * their operands and push a Filter or a folded number. The Filter left on top of the stack is the
 * result.
 */
package hu.pridatra.webdp.api.authorization.filter.expression;

import com.google.common.collect.Maps;

import hu.pridatra.webdp.api.authorization.filter.expression.function.FunctionExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.function.GeometryRelationFunctionExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.function.SubQueryExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.visitor.ExpressionVisitor;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.model.authorization.UserAuthorizationEntity;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.descriptor.NumberFieldDescriptor;
import hu.pridatra.webdp.model.filter.And;
import hu.pridatra.webdp.model.filter.Compare;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.filter.InFilter;
import hu.pridatra.webdp.model.filter.Like;
import hu.pridatra.webdp.model.filter.Not;
import hu.pridatra.webdp.model.filter.Or;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

public class ExpressionUtils {

    /**
     * Null operands are dropped rather than wrapped: or(a, null) returns a, and or(null, null)
     * returns null.
     */
    public static Expression or(Expression left, Expression right) {
        Expression orExpression;

        if (left != null && right != null) {
            orExpression = new OrOperation(left, right);
        } else if (left != null) {
            orExpression = left;
        } else {
            orExpression = right;
        }

        return orExpression;
    }

    /**
     * Same null rules as or: and(null, b) returns b unwrapped, and two nulls give null.
     */
    public static Expression and(Expression left, Expression right) {
        Expression orExpression;

        if (left != null && right != null) {
            orExpression = new AndOperation(left, right);
        } else if (left != null) {
            orExpression = left;
        } else {
            orExpression = right;
        }

        return orExpression;
    }

    /**
     * Folds from the left, so [a, b, c] becomes And(And(a, b), c). Null elements are skipped
     * through the two-argument and, and an empty iterable returns null.
     */
    public static Expression and(Iterable<Expression> expressions) {
        Assert.notNull(expressions, "expressions must be not null!");

        Expression e = null;
        for (Iterator<Expression> iter = expressions.iterator(); iter.hasNext();) {
            Expression nextExpr = iter.next();
            e = (e == null) ? nextExpr : ExpressionUtils.and(e, nextExpr);
        }
        return e;
    }

    /**
     * Builds keys as "user_" plus the lowercased reference name, so a reference name "Department"
     * gives "user_department". A null user yields an empty map, and entries without a descriptor
     * are skipped. Two entities whose names lowercase to the same key keep the later value.
     */
    public static Map<String, Object> getUserAuthorizationEntityParameters(User user) {
        Map<String, Object> globalParameters = Maps.newHashMap();

        if (user != null) {
            for (UserAuthorizationEntity userAuthorizationEntity : user.getUserAuthorizationEntities()) {
                if (userAuthorizationEntity != null && userAuthorizationEntity.getBusinessEntityDescriptor() != null) {
                    String parameterName = "user_" + userAuthorizationEntity.getBusinessEntityDescriptor().getReferenceName().toLowerCase();
                    globalParameters.put(parameterName, userAuthorizationEntity.getValue());
                }
            }
        }

        return globalParameters;
    }

    /**
     * The tree root must actually be a ParenthesisExpression, or both casts below throw
     * ClassCastException. The postVisit pass has to finish before the filter pass starts. The
     * result is null when the filter pass leaves its stack empty.
     */
    public static Filter createFilter(Expression expressions, Map<String, Object> parameters, String businessEntityDescriptorId,
            BusinessEntityManager businessEntityManager) {
        Assert.notNull(expressions, "expressions must be not null!");
        Assert.notNull(parameters, "parameters must be not null!");
        Assert.hasText(businessEntityDescriptorId, "businessEntityDescriptorId is null or has zero length!");
        Assert.notNull(businessEntityManager, "businessEntityManager must be not null!");

        // set postVisit flag where it is necessary
        OperationExpressionVisitor operationExpressionVisitor = new OperationExpressionVisitor();
        operationExpressionVisitor.visit((ParenthesisExpression) expressions);

        FilterExpressionVisitor visitor = new FilterExpressionVisitor(businessEntityManager, businessEntityDescriptorId, parameters);
        visitor.visit((ParenthesisExpression) expressions);
        return visitor.getFilter();
    }

    /**
     * Descends only through parentheses and NOT nodes and flags each OperationExpression it
     * reaches. Every other node is left as is, and the operands of a flagged operation are not
     * entered here.
     */
    private static class OperationExpressionVisitor implements ExpressionVisitor {

        @Override
        public void visit(FieldExpression fieldExpression) {
        }

        @Override
        public void visit(ParenthesisExpression expression) {
            if (expression.getExpression() != null) {
                expression.getExpression().accept(this);
            }
        }

        @Override
        public void visit(Expression expression) {
            if (expression instanceof NotExpression && ((NotExpression) expression).getExpression() != null) {
                ((NotExpression) expression).getExpression().accept(this);
            }
        }

        @Override
        public void visit(OperationExpression expression) {
            // Only marks the node. The flag is read by OperationExpression code outside this
            // class.
            expression.setPostVisit(true);
        }

        /**
         * Returning the same instance makes every accept call take its visit branch, so no node is
         * ever replaced.
         */
        @Override
        public Expression transform(Expression expression) {
            return expression;
        }

        @Override
        public void visit(ParameterExpression expression) {
        }

        @Override
        public void visit(InExpression expression) {
        }

        @Override
        public void visit(ReferenceExpression expression) {
        }

        @Override
        public void visit(FunctionExpression expression) {
        }

        @Override
        public void visit(AuthorizationExpression expression) {
        }
    }

    /**
     * Post-order stack evaluator. Fields push a FilterProperty, and literals, parameters and
     * function results push a FilterValue. Operations pop their two operands, left beneath right,
     * and push the combined Filter or number.
     */
    private static class FilterExpressionVisitor implements ExpressionVisitor {

        private final BusinessEntityManager businessEntityManager;
        private final String businessEntityDescriptorId;
        private final Map<String, Object> parameters;

        /**
         * Holds FilterProperty, FilterValue and Filter objects mixed together, so each consumer
         * checks types with instanceof before using an entry.
         */
        private final Stack<Object> stack = new Stack<Object>();

        public FilterExpressionVisitor(BusinessEntityManager businessEntityManager, String businessEntityDescriptorId, Map<String, Object> parameters) {
            this.businessEntityManager = businessEntityManager;
            this.businessEntityDescriptorId = businessEntityDescriptorId;
            this.parameters = parameters;
        }

        @Override
        public void visit(FieldExpression fieldExpression) {
            // An empty field name pushes nothing, so the operation above it would pop an unrelated
            // earlier entry.
            if (StringUtils.isNotEmpty(fieldExpression.getFieldName())) {
                stack.push(new FilterProperty(fieldExpression.getFieldName()));
            }
        }

        @Override
        public void visit(ParenthesisExpression expression) {
            if (expression.getExpression() != null) {
                expression.getExpression().accept(this);
            }
        }

        @Override
        public void visit(Expression expression) {
            // EXISTS contributes only its inner result, with no wrapping filter.
            if (expression instanceof ExistsExpression && ((ExistsExpression) expression).getExpression() != null) {
                ((ExistsExpression) expression).getExpression().accept(this);
            } else if (expression instanceof NotExpression && ((NotExpression) expression).getExpression() != null) {
                // Records the depth so that Not wraps only a Filter the inner expression actually
                // pushed. For NOT(a = 1), Compare.Equal is pushed on top of the old depth and
                // replaced by Not(Equal).
                int size = stack.size();
                ((NotExpression) expression).getExpression().accept(this);
                if (stack.size() > size && stack.peek() instanceof Filter) {
                    stack.push(new Not((Filter) stack.pop()));
                }
            } else if (expression instanceof ConstantExpression) {
                stack.push(new FilterValue(((ConstantExpression) expression).getConstant()));
            } else if (expression instanceof NumberExpression) {
                // Numbers stay as strings here so that convertValue can later parse them according
                // to the target field's type.
                stack.push(new FilterValue(((NumberExpression) expression).getNumberAsString()));
            } else if (expression instanceof BooleanExpression) {
                stack.push(new FilterValue(((BooleanExpression) expression).isValue()));
            } else if (expression instanceof IsNullExpression) {
                // IsNullExpression.accept visits its subject before calling visit, so the
                // subject's entry is on top. If that entry is not a property, it is discarded and
                // nothing is pushed.
                Object element = stack.pop();
                if (element instanceof FilterProperty) {
                    String propertyId = ((FilterProperty) element).getPropertyId();
                    // A null test is expressed as equality with null, and the inverted form wraps
                    // it in Not.
                    Compare.Equal filter = new Compare.Equal(propertyId, null);
                    if (((IsNullExpression) expression).isInverted()) {
                        stack.push(new Not(filter));
                    } else {
                        stack.push(filter);
                    }
                }
            }
        }

        @Override
        public void visit(OperationExpression expression) {
            // Like, contains ...
            if (expression instanceof LikeExpression || expression instanceof ContainsExpression) {
                // LIKE and CONTAINS operands are visited here. For every other operator, both
                // operands must already be on top of the stack when this runs.
                expression.getLeft().accept(this);
                expression.getRight().accept(this);
            }

            // Right is popped first because it was pushed last.
            Object right = stack.pop();
            Object left = stack.pop();

            if (EnumSet.of(Operator.ADDITION, Operator.SUBTRACTION, Operator.MULTIPLICATION, Operator.DIVISION).contains(expression.getOperator())) {
                // Folds arithmetic only when both sides are non-null constant values, and
                // otherwise drops both popped entries without pushing anything. For 7 DIVISION 2,
                // the quotient keeps the left scale of 0 and HALF_UP turns 3.5 into 4. A zero
                // divisor throws ArithmeticException.
                if (left instanceof FilterValue && right instanceof FilterValue && ((FilterValue) left).getValue() != null
                        && ((FilterValue) right).getValue() != null) {
                    BigDecimal leftNumber = new BigDecimal(((FilterValue) left).getValue().toString());
                    BigDecimal rightNumber = new BigDecimal(((FilterValue) right).getValue().toString());
                    switch (expression.getOperator()) {
                        case ADDITION:
                            stack.push(new FilterValue(leftNumber.add(rightNumber)));
                            break;
                        case SUBTRACTION:
                            stack.push(new FilterValue(leftNumber.subtract(rightNumber)));
                            break;
                        case MULTIPLICATION:
                            stack.push(new FilterValue(leftNumber.multiply(rightNumber)));
                            break;
                        case DIVISION:
                            stack.push(new FilterValue(leftNumber.divide(rightNumber, RoundingMode.HALF_UP)));
                            break;
                    }
                }
            } else {
                // Operators that getFilter maps to nothing push nothing.
                Filter filter = getFilter(expression.getOperator(), left, right);
                if (filter != null) {
                    stack.push(filter);
                }
            }
        }

        @Override
        public void visit(ParameterExpression expression) {
            if (StringUtils.isNotEmpty(expression.getParameterName())) {
                // A name with no entry in the map pushes a FilterValue holding null.
                stack.push(new FilterValue(parameters.get(expression.getParameterName())));
            }
        }

        @Override
        public void visit(InExpression expression) {
            expression.getLeftSide().accept(this);

            int count = 0;
            // Each term should push exactly one entry, because count is used below to pop them all
            // back off.
            for (TerminalExpression terminalExpression : expression.getRightSide()) {
                terminalExpression.accept(this);
                count++;
            }

            Object[] candidates = new Object[count];
            // Pops in reverse so the candidates keep source order. For a IN (1, 2, 3), the stack
            // holds property a and then 1, 2 and 3, and 3 lands in slot 2. A non-value entry
            // leaves a null slot.
            for (int i = count - 1; i >= 0; i--) {
                Object objectValue = stack.pop();
                if (objectValue instanceof FilterValue) {
                    candidates[i] = ((FilterValue) objectValue).getValue();
                }
            }

            // The left side sits below all candidates. If it is not a property, the candidates are
            // dropped and no filter is pushed.
            Object element = stack.pop();
            if (element instanceof FilterProperty) {
                String propertyId = ((FilterProperty) element).getPropertyId();
                for (int i = 0; i < candidates.length; i++) {
                    // Converts each candidate with the same field-type rules used for single
                    // comparisons, such as "5" becoming 5L for an IdentityField.
                    candidates[i] = convertValue(propertyId, candidates[i]);
                }
                stack.push(new InFilter(propertyId, expression.isNegated(), candidates));
            }
        }

        @Override
        public void visit(ReferenceExpression expression) {
            throw new UnsupportedOperationException("ReferenceExpression is not supported!");
        }

        @Override
        public void visit(FunctionExpression expression) {
            if (expression instanceof SubQueryExpression) {
                throw new UnsupportedOperationException("SubQueryExpression is not supported!");
            } else if (expression instanceof GeometryRelationFunctionExpression) {
                throw new UnsupportedOperationException("GeometryRelationFunctionExpression is not supported!");
            } else if (expression.getReturnValue() != null) {
                stack.push(new FilterValue(expression.getReturnValue()));
            }
        }

        @Override
        public void visit(AuthorizationExpression expression) {
        }

        @Override
        public Expression transform(Expression expression) {
            return expression;
        }

        /**
         * Casts the top entry, so a tree that reduces to a bare field or value throws
         * ClassCastException. An empty stack yields null.
         */
        public Filter getFilter() {
            return !stack.isEmpty() ? (Filter) stack.peek() : null;
        }

        /**
         * values[0] is the left operand and values[1] the right. When the value is on the left,
         * isReverse is set and the comparison is mirrored, so 5 < a becomes Compare.Greater(a, 5).
         * When neither side is a property-value pair, propertyId and value stay null.
         */
        private Filter getFilter(Operator operator, Object... values) {
            boolean isReverse = false;
            String propertyId = null;
            Object value = null;

            if (values[0] instanceof FilterProperty && values[1] instanceof FilterValue) {
                propertyId = ((FilterProperty) values[0]).getPropertyId();
                value = ((FilterValue) values[1]).getValue();
            } else if (values[1] instanceof FilterProperty && values[0] instanceof FilterValue) {
                propertyId = ((FilterProperty) values[1]).getPropertyId();
                value = ((FilterValue) values[0]).getValue();
                isReverse = true;
            }

            // StringUtils.unQuote is applied to string literals before they are converted.
            if (value instanceof String) {
                value = StringUtils.unQuote((String) value);
            }

            switch (operator) {
                case ADDITION:
                    throw new UnsupportedOperationException("ADDITION operator is not supported!");
                case SUBTRACTION:
                    throw new UnsupportedOperationException("SUBTRACTION operator is not supported!");
                case MULTIPLICATION:
                    throw new UnsupportedOperationException("MULTIPLICATION operator is not supported!");
                case DIVISION:
                    throw new UnsupportedOperationException("DIVISION operator is not supported!");
                case EQUAL:
                    return new Compare.Equal(propertyId, convertValue(propertyId, value));
                case NOT_EQUAL:
                    return new Not(new Compare.Equal(propertyId, convertValue(propertyId, value)));
                case CONTAINS:
                    throw new UnsupportedOperationException("CONTAINS operator is not supported!");
                case NOT_CONTAINS:
                    throw new UnsupportedOperationException("NOT_CONTAINS operator is not supported!");
                case GREATER_THAN:
                    return !isReverse ? new Compare.Greater(propertyId, convertValue(propertyId, value)) : new Compare.Less(propertyId,
                            convertValue(propertyId, value));
                case GREATER_EQUAL:
                    return !isReverse ? new Compare.GreaterOrEqual(propertyId, convertValue(propertyId, value)) : new Compare.LessOrEqual(propertyId,
                            convertValue(propertyId, value));
                case LESS_THAN:
                    return !isReverse ? new Compare.Less(propertyId, convertValue(propertyId, value)) : new Compare.Greater(propertyId,
                            convertValue(propertyId, value));
                case LESS_EQUAL:
                    return !isReverse ? new Compare.LessOrEqual(propertyId, convertValue(propertyId, value)) : new Compare.GreaterOrEqual(propertyId,
                            convertValue(propertyId, value));
                case AND:
                    // Both operands are cast to Filter, so a property or value operand throws
                    // ClassCastException.
                    Filter[] filters = new Filter[values.length];
                    for (int i = 0; i < values.length; i++) {
                        filters[i] = (Filter) values[i];
                    }
                    return new And(filters);
                case OR:
                    filters = new Filter[values.length];
                    for (int i = 0; i < values.length; i++) {
                        filters[i] = (Filter) values[i];
                    }
                    return new Or(filters);
                case LIKE:
                    if (value instanceof String) {
                        return new Like(propertyId, (String) value, false);
                    }
                case NOT_LIKE:
                    if (value instanceof String) {
                        return new Not(new Like(propertyId, (String) value, false));
                    }
                    throw new UnsupportedOperationException("ADDITION operator is not supported!");
                // Operators not listed above produce no filter.
                default:
                    return null;
            }
        }

        /**
         * Converts a literal by looking up the property's field type. A string "42" becomes 42L
         * for an IdentityField, an Integer for an IntegerNumberField, and a BigDecimal for other
         * number fields. A BigDecimal 3.7 becomes 3L or 3, dropping the fraction. A Date becomes a
         * Timestamp. Any other value is returned unchanged.
         */
        private Object convertValue(String propertyId, Object value) {
            Object filterValue = value;

            if (value instanceof FilterValue) {
                filterValue = ((FilterValue) value).getValue();
            }

            if (filterValue instanceof String) {
                BusinessEntityDescriptorItem businessEntityItem = businessEntityManager.getBusinessEntityItemByPath(businessEntityDescriptorId,
                        propertyId);
                // Strings and BigDecimals need a resolvable field path, and an unknown path fails
                // this assertion.
                Assert.notNull(businessEntityItem, "businessEntityItem must be not null!");

                if ("IdentityField".equals(businessEntityItem.getFieldType())) {
                    // A non-numeric string throws NumberFormatException here and in the two parses
                    // below.
                    return Long.valueOf((String) filterValue);
                } else if ("IntegerNumberField".equals(businessEntityItem.getFieldType())) {
                    return Integer.valueOf((String) filterValue);
                } else if (businessEntityItem.getDescriptor() instanceof NumberFieldDescriptor) {
                    return new BigDecimal((String) filterValue);
                }
            } else if (filterValue instanceof BigDecimal) {
                BusinessEntityDescriptorItem businessEntityItem = businessEntityManager.getBusinessEntityItemByPath(businessEntityDescriptorId,
                        propertyId);
                Assert.notNull(businessEntityItem, "businessEntityItem must be not null!");

                if ("IdentityField".equals(businessEntityItem.getFieldType())) {
                    return ((BigDecimal) filterValue).longValue();
                } else if ("IntegerNumberField".equals(businessEntityItem.getFieldType())) {
                    return ((BigDecimal) filterValue).intValue();
                } else if (businessEntityItem.getDescriptor() instanceof NumberFieldDescriptor) {
                    return filterValue;
                }
            } else if (filterValue instanceof Date) {
                return new Timestamp(((Date) filterValue).getTime());
            }
            return filterValue;
        }

    }

    /**
     * Marks a stack entry as a field path rather than a literal, which tells getFilter which
     * operand side names the property.
     */
    private static class FilterProperty {

        private String propertyId;

        public FilterProperty(String propertyId) {
            this.propertyId = propertyId;
        }

        public String getPropertyId() {
            return propertyId;
        }

        public void setPropertyId(String propertyId) {
            this.propertyId = propertyId;
        }
    }

    /**
     * Wraps a literal so it can be told apart from properties and filters on the shared stack,
     * including when the literal itself is null.
     */
    private static class FilterValue {

        private Object value;

        public FilterValue(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }
}
