/*
 * Translates a filter expression tree into Hibernate Envers audit criteria on the given
 * AuditQuery. Callers start at visit(Expression), which dispatches on the runtime type. Boolean,
 * NOT and parenthesis nodes visit their children in stack mode, where addAuditCriterion pushes
 * onto auditCriterionStack instead of the query. The parent then pops each child's criterion and
 * combines them, so each top-level visit adds one criterion to the query. Field names are checked
 * and mapped to audit properties through the shared QueryHelper. Operand values come from
 * literals, functions or the queryParameters map.
 */
package hu.pridatra.webdp.ejb.businessentity.datasource.closedeventquery;

import hu.pridatra.webdp.api.authorization.filter.expression.AndOperation;
import hu.pridatra.webdp.api.authorization.filter.expression.AuthorizationExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.BooleanExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.BooleanOperation;
import hu.pridatra.webdp.api.authorization.filter.expression.ConstantExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.authorization.filter.expression.FieldExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.InExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.IsNullExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.NotExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.NumberExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.OperationExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.Operator;
import hu.pridatra.webdp.api.authorization.filter.expression.OrOperation;
import hu.pridatra.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.ParenthesisExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.ReferenceExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.function.FunctionExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.function.GeometryRelationFunctionExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.function.SubQueryExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.visitor.ExpressionVisitor;
import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.ejb.authorization.filter.expression.visitor.VisitorUtil;
import hu.pridatra.webdp.model.Identifiable;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.EJBHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.hibernate.envers.query.AuditEntity;
import org.hibernate.envers.query.AuditQuery;
import org.hibernate.envers.query.criteria.AuditConjunction;
import org.hibernate.envers.query.criteria.AuditCriterion;
import org.hibernate.envers.query.criteria.AuditProperty;
import org.hibernate.envers.query.criteria.AuditRelatedId;

public class AuditQueryExpressionVisitor implements ExpressionVisitor {

    private final QueryHelper queryHelper;

    private final AuditQuery auditQuery;

    /**
     * Supplies values for ParameterExpression and ReferenceExpression lookups. A null map given to
     * the constructor becomes an empty map, so a missing name reads as null instead of failing.
     */
    private final Map<String, Object> queryParameters;

    private final DataSourceContext dataSourceContext;

    /**
     * When true, addAuditCriterion pushes onto auditCriterionStack instead of the query. Only
     * stackCriterionWhenVisit changes it, and it always puts the previous value back.
     */
    private boolean stackAuditCriterion = false;

    /**
     * A nested visit that finishes pushes one criterion, and stackCriterionWhenVisit pops it right
     * away. The stack is therefore empty again after every top-level visit.
     */
    private final Stack<AuditCriterion> auditCriterionStack = new Stack<>();

    public AuditQueryExpressionVisitor(final AuditQuery auditQuery, final Map<String, Object> queryParameters, final QueryHelper queryHelper,
            final DataSourceContext dataSourceContext) {
        Assert.notNull(auditQuery, "auditQuery must be not null!");
        Assert.notNull(queryHelper, "queryHelper must be not null!");
        Assert.notNull(dataSourceContext, "dataSourceContext must be not null!");

        this.auditQuery = auditQuery;
        this.queryParameters = queryParameters == null ? new HashMap<String, Object>() : queryParameters;
        this.queryHelper = queryHelper;
        this.dataSourceContext = dataSourceContext;
    }

    /**
     * The parent node reads field operands, so visiting a field alone adds nothing.
     * visit(Expression) rejects a bare field rather than routing it here.
     */
    @Override
    public void visit(final FieldExpression fieldExpression) {
    }

    /**
     * Visits the expression while collecting the produced criterion on the stack instead of the query, then returns it.
     */
    protected final AuditCriterion stackCriterionWhenVisit(final Expression expression) {
        // The flag is saved and restored rather than simply cleared, so an enclosing stacked visit
        // stays in stack mode after this inner one returns. The finally block restores it even
        // when the child throws.
        final boolean originalStackStoreSetting = this.stackAuditCriterion;
        try {
            this.stackAuditCriterion = true;
            visit(expression);
            // Pops the one criterion the child just pushed. The flag was true while the child ran,
            // so that criterion never reached the query.
            return auditCriterionStack.pop();
        } finally {
            this.stackAuditCriterion = originalStackStoreSetting;
        }
    }

