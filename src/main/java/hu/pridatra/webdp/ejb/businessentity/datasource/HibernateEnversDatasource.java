/*
 * Reads the audit history of one entity instance through Hibernate Envers. Queries run against the
 * entity's audit class (its class name plus _AUD) instead of the live one. Every list or count
 * query is restricted to rows whose id.id equals the _entity_id parameter. That value must sit in
 * the primary filter's parameter map of the DataSourceContext, and findById also reads it from
 * there while treating its own id argument as a revision number. getBusinessEntities and count
 * build a combined expression and pass it to the overridden getJpqlExpression. That method walks
 * the expression with a JpqlExpressionVisitor adapted to the composite audit key id.id and id.REV,
 * and the resulting JPQL is run through the crud manager.
 */
package hu.pridatra.webdp.ejb.businessentity.datasource;

import hu.pridatra.webdp.api.authorization.filter.FilterExpressionParser;
import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.authorization.filter.expression.ExpressionUtils;
import hu.pridatra.webdp.api.authorization.filter.expression.FieldExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.OperationExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.Operator;
import hu.pridatra.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSource;
import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.ejb.authorization.filter.expression.visitor.JpqlExpressionVisitor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.filter.FilterToStringConversion;
import hu.pridatra.webdp.model.filter.Join;
import hu.pridatra.webdp.model.filter.OrderBy;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.StringUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.envers.AuditReader;
import org.hibernate.envers.AuditReaderFactory;

public class HibernateEnversDatasource<T extends AuditedEntity> extends DataBaseBusinessEntityDataSource<T> {

    /**
     * Needs a primary filter whose parameter map holds _entity_id. With no primary filter this
     * throws NullPointerException, and a missing key gives null.
     */
    private Object getEntityId(DataSourceContext dataSourceContext) {
        return ((Map)dataSourceContext.getPrimaryFilter().getSecond()).get("_entity_id");
    }

    @Override
    protected List<?> getBusinessEntities(Collection<String> selectedPropertyIds, String businessEntityDescriptorId,
                                            Collection<? extends Filter> filters, List<OrderBy> orderByList,
                                            List<Join> additionalJoins, DataSourceContext dataSourceContext,
                                            Integer startIndex, Integer count) {

        // With no filter string an empty HashMap is used, so the later putAll calls in
        // getJpqlExpression still have a mutable target.
        FilterToStringConversion.FilterString filterString = convertFiltersToString(filters);
        String filtersAsString = filterString == null ? null : filterString.getFilterString();
        Map<String, Object> jpqlParameters = filterString == null ? new HashMap<String, Object>(0) : filterString.getParameters();

        Pair<Expression, Map<String, Object>> primaryFilter = dataSourceContext.getPrimaryFilter();
        Expression primaryFilterExpression = primaryFilter == null ? null : primaryFilter.getFirst();
        Map<String, Object> primaryFilterParameters = primaryFilter == null ? new HashMap<String, Object>(0) : primaryFilter.getSecond();

        // The entity-id restriction is ANDed onto whatever primary filter exists. Its value is
        // bound only from primaryFilterParameters, so it must come in with the context's primary
        // filter.
        Expression finalExpression = ExpressionUtils.and(primaryFilterExpression,
                new OperationExpression(new FieldExpression("id.id"),
                        new ParameterExpression("_entity_id"), Operator.EQUAL));

        // Appends the revision number to the caller's selection so each row carries the revision
        // it belongs to. This changes the passed collection, which must therefore accept add.
        if (selectedPropertyIds != null) {
            selectedPropertyIds.add("id.REV");
        }

        String jpql = getJpqlExpression(selectedPropertyIds, businessEntityDescriptorId, finalExpression,
                primaryFilterParameters, filtersAsString, jpqlParameters,
                orderByList, JpqlExpressionVisitor.JpqlType.SELECT, dataSourceContext, additionalJoins, true);

        // Only when both bounds are null is the query run unpaged. If either one is given, the
        // paged overload receives both values as they are.
        if (startIndex == null && count == null) {
            return getCrudManager().runJPQLQuery(jpql, jpqlParameters);
        } else {
            return getCrudManager().runJPQLQuery(jpql, jpqlParameters, startIndex, count);
        }
    }

