/*
 * Runs MvelQuery operations against related ('child') entities reached through a relation property
 * of the main entity, by rewriting the arguments and passing them to GeneralMvelQuery. Each
 * overridden overload without a relation property id throws UnsupportedOperationException. The
 * relation overloads rewrite the filter so every field it names is prefixed with the relation
 * property id. The aggregates also prefix the property they aggregate in the same way. The
 * descriptor-item lookup is narrowed so it accepts relation fields only.
 */
package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.mvel.query;

import hu.pridatra.webdp.api.authorization.filter.FilterExpressionParser;
import hu.pridatra.webdp.api.authorization.filter.expression.AuthorizationExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.authorization.filter.expression.FieldExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.InExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.OperationExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.ParenthesisExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.ReferenceExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.function.FunctionExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.visitor.ExpressionVisitor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * This MvelQuery implementation deals with 'child' business entities that have to be loaded from database first
 */
public class RelatedEntityFromDataBaseMvelQuery extends GeneralMvelQuery {

    /**
     * Only the overloads that name a relation property are usable on this class.
     */
    @Override
    public Collection<BusinessEntityHolder> select(String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public Collection<Object> select(String relationPropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context) {
        // Only the filter is rewritten and relationPropertyId passes through unchanged. There is
        // no hasText check here, so a null or empty id leaves the filter's field names unprefixed.
        return super.select(relationPropertyId, transformFilterString(filterString, relationPropertyId), mainEntity, context);
    }

    @Override
    public int count(String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public int count(String relationPropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context) {
        // Same rewriting as select: the filter's fields gain the relation prefix before the
        // superclass counts.
        return super.count(relationPropertyId, transformFilterString(filterString, relationPropertyId), mainEntity, context);
    }

    @Override
    public BigDecimal sum(String sumPropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public BigDecimal sum(String relationPropertyId, String sumPropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context) {
        // Both ids must have text because they are joined into the dotted path of the summed
        // property.
        Assert.hasText(relationPropertyId, "relationPropertyId is null or has zero length!");
        Assert.hasText(sumPropertyId, "sumPropertyId is null or has zero length!");
        // Example: with relation "items" and sum property "price", the superclass is asked to sum
        // "items.price", and a filter on field "qty" arrives as a filter on "items.qty".
        return super.sum(relationPropertyId, relationPropertyId + "." + sumPropertyId, transformFilterString(filterString, relationPropertyId), mainEntity, context);
    }

    @Override
    public BigDecimal avarage(String avaragePropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public BigDecimal avarage(String relationPropertyId, String avaragePropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context) {
        Assert.hasText(relationPropertyId, "relationPropertyId is null or has zero length!");
        Assert.hasText(avaragePropertyId, "avaragePropertyId is null or has zero length!");
        // Same rewriting as sum: the average is taken over relationPropertyId + "." +
        // avaragePropertyId, with the filter prefixed the same way.
        return super.avarage(relationPropertyId, relationPropertyId + "." + avaragePropertyId, transformFilterString(filterString, relationPropertyId), mainEntity, context);
    }

    @Override
    public Object min(String minPropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public Object min(String relationPropertyId, String minPropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context) {
        Assert.hasText(relationPropertyId, "relationPropertyId is null or has zero length!");
        Assert.hasText(minPropertyId, "minPropertyId is null or has zero length!");
        // Same rewriting as sum, with the minimum taken over the prefixed property path.
        return super.min(relationPropertyId, relationPropertyId + "." + minPropertyId, transformFilterString(filterString, relationPropertyId), mainEntity, context);
    }

    @Override
    public Object max(String maxPropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public Object max(String relationPropertyId, String maxPropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context) {
        Assert.hasText(relationPropertyId, "relationPropertyId is null or has zero length!");
        Assert.hasText(maxPropertyId, "maxPropertyId is null or has zero length!");
        // Same rewriting as sum, with the maximum taken over the prefixed property path.
        return super.max(relationPropertyId, relationPropertyId + "." + maxPropertyId, transformFilterString(filterString, relationPropertyId), mainEntity, context);
    }

    /**
     * Overrides the superclass lookup so that each use of it through this class fails unless the
     * item's field type equals the name of FieldType.RelationField.
     */
    @Override
    protected BusinessEntityDescriptorItem lookupMainBusinessEntityDescriptorItem(BusinessEntityDescriptor entityDescriptor, String relationPropertyId) {
        BusinessEntityDescriptorItem item = super.lookupMainBusinessEntityDescriptorItem(entityDescriptor, relationPropertyId);
        if (!FieldType.RelationField.name().equals(item.getFieldType())) {
            throw new IllegalArgumentException("The BusinessEntityDescriptorItem of relationPropertyId '" + relationPropertyId + "' must identify a RelationField!");
        }

        return item;
    }

    /**
     * A null or empty filter is returned without parsing. Any other filter is parsed, renamed in
     * place by the visitor and rendered back with toString, so the result is the parser's
     * rendering of the filter, not the caller's original text.
     */
    private String transformFilterString(String filterString, String relationPropertyId) {
        if (StringUtils.isNotEmpty(filterString)) {
            // Parsed with null as the second argument.
            Expression filterExpression = FilterExpressionParser.parse(filterString, null);
            RelatedEntityExpressionVisitor relatedEntityExpressionVisitor = new RelatedEntityExpressionVisitor(relationPropertyId);
            filterExpression.accept(relatedEntityExpressionVisitor);
            return filterExpression.toString();
        }
        return filterString;
    }

    /**
     * Renames field expressions only: every other visit method is empty and transform returns its
     * argument, so only the FieldExpression nodes that accept reaches are changed.
     */
    private static class RelatedEntityExpressionVisitor implements ExpressionVisitor {

        /**
         * The prefix added in front of each field name; an empty value turns the renaming off.
         */
        private final String mainEntityPropertyId;

        public RelatedEntityExpressionVisitor(String mainEntityPropertyId) {
            this.mainEntityPropertyId = mainEntityPropertyId;
        }

        @Override
        public void visit(FieldExpression fieldExpression) {
            // An empty prefix leaves names as they are, which is what happens when select or count
            // is called with a null or empty relation id.
            if (StringUtils.isNotEmpty(mainEntityPropertyId)){
                // Each visit adds one prefix: under "items", field "qty" becomes "items.qty".
                fieldExpression.setFieldName(mainEntityPropertyId + "." + fieldExpression.getFieldName());
            }
        }

        @Override
        public void visit(ParenthesisExpression expression) {
        }

        @Override
        public void visit(Expression expression) {
        }

        @Override
        public void visit(OperationExpression expression) {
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

        /**
         * Returns the given node unchanged, so no node is replaced during the traversal.
         */
        @Override
        public Expression transform(Expression expression) {
            return expression;
        }
    }
}
