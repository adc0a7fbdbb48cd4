/*
 * Builds pivot tables by running one grouped, aggregating JPQL query against a business entity and
 * folding the result rows into PivotRow objects, together with the set of column values seen. The
 * value-based layout groups by a row field and a column label field and aggregates one value
 * field. The field-based layout groups only by the column label and turns each listed field's
 * aggregate into its own row. Both go through createAndExecuteQuery, which merges the context
 * filters, the primary filter and an optional subtype restriction into one expression, renders it
 * with JpqlExpressionVisitor and runs it through CrudManager. Collaborators are looked up lazily
 * through EJBHelper and cached in transient fields.
 */
package hu.pridatra.webdp.ejb.businessentity.pivotdatasource;

import hu.pridatra.webdp.api.authorization.filter.FilterExpressionParser;
import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.authorization.filter.expression.ExpressionUtils;
import hu.pridatra.webdp.api.authorization.filter.expression.FieldExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.InExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.ParenthesisExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.TerminalExpression;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.entityFilter.EntityFilterDataManager;
import hu.pridatra.webdp.api.pivotdatasource.PivotContent;
import hu.pridatra.webdp.api.pivotdatasource.PivotDataSource;
import hu.pridatra.webdp.api.pivotdatasource.PivotDataSourceContext;
import hu.pridatra.webdp.api.pivotdatasource.PivotRow;
import hu.pridatra.webdp.ejb.authorization.filter.expression.visitor.JpqlExpressionVisitor;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.BaseEntity;
import hu.pridatra.webdp.model.component.pivot.CalculationType;
import hu.pridatra.webdp.model.component.pivot.FieldBasedRowPivotStructure;
import hu.pridatra.webdp.model.component.pivot.ValueBasedRowPivotStructure;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.filter.FilterToStringConversion;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.IdListComparator;
import hu.pridatra.webdp.util.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of PivotDataSource that uses the JPA provider to get the pivot content.
 * <br/>
 * PivotDataSource does not support EJB injection; EJBHelper.getInstance().getEjb(Class) is used to
 * lookup business interfaces instead.
 */
public class DataBasePivotDataSource implements PivotDataSource {

    /**
     * Named JPQL parameter that carries the set of descriptor ids for the subtype IN restriction.
     */
    protected static final String BUSINESS_ENTITY_DESCRIPTOR_ID_FILTER_PARAM_NAME = "business_entity_descriptor_id_filter_param";

    /**
     * The three collaborator fields stay null until their getter first runs; the getters fill them
     * through EJBHelper.
     */
    private transient BusinessEntityManager businessEntityManager;
    private transient EntityFilterDataManager entityFilterDataManager;
    private transient CrudManager crudManager;