    /**
     * Follows the same steps as getBusinessEntities, but with the COUNT query type and no
     * ordering. A non-empty countPropertyId becomes a one-element selection, and an empty one
     * becomes null. The filterParameters argument is not used; parameters come from the filters
     * and the primary filter.
     */
    @Override
    public int count(String countPropertyId, String businessEntityDescriptorId, Collection<? extends Filter> filters,
                     Map<String, Object> filterParameters, List<Join> additionalJoins, DataSourceContext dataSourceContext) {
        FilterToStringConversion.FilterString filterString = convertFiltersToString(filters);
        String filtersAsString = filterString == null ? null : filterString.getFilterString();
        Map<String, Object> jpqlParameters = filterString == null ? new HashMap<String, Object>(0) : filterString.getParameters();

        Pair<Expression, Map<String, Object>> primaryFilter = dataSourceContext.getPrimaryFilter();
        Expression primaryFilterExpression = primaryFilter == null ? null : primaryFilter.getFirst();
        Map<String, Object> primaryFilterParameters = primaryFilter == null ? new HashMap<String, Object>(0) : primaryFilter.getSecond();

        Expression finalExpression = ExpressionUtils.and(primaryFilterExpression,
                new OperationExpression(new FieldExpression("id.id"),
                        new ParameterExpression("_entity_id"), Operator.EQUAL));

        String jpql = getJpqlExpression(
                StringUtils.isEmpty(countPropertyId) ? null : Arrays.asList(countPropertyId),
                businessEntityDescriptorId, finalExpression, primaryFilterParameters, filtersAsString, jpqlParameters,
                null, JpqlExpressionVisitor.JpqlType.COUNT, dataSourceContext, additionalJoins, true);

        // The COUNT query returns a single Long, which is turned into an int through its decimal
        // string. A count above Integer.MAX_VALUE would throw NumberFormatException.
        return new Integer(((Long)getCrudManager().runJPQLQuery(jpql, jpqlParameters).get(0)).toString());
    }