    @Override
    public void visit(final ParenthesisExpression expression) {
        final AuditCriterion criterion = stackCriterionWhenVisit(expression.getExpression());
        // Wrapping the single criterion in an AuditConjunction keeps the group as one unit for the
        // enclosing node or the query.
        addAuditCriterion(new AuditConjunction().add(criterion));
    }

    @Override
    public void visit(final Expression expression) {
        // Accepts only these six expression kinds. Anything else, such as a bare field, parameter
        // or function, is rejected with BaseException.
        if (expression instanceof ParenthesisExpression) {
            visit((ParenthesisExpression) expression);
        } else if (expression instanceof OperationExpression) {
            visit((OperationExpression) expression);
        } else if (expression instanceof InExpression) {
            visit((InExpression) expression);
        } else if (expression instanceof AuthorizationExpression) {
            visit((AuthorizationExpression) expression);
        } else if (expression instanceof IsNullExpression) {
            handleIsNullExpression((IsNullExpression) expression);
        } else if (expression instanceof NotExpression) {
            handleNotExpression((NotExpression) expression);
        } else {
            throwNotSupportedExpressionException(expression);
        }
    }

    protected void handleIsNullExpression(final IsNullExpression isNullExpression) {
        AuditCriterion auditCriterion = null;
        // Only a field subject is supported. Any other subject leaves the criterion null, and the
        // assertion below then fails with the subject in its message.
        if (isNullExpression.getSubject() instanceof FieldExpression) {
            String fieldName = ((FieldExpression) isNullExpression.getSubject()).getFieldName();
            getQueryHelper().validateFieldName(fieldName);
            AuditProperty<?> auditProperty = getQueryHelper().getAuditProperty(fieldName);
            // An inverted IS NULL (that is, IS NOT NULL) maps to isNotNull.
            if (isNullExpression.isInverted()) {
                auditCriterion = auditProperty.isNotNull();
            } else {
                auditCriterion = auditProperty.isNull();
            }
        }

        Assert.notNull(auditCriterion, "Unsupported Expression inside " + IsNullExpression.class.getSimpleName() + ": " + isNullExpression.getSubject());

        addAuditCriterion(auditCriterion);
    }

    protected void handleNotExpression(final NotExpression notExpression) {
        // The operand is built in stack mode and negated as a whole, so NOT (a AND b) negates the
        // combined criterion.
        final AuditCriterion criterion = stackCriterionWhenVisit(notExpression.getExpression());
        addAuditCriterion(AuditEntity.not(criterion));
    }