    /**
     * The query selects position 0 = row field, 1 = column label field, 2 = aggregated value
     * field, and each result row is read back in that order.
     */
    @Override
    public PivotContent getValueBasedRowPivotContent(PivotDataSourceContext context, ValueBasedRowPivotStructure structure,
            String entityDescriptorId) {
        Assert.notNull(context, "PivotDataSourceContext must be not null!");
        Assert.notNull(structure, "PivotStructure must be not null!");
        Assert.notNull(entityDescriptorId, "entityDescriptorId must be not null!");

        // selected fields: rowField, columnLabels, value
        List<String> selectedPropertyIds = Arrays.asList(structure.getRowField(), structure.getColumnLabels(),
                structure.getValueField());
        // Keys are positions in selectedPropertyIds; key 2 applies the calculation type's name as
        // the aggregate on the value field only.
        Map<Integer, String> functionsToSelectedPropertyIds = new HashMap<>();
        // add value calculation type
        functionsToSelectedPropertyIds.put(2, structure.getCalculationType().name());

        // group by rowField and columnLabels
        List<String> groupByList = Arrays.asList(structure.getRowField(), structure.getColumnLabels());

        // Grouping by row field and column label gives one result row per distinct (row, column)
        // pair.
        List<Object[]> dataList = createAndExecuteQuery(context, entityDescriptorId, selectedPropertyIds,
                functionsToSelectedPropertyIds, groupByList);

        HashSet<Serializable> availableColumnIds = new HashSet<>();
        Map<Serializable, PivotRow> rowsMap = new HashMap<>();
        // For example, result rows (A, X, 5) and (A, Y, 7) give one PivotRow for A with {X=5,
        // Y=7}, and the columns become {X, Y}.
        for (Object[] data : dataList) {
            Serializable rowFieldValue = (Serializable) data[0];
            Serializable columnLabelsValue = (Serializable) data[1];
            Object valueFieldValue = data[2];
            PivotRow row = rowsMap.get(rowFieldValue);
            if (row == null) {
                row = new PivotRow();
                row.setRowFieldValue(rowFieldValue);
                row.setFieldValues(new HashMap<Serializable, Serializable>());
                rowsMap.put(rowFieldValue, row);
            }
            // A null column label still creates the row, but it adds no value and no column.
            if (columnLabelsValue != null) {
                row.getFieldValues().put(columnLabelsValue, (Serializable) convertValue(valueFieldValue));
                availableColumnIds.add(columnLabelsValue);
            }
        }

        // Rows come from HashMap values, so their order is not defined in this layout.
        return new PivotContent(new ArrayList<>(rowsMap.values()), availableColumnIds);
    }

    /**
     * Field-based layout: position 0 is the column label, and positions 1..n hold one aggregate
     * per row field, in the order of getRowFieldsAsList().
     */
    @Override
    public PivotContent getFieldBasedRowPivotContent(PivotDataSourceContext context, FieldBasedRowPivotStructure structure,
            String entityDescriptorId) {

        // selected fields: columnLabels, rowFields
        List<String> rowFieldsList = structure.getRowFieldsAsList();
        List<String> selectedPropertyIds = new ArrayList<>();
        selectedPropertyIds.add(structure.getColumnLabels());
        Map<Integer, String> functionsToSelectedPropertyIds = new HashMap<>();
        // Starts at 1 because position 0 holds the column label.
        int index = 1;
        for (String rowField : rowFieldsList) {
            selectedPropertyIds.add(rowField);
            // add calculation type
            CalculationType calcType = structure.getCalculationTypes() == null ? null : structure.getCalculationTypes().get(rowField);
            // Every row field must have its own calculation type; a missing map or entry fails
            // before any query runs.
            Assert.notNull(calcType, "Calculation type is not provided for row field " + rowField);
            functionsToSelectedPropertyIds.put(index++, calcType.name());
        }
        // group by columnLabels
        List<String> groupByList = Arrays.asList(structure.getColumnLabels());

        List<Object[]> dataList = createAndExecuteQuery(context, entityDescriptorId, selectedPropertyIds,
                functionsToSelectedPropertyIds, groupByList);

        HashSet<Serializable> availableColumnIds = new HashSet<>();
        Map<Serializable, PivotRow> rowsMap = new HashMap<>();
        // For example, with row fields [qty, price] the result row (X, 10, 2.5) gives row "qty"
        // X→10 and row "price" X→2.5 as a BigDecimal.
        for (Object[] data : dataList) {
            Serializable columnLabelsValue = (Serializable) data[0];
            // Result rows with a null column label are dropped entirely in this layout.
            if (columnLabelsValue != null) {
                // Reset for each result row so the values line up again with positions 1..n.
                index = 1;
                for (String rowField : rowFieldsList) {
                    Serializable valueFieldValue = (Serializable) convertValue(data[index++]);
                    PivotRow row = rowsMap.get(rowField);
                    if (row == null) {
                        row = new PivotRow();
                        row.setRowFieldValue(rowField);
                        row.setFieldValues(new HashMap<Serializable, Serializable>());
                        rowsMap.put(rowField, row);
                    }
                    row.getFieldValues().put(columnLabelsValue, valueFieldValue);
                    availableColumnIds.add(columnLabelsValue);
                }
            }
        }

        PivotContent content = new PivotContent(new ArrayList<>(rowsMap.values()), availableColumnIds);

        // keep row order
        Collections.sort(content.getRows(), new IdListComparator(new ArrayList<Serializable>(rowFieldsList)));
        return content;
    }