    @Override
    protected String getJpqlExpression(Collection<String> selectedPropertyIds, String businessEntityDescriptorId,
                                       Expression primaryFilter, Map<String, Object> primaryFilterParameters,
                                       String filtersAsString, Map<String, Object> jpqlParameters,
                                       List<OrderBy> orderByList, JpqlExpressionVisitor.JpqlType jpqlType,
                                       DataSourceContext dataSourceContext, List<Join> additionalJoins, Boolean filterDescriptor) {
        // Looked up on every call from the context's user id. Its authorization entity parameters
        // are handed to the visitor below.
        User user = getUserManager().findUserById(dataSourceContext.getUserId());

        Map<String, Object> userAuthorizationEntityParameters = ExpressionUtils.getUserAuthorizationEntityParameters(user);

        BusinessEntityDescriptor businessEntityDescriptor =
                getBusinessEntityManager().getBusinessEntityById(businessEntityDescriptorId);

        JpqlExpressionVisitor jpqlExpressionVisitor = new JpqlExpressionVisitor(businessEntityDescriptor, userAuthorizationEntityParameters,
                orderByList, additionalJoins, null, dataSourceContext.getLanguageCode(),
                selectedPropertyIds, null, dataSourceContext.getUseDistinct(), true) {

            // Selects from the audit entity instead of the live one; for example, a.b.Item becomes
            // a.b.Item_AUD.
            protected String generateFrom(Class<?> entityClass) {
                return entityClass.getName() + "_AUD";
            }

            // Ignores the requested count property and always counts the root alias's id.REV, so
            // the result is the number of matching audit rows.
            protected void generateCount(StringBuilder selectBuilder, String countPropertyId, String countPropertyAlias) {
                selectBuilder.append("SELECT COUNT(").append(entityJpqlName).append(".id.REV)");
            }

            // The descriptor has only an "id" item, so the composite audit paths id.id and id.REV
            // reuse that item. Its reference name is switched to the audit path for processing and
            // then set back to id, so the fetched item is not left pointing at the audit path.
            // Every other property goes through the base handling unchanged.
            protected void processPropertyId(String propertyId, PropertyIdProcessor processor) {
                if ("id.id".equals(propertyId)) {
                    BusinessEntityDescriptorItem item = HibernateEnversDatasource.this.getBusinessEntityManager().getBusinessEntityItemEntity(businessEntityDescriptorId, "id");
                    item.setReferenceName("id.id");
                    processor.processBusinessEntityItem(businessEntityDescriptor, item, entityJpqlName);
                    item.setReferenceName("id");
                } else if ("id.REV".equals(propertyId)) {
                    BusinessEntityDescriptorItem item = HibernateEnversDatasource.this.getBusinessEntityManager().getBusinessEntityItemEntity(businessEntityDescriptorId, "id");
                    item.setReferenceName("id.REV");
                    processor.processBusinessEntityItem(businessEntityDescriptor, item, entityJpqlName);
                    item.setReferenceName("id");
                } else {
                    super.processPropertyId(propertyId, processor);
                }
            }

        };

        // Combines the expression argument with the parsed filter string. Either one alone is used
        // as is, both are ANDed together, and with neither there is nothing to visit.
        Expression tableFilterExpression = primaryFilter;
        if (tableFilterExpression == null && !StringUtils.isEmpty(filtersAsString)) {
            tableFilterExpression = FilterExpressionParser.parse(filtersAsString, businessEntityDescriptor);
        } else if (tableFilterExpression != null && !StringUtils.isEmpty(filtersAsString)) {
            tableFilterExpression = ExpressionUtils
                    .and(tableFilterExpression, FilterExpressionParser.parse(filtersAsString, businessEntityDescriptor));
        }

        // Táblát szűrő kifejezés bejárása a visitor-t használva
        if (tableFilterExpression != null) {
            tableFilterExpression.accept(jpqlExpressionVisitor);
        }

        // Primary filter kifejezés JPQL paraméterének hozzáfüzése
        if (primaryFilter != null && primaryFilterParameters != null) {
            // Adds the primary parameters, including _entity_id, to the same map the caller later
            // passes to the query. The reference values merged next overwrite any equal keys.
            jpqlParameters.putAll(primaryFilterParameters);
        }

        // Query paraméterek kiegészítése a referencia property értékekkel
        jpqlParameters.putAll(DataBaseBusinessEntityDataSourceHelper.collectReferenceValues(dataSourceContext,
                jpqlExpressionVisitor.getReferences(), getCrudManager(), getBusinessEntityManager()));

        // Built only after the visit and the parameter merging above, so the visitor's references
        // and the returned query come from the same walk.
        return jpqlExpressionVisitor.getJpqlExpression(jpqlType);
    }

    @Override
    protected boolean shouldFilterByBusinessEntity(BusinessEntityDescriptor businessEntityDescriptor) {
        // Always false, so any base-class step gated on this check is skipped for audit data.
        return false;
    }

    /**
     * Here id is the revision number, not the entity id. The entity id comes from the primary
     * filter's _entity_id, and AuditReader.find returns the entity's state at that revision, using
     * the crud manager's shared entity manager.
     */
    @Override
    public T findById(String businessEntityDescriptorId, List<Join> additionalJoins, DataSourceContext dataSourceContext,
                      Serializable id, BusinessEntityDataSource.JoinFetchMode joinFetchMode) {
        AuditReader reader = AuditReaderFactory.get(getCrudManager().getEntityManager());
        BusinessEntityDescriptor businessEntityDescriptor = getBusinessEntityManager().getBusinessEntityById(businessEntityDescriptorId);
        T entity = (T)reader.find(businessEntityDescriptor.getJavaClass(), getEntityId(dataSourceContext), (Number)id);
        callRelationGetterMethodsOfEntity(entity, additionalJoins);
        return entity;
    }

}