    @Override
    public void visit(final OperationExpression expression) {
        // The left side is visited before the right, each in stack mode, and then the two are
        // joined. A BooleanOperation that is neither AND nor OR throws before addAuditCriterion,
        // so a null criterion never reaches it.
        if (expression instanceof BooleanOperation) {
            AuditCriterion criterion = null;
            AuditCriterion left = stackCriterionWhenVisit(expression.getLeft());
            AuditCriterion right = stackCriterionWhenVisit(expression.getRight());
            if (expression instanceof AndOperation) {
                criterion = AuditEntity.and(left, right);
            } else if (expression instanceof OrOperation) {
                criterion = AuditEntity.or(left, right);
            } else {
                throwNotSupportedExpressionException(expression);
            }
            addAuditCriterion(criterion);
            return;
        } else {
            // For a comparison, one side must be a field. When both sides are fields, the left one
            // is taken, and the right one is compared as a property further down.
            FieldExpression fieldExpr = null;
            Expression otherExpr = null;
            Operator operator = expression.getOperator();
            if (expression.getLeft() instanceof FieldExpression) {
                fieldExpr = (FieldExpression) expression.getLeft();
                otherExpr = expression.getRight();
            } else if (expression.getRight() instanceof FieldExpression) {
                fieldExpr = (FieldExpression) expression.getRight();
                otherExpr = expression.getLeft();
                // The operator is mirrored so the field can be read as the left operand: 5 < age
                // becomes age > 5.
                operator = getInverseOperator(operator);
            }
            if (fieldExpr == null) {
                throw new BaseException(FieldExpression.class.getSimpleName() + " not found inside " + expression.getClass().getSimpleName());
            }
            String fieldName = fieldExpr.getFieldName();
            getQueryHelper().validateFieldName(fieldName);
            AuditCriterion auditCriterion = null;
            // Private key fields and to-one association fields are both compared by related id.
            // For a private key field the last three characters, the length of ".id", are cut off,
            // so "owner.id" yields relatedId("owner"). An association field "owner" is used as is,
            // and its value is typed against "owner.id".
            boolean isPrivateKeyField = QueryHelper.isPrivateKeyField(fieldName);
            if (isPrivateKeyField || getQueryHelper().isToOneAssociationField(fieldName)) {
                final AuditRelatedId auditRelatedId = AuditEntity.relatedId(
                        isPrivateKeyField ? fieldName.substring(0, fieldName.length() - ".id".length()) : fieldName);
                if (hasValue(otherExpr)) {
                    Object value = getFieldValue(otherExpr, isPrivateKeyField ? fieldName : fieldName + ".id");
                    // An entity value is reduced to its id so that it can be compared with the
                    // related id.
                    if (value instanceof Identifiable) {
                        value = ((Identifiable) value).getId();
                    }
                    // For related ids, only EQUAL and NOT_EQUAL are accepted. Any other operator
                    // throws.
                    auditCriterion = getAuditCriterion(auditRelatedId, operator, value);
                } else {
                    throw new BaseException(
                            "Expression " + otherExpr.getClass().getSimpleName() + " is not supported inside " + expression.getClass().getName());
                }
            } else {
                final AuditProperty auditProperty = getQueryHelper().getAuditProperty(fieldName);
                if (hasValue(otherExpr)) {
                    final Object value = getFieldValue(otherExpr, fieldName);
                    auditCriterion = getAuditCriterion(auditProperty, operator, value);
                } else if (otherExpr instanceof FieldExpression) {
                    auditCriterion = getPropertyAuditCriterion(auditProperty, operator, ((FieldExpression) otherExpr).getFieldName());
                } else {
                    throw new BaseException(otherExpr.getClass().getSimpleName() + " is not supported inside " + expression.getClass().getSimpleName());
                }
            }
            addAuditCriterion(auditCriterion);
        }
    }

    private AuditCriterion getAuditCriterion(final AuditRelatedId auditRelatedId, final Operator operator, final Object id) {
        AuditCriterion auditCriterion = null;
        switch (operator) {
            case EQUAL:
                auditCriterion = auditRelatedId.eq(id);
                break;
            case NOT_EQUAL:
                auditCriterion = auditRelatedId.ne(id);
                break;
            default:
                throw new BaseException("Operator " + operator + " is not supported!");
        }
        return auditCriterion;
    }

    /**
     * LIKE maps to ilike, so matching ignores case, and NOT_LIKE negates that same ilike. Any
     * operator not listed throws BaseException.
     */
    private AuditCriterion getAuditCriterion(final AuditProperty<Object> auditProperty, final Operator operator, final Object value) {
        AuditCriterion auditCriterion = null;
        switch (operator) {
            case EQUAL:
                auditCriterion = auditProperty.eq(value);
                break;
            case NOT_EQUAL:
                auditCriterion = auditProperty.ne(value);
                break;
            case GREATER_THAN:
                auditCriterion = auditProperty.gt(value);
                break;
            case LESS_THAN:
                auditCriterion = auditProperty.lt(value);
                break;
            case LESS_EQUAL:
                auditCriterion = auditProperty.le(value);
                break;
            case GREATER_EQUAL:
                auditCriterion = auditProperty.ge(value);
                break;
            case LIKE:
                auditCriterion = auditProperty.ilike(value);
                break;
            case NOT_LIKE:
                auditCriterion = AuditEntity.not(auditProperty.ilike(value));
                break;
            default:
                throw new BaseException("Operator " + operator + " is not supported!");
        }
        return auditCriterion;
    }