    /**
     * Builds one JPQL SELECT from the selected properties, the aggregate functions, the group-by
     * list and all filters, then runs it. Each returned array follows the order of
     * selectedPropertyIds.
     */
    protected List<Object[]> createAndExecuteQuery(PivotDataSourceContext context, String entityDescriptorId,
            Collection<String> selectedPropertyIds, Map<Integer, String> functionsToSelectedPropertyIds, List<String> groupByList) {
        // create the query
        BusinessEntityDescriptor entityDescriptor = getBusinessEntityManager().getBusinessEntityById(entityDescriptorId);
        Assert.notNull(entityDescriptor, "Entity descriptor " + entityDescriptorId + " not found!");

        // Without convertible filters the parameter map starts empty; otherwise it starts with the
        // converter's own parameter map, which later steps add to.
        FilterToStringConversion.FilterString filterString = convertFiltersToString(context.getFilters());
        String filtersAsString = filterString == null ? null : filterString.getFilterString();
        Map<String, Object> jpqlParameters = filterString == null ? new HashMap<String, Object>() : filterString.getParameters();

        // Selection, aggregates, grouping and language code are fixed in the visitor here; the
        // filter expression is applied to it later through accept.
        JpqlExpressionVisitor visitor = new JpqlExpressionVisitor(entityDescriptor, null, null, null, groupByList,
                context.getLanguageCode(), selectedPropertyIds, functionsToSelectedPropertyIds, false, false);

        Expression filterAsStringExpression = null;
        // The string filter is parsed against the descriptor, and its static variables are
        // resolved for the requesting user and added as parameters.
        if (StringUtils.isNotEmpty(filtersAsString)) {
            filterAsStringExpression = FilterExpressionParser.parse(filtersAsString, entityDescriptor);
            jpqlParameters.putAll(getEntityFilterDataManager().resolveStaticVariablesInExpression(filterAsStringExpression,
                    context.getUserId()));
        }

        // The primary filter is a pair: the first element is an expression, the second its
        // parameter map.
        Expression finalExpression = context.getPrimaryFilter() == null ? null : (Expression) context.getPrimaryFilter().getFirst();
        // With no primary filter, the string filter expression is used alone, and it may itself be
        // null.
        if (finalExpression == null) {
            finalExpression = filterAsStringExpression;
        } else if (filterAsStringExpression != null) {
            // Both are wrapped in parentheses so their own operators keep their grouping once they
            // are ANDed together.
            if (!(filterAsStringExpression instanceof ParenthesisExpression)) {
                filterAsStringExpression = new ParenthesisExpression(filterAsStringExpression);
            }
            if (!(finalExpression instanceof ParenthesisExpression)) {
                finalExpression = new ParenthesisExpression(finalExpression);
            }
            finalExpression = ExpressionUtils.and(filterAsStringExpression, finalExpression);
        }

        // filter parameters in the primary filter
        if (context.getPrimaryFilter() != null && context.getPrimaryFilter().getSecond() != null) {
            // Primary filter parameters go in after the string filter's, so on a name clash the
            // primary filter's value wins.
            jpqlParameters.putAll(context.getPrimaryFilter().getSecond());
        }

        // For a descriptor with a parent and a BaseEntity class, the query is limited to rows
        // whose descriptor id is this descriptor or one of its children.
        if (shouldFilterByBusinessEntity(entityDescriptor)) {
            List<TerminalExpression> inParam = new ArrayList<>();
            inParam.add(new ParameterExpression(BUSINESS_ENTITY_DESCRIPTOR_ID_FILTER_PARAM_NAME));
            Expression businessEntityTypeExpression = new InExpression(new FieldExpression("businessEntityDescriptorId"), inParam);
            // Wrapped so that any OR inside the existing filter stays grouped under the added AND.
            if (finalExpression != null && !(finalExpression instanceof ParenthesisExpression)) {
                finalExpression = new ParenthesisExpression(finalExpression);
            }
            finalExpression = ExpressionUtils.and(finalExpression, businessEntityTypeExpression);
            // The field is already filled here, because getBusinessEntityManager() ran at the top
            // of this method.
            Set<String> allChildIds = businessEntityManager.getAllChildIds(entityDescriptor);
            // The descriptor's own id is added to the child id set so rows of the exact type are
            // kept too.
            allChildIds.add(entityDescriptor.getId());
            jpqlParameters.put(BUSINESS_ENTITY_DESCRIPTOR_ID_FILTER_PARAM_NAME, allChildIds);
        }

        // Without any filter the visitor is never visited, so the SELECT is built only from the
        // constructor settings.
        if (finalExpression != null) {
            finalExpression.accept(visitor);
        }

        if (CollectionUtils.isNotEmpty(visitor.getFunctionExpressionReturnValueMap())) {
            // Values the visitor computed for function expressions become parameters after the
            // visit, overriding any earlier entries with the same names.
            jpqlParameters.putAll(visitor.getFunctionExpressionReturnValueMap());
        }
        String jpql = visitor.getJpqlExpression(JpqlExpressionVisitor.JpqlType.SELECT);
        // execute the query
        return (List<Object[]>) getCrudManager().runJPQLQuery(jpql, jpqlParameters);
    }