    /**
     * Property-to-property comparisons support only equality and the four ordering operators. LIKE
     * and NOT_LIKE throw here.
     */
    private AuditCriterion getPropertyAuditCriterion(final AuditProperty<?> auditProperty, final Operator operator, final String propertyName) {
        AuditCriterion auditCriterion = null;
        switch (operator) {
            case EQUAL:
                auditCriterion = auditProperty.eqProperty(propertyName);
                break;
            case NOT_EQUAL:
                auditCriterion = auditProperty.neProperty(propertyName);
                break;
            case GREATER_THAN:
                auditCriterion = auditProperty.gtProperty(propertyName);
                break;
            case LESS_THAN:
                auditCriterion = auditProperty.ltProperty(propertyName);
                break;
            case LESS_EQUAL:
                auditCriterion = auditProperty.leProperty(propertyName);
                break;
            case GREATER_EQUAL:
                auditCriterion = auditProperty.geProperty(propertyName);
                break;
            default:
                throw new BaseException("Operator " + operator + " is not supported!");
        }
        return auditCriterion;
    }

    /**
     * Only the four ordering operators are mirrored. Every other operator is returned unchanged.
     */
    private Operator getInverseOperator(final Operator operator) {
        Operator o = operator;
        switch (o) {
            case GREATER_THAN:
                o = Operator.LESS_THAN;
                break;
            case LESS_THAN:
                o = Operator.GREATER_THAN;
                break;
            case LESS_EQUAL:
                o = Operator.GREATER_EQUAL;
                break;
            case GREATER_EQUAL:
                o = Operator.LESS_EQUAL;
                break;
            default:
                break;
        }
        return o;
    }

    /**
     * Null is rejected, so an untranslated node fails here. In stack mode the criterion waits for
     * the parent to pop it; otherwise it goes straight into the query.
     */
    protected void addAuditCriterion(final AuditCriterion auditCriterion) {
        Assert.notNull(auditCriterion, "auditCriterion must be not null!");

        if (stackAuditCriterion) {
            auditCriterionStack.add(auditCriterion);
        } else {
            auditQuery.add(auditCriterion);
        }
    }

    protected Object getValue(final Expression e) {
        if (e instanceof ParameterExpression) {
            // A parameter name missing from queryParameters yields null.
            return queryParameters.get(((ParameterExpression) e).getParameterName());
        } else if (e instanceof ConstantExpression) {
            String value = ((ConstantExpression) e).getConstant();
            // Strips one pair of surrounding single quotes, so 'abc' becomes abc. A lone quote, of
            // length 1, is returned as is.
            if (value != null && value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
                value = value.substring(1, value.length() - 1);
            }
            return value;
        } else if (e instanceof ReferenceExpression) {
            final ReferenceExpression referenceExpression = (ReferenceExpression) e;
            final String paramKey = ReferenceExpression.getReferenceParameterName(referenceExpression.getReferenceKey(), referenceExpression.getReference());
            return queryParameters.get(paramKey);
        } else if (e instanceof NumberExpression) {
            // Numbers stay as strings here. getFieldValue converts them to the field's type once
            // that type is known.
            return ((NumberExpression) e).getNumberAsString();
        } else if (e instanceof BooleanExpression) {
            return ((BooleanExpression) e).isValue();
        } else if (e instanceof FunctionExpression) {
            final FunctionExpression functionExpression = (FunctionExpression) e;
            // Subquery and geometry relation functions fall through to the exception below. Any
            // other function first has its system property parameters resolved for the context
            // language, then yields its return value.
            if (canConvertFunctionExpressionToValue(functionExpression)) {
                VisitorUtil.resolveSystemPropertyParameters(functionExpression, dataSourceContext.getLanguageCode());
                return functionExpression.getReturnValue();
            }
        }
        throw new BaseException(e.getClass().getSimpleName() + " is not supported!");
    }

    protected Object getFieldValue(final Expression e, final String fieldName) {
        Object value = getValue(e);
        // Converts a number literal to the field's Java type: "42" becomes 42L for a Long field
        // and 42 for an Integer or BigDecimal field. A string that does not parse, such as "1.5"
        // for an Integer field, throws NumberFormatException. Any other target type throws
        // BaseException. FieldTypeProviderManager is looked up through EJBHelper on each
        // conversion.
        if (value != null && e instanceof NumberExpression) {
            final BusinessEntityDescriptorItem item = getQueryHelper().getItem(fieldName);
            FieldTypeProviderManager fieldTypeProviderManager = (FieldTypeProviderManager) EJBHelper.getInstance().getEjb(FieldTypeProviderManager.class);
            final Class<?> expectedType = fieldTypeProviderManager.getFieldJavaType(item);
            if (Integer.class.equals(expectedType)) {
                value = Integer.valueOf((String) value);
            } else if (BigDecimal.class.equals(expectedType)) {
                value = new BigDecimal((String) value);
            } else if (Long.class.equals(expectedType)) {
                value = Long.valueOf((String) value);
            } else {
                throw new BaseException("Unsupported NumberExpression value conversion: String -> " + expectedType.getSimpleName());
            }
        }
        return value;
    }

    protected boolean hasValue(final Expression e) {
        // Accepts the same kinds getValue can resolve. Callers therefore test with this first and
        // report other kinds in their own message.
        return e instanceof ParameterExpression || e instanceof ConstantExpression || e instanceof ReferenceExpression || e instanceof NumberExpression
                || e instanceof BooleanExpression || (e instanceof FunctionExpression && canConvertFunctionExpressionToValue((FunctionExpression) e));
    }

    private boolean canConvertFunctionExpressionToValue(final FunctionExpression e) {
        return !(e instanceof SubQueryExpression) && !(e instanceof GeometryRelationFunctionExpression);
    }

    /**
     * Like fields, parameters are read by their parent through getValue. Visiting one alone adds
     * nothing, and the same holds for the reference and function visits below.
     */
    @Override
    public void visit(final ParameterExpression expression) {
    }

    @Override
    public void visit(final InExpression expression) {
        final Expression leftSide = expression.getLeftSide();
        if (leftSide instanceof FieldExpression) {
            final String fieldName = ((FieldExpression) leftSide).getFieldName();
            getQueryHelper().validateFieldName(fieldName);
            // Each right-side value is typed against the left field. Null values are skipped and
            // collection values are flattened: a parameter bound to [1, 2] followed by the number
            // 3 gives [1, 2, 3]. Collection elements are added as they are, without number
            // conversion.
            final List<Object> values = new ArrayList<>(expression.getRightSide().size());
            for (Expression right : expression.getRightSide()) {
                if (hasValue(right)) {
                    final Object val = getFieldValue(right, fieldName);
                    if (val != null) {
                        if (val instanceof Collection) {
                            values.addAll((Collection<?>) val);
                        } else {
                            values.add(val);
                        }
                    }
                } else {
                    throw new BaseException("Expression " + right.getClass().getSimpleName() + " is not supported inside " + expression.getClass().getName()
                            + " at right side of the operator");
                }
            }
            final AuditCriterion inCriterion = getQueryHelper().getAuditProperty(fieldName).in(values);
            // A negated IN is wrapped in AuditEntity.not.
            addAuditCriterion(expression.isNegated() ? AuditEntity.not(inCriterion) : inCriterion);
        } else {
            throw new BaseException("Expression " + leftSide.getClass().getSimpleName() + " is not supported inside " + expression.getClass().getName()
                    + " at left side of the operator");
        }
    }

    @Override
    public void visit(final ReferenceExpression expression) {
    }

    @Override
    public void visit(final FunctionExpression expression) {
    }

    @Override
    public void visit(final AuthorizationExpression expression) {
        // The cast selects the dispatching overload, so the wrapped expression is routed by its
        // runtime type.
        visit((Expression) expression.getExpression());
    }

    @Override
    public Expression transform(final Expression expression) {
        return expression;
    }

    private void throwNotSupportedExpressionException(final Expression expression) {
        throw new BaseException(expression.getClass().getSimpleName() + " is not supported!");
    }

    public QueryHelper getQueryHelper() {
        return queryHelper;
    }

    public AuditQuery getAuditQuery() {
        return auditQuery;
    }


}