    // throws runtime excepton if a filter is not supported
    protected FilterToStringConversion.FilterString convertFiltersToString(Collection<? extends Filter> filters) {
        // canConvertFilters returns a filter that cannot be turned into text, or null; a non-null
        // result aborts the query.
        Filter unsupportedFilter = FilterToStringConversion.canConvertFilters(filters);
        if (unsupportedFilter != null) {
            throw new BaseException("Cannot convert at least one filter to String form. Filter class: "
                    + unsupportedFilter.getClass().getName());
        } else {
            return FilterToStringConversion.convertFilterToString(filters);
        }
    }

    /**
     * True only when the descriptor has a parent and its Java class is BaseEntity or a subclass of
     * it.
     */
    protected boolean shouldFilterByBusinessEntity(BusinessEntityDescriptor businessEntityDescriptor) {
        // if entity descriptor has a parent defined and its java class is a BaseEntity, then restrict the result
        // to only children of businessEntityDescriptor
        if (null == businessEntityDescriptor.getParent()) {
            return false;
        } else {
            return BaseEntity.class.isAssignableFrom(businessEntityDescriptor.getJavaClass());
        }
    }

    protected Object convertValue(Object value) {
        //convert Double to BigDecimal
        if (value instanceof Double) {
            // new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
            // 0.1000000000000000055511151231257827…; any other type, including null, passes
            // through unchanged.
            value = new BigDecimal(((Double) value).doubleValue());
        }
        return value;
    }

    /**
     * The first call looks the bean up through EJBHelper, and later calls reuse the cached
     * reference; the same pattern holds for the other two getters.
     */
    protected BusinessEntityManager getBusinessEntityManager() {
        if (businessEntityManager == null) {
            businessEntityManager = (BusinessEntityManager) EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
        }
        return businessEntityManager;
    }
    
    protected EntityFilterDataManager getEntityFilterDataManager() {
        if (entityFilterDataManager == null) {
            entityFilterDataManager = (EntityFilterDataManager) EJBHelper.getInstance().getEjb(EntityFilterDataManager.class);
        }
        return entityFilterDataManager;
    }

    protected CrudManager getCrudManager() {
        if (crudManager == null) {
            crudManager = (CrudManager) EJBHelper.getInstance().getEjb(CrudManager.class);
        }
        return crudManager;
    }
}
