/*
 * Turns an authorization filter expression tree into a JPQL query string for one business entity.
 * As a visitor, each visit method appends its JPQL fragment to a shared WHERE buffer. Dotted
 * property paths go through processPropertyId, which walks relation fields, records one join per
 * distinct path in joinTableDataMap, and hands each step to a PropertyIdProcessor strategy: filter
 * field, additional join, selected column, aggregate or ORDER BY. Translated (Univ) fields and
 * code-base ordering add extra comma-joined FROM tables, whose linking conditions collect in
 * fromTableJoinBuilder. getJpqlExpression is called after the expression has been accepted and
 * assembles the SELECT, FROM, JOIN, WHERE, GROUP BY and ORDER BY parts, choosing DISTINCT from the
 * kinds of relations met on the way.
 */
package hu.pridatra.webdp.ejb.authorization.filter.expression.visitor;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import hu.pridatra.webdp.api.authorization.filter.expression.AuthorizationExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.ConstantExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.ContainsExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.ExistsExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.authorization.filter.expression.FieldExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.InExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.IsNullExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.LikeExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.LowerExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.NotExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.OperationExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.Operator;
import hu.pridatra.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.ParenthesisExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.ReferenceExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.TerminalExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.UpperExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.function.FunctionExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.function.GeometryRelationFunctionExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.function.SubQueryExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.visitor.ExpressionVisitor;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageProperties;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.UniversalLanguage;
import hu.pridatra.webdp.model.annotation.CustomLikeFilter;
import hu.pridatra.webdp.model.annotation.ModuleUtils;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.CodeBaseFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.DynamicItemHolder;
import hu.pridatra.webdp.model.filter.Join;
import hu.pridatra.webdp.model.filter.OrderBy;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.ReflectionUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance builds one query. Its buffers and alias maps only grow, and the selections, GROUP
 * BY, ORDER BY and additional joins are each processed once, guarded by flags or null checks.
 * Calling getJpqlExpression again reuses them, so it does not append the same joins or ordering
 * twice.
 */
public class JpqlExpressionVisitor implements ExpressionVisitor {

    /**
     * Key of the application property that holds the custom LIKE pattern; its #column and #value
     * placeholders are replaced in visit(OperationExpression).
     */
    private static final String APPL_PROPERTY_CUSTOM_LIKE_FILTER = "customLikeFilter";

    private static final Logger logger = LoggerFactory.getLogger(JpqlExpressionVisitor.class);

    /**
     * Id of the universal-language row matched in place of a null Univ field, so an entity whose
     * field is null still pairs with one row of the comma-joined table instead of dropping out of
     * the result.
     */
    private static final String EMPTY_UNIV_ID = "'wdp/emptyuniv'";

    /**
     * Code element id matched in place of a null code-base field when ordering by it, for the same
     * reason as EMPTY_UNIV_ID.
     */
    private static final String DUMMY_CODE_ELEMENT_ID = "'wdp/dummyCodeBase/dummyCodeElement'";

    /**
     * Callbacks driven by processPropertyId: processRelation once per relation segment, in path
     * order, then processBusinessEntityItem once if the final segment is a plain field.
     */
    public interface PropertyIdProcessor {

        public void processBusinessEntityItem(BusinessEntityDescriptor businessEntityDescriptor, BusinessEntityDescriptorItem businessEntityDescriptorItem,
                String joinName);

        /**
         * lastRelations is true only when this relation is the final segment of the path.
         */
        public void processRelation(BusinessEntityDescriptor businessEntityDescriptor, RelationFieldDescriptor relationFieldDescriptor, String joinName,
                boolean lastRelations);

    }

    /**
     * Chooses the select clause written by getJpqlExpression. CUSTOM writes the caller's
     * customJpqlType text, and SUBQUERY_EXISTS is the inner query of an EXISTS condition.
     */
    public enum JpqlType {
        SELECT, COUNT, SUM, AVG, MIN, MAX, CUSTOM, SUBQUERY_EXISTS
    }

    private BusinessEntityManager businessEntityManager;

    private CodeListManager codeListManager;

    private UniversalLanguageManager universalLanguageManager;

    private FieldTypeProviderManager fieldTypeProviderManager;

    /**
     * Alias of the root entity. Every absolute join path and joinTableDataMap key starts with it.
     */
    protected String entityJpqlName;

    private BusinessEntityDescriptor businessEntityDescriptor;

    private Class<?> entityClass;

    /**
     * Keyed by absolute join path such as "_mainTable_X.owner.address", one entry per distinct
     * path, so repeated references to a relation share one JOIN and alias.
     */
    private final Map<String, JoinTableData> joinTableDataMap = Maps.newHashMap();

    /**
     * Null lets mustUseDistinct decide from the relation kinds joined; TRUE or FALSE forces the
     * choice.
     */
    private Boolean useDistinct = null;

    /**
     * Set by the field and join processors whenever a path crosses a one-to-many relation; read by
     * mustUseDistinct.
     */
    private boolean hasOneToManyJoin = false;

    private boolean hasManyToManyJoin = false;

    /**
     * Outer key is a field path, inner key the class name of the extra table. Each inner entry
     * becomes one comma-joined table in FROM.
     */
    private final Map<String, Map<String, FromTableData>> fromTableDataMap = new HashMap<String, Map<String, FromTableData>>();

    /**
     * Filter fragments in visit order. getJpqlExpression ANDs them after the FROM-table
     * conditions.
     */
    private final StringBuilder whereBuilder = new StringBuilder();

    /**
     * Conditions that tie the extra FROM tables to entity fields. Each new condition is joined to
     * earlier ones with AND.
     */
    private final StringBuilder fromTableJoinBuilder = new StringBuilder();

    /**
     * Set to false while the left side of MEMBER OF is written, so a relation appears as its join
     * path rather than its join alias.
     */
    private boolean useJoinPathAliasWhenProcessFields = true;

    private FieldExpressionProcessor fieldExpressionProcessor;

    private final StringBuilder orderByBuilder = new StringBuilder();

    /**
     * Adds a descending id sort when the requested ordering does not already sort by id.
     */
    private boolean alwaysSortById;

    private final List<OrderBy> orderByList;

    /**
     * Makes ORDER BY processing happen at most once per instance.
     */
    private boolean orderByProcessed = false;

    private final List<String> groupByList;

    /**
     * Group-by property id to its JPQL expression, in list order; stays null until
     * processGroupByList runs.
     */
    private LinkedHashMap<String, String> groupByListWithAlias;

    /**
     * Names of named parameters written into the filter, for the caller to bind.
     */
    private final Set<String> jpqlParameters = Sets.newHashSet();

    /**
     * Reference key to its distinct reference values, in first-seen order. Each value is written
     * as the parameter named by ReferenceExpression.getReferenceParameterName.
     */
    private final Map<String, List<String>> references = new HashMap<String, List<String>>();

    private List<Join> additionalJoins;

    /**
     * Makes additional joins be processed at most once, whichever query type triggers them first.
     */
    private boolean additionalJoinsProcessed;

    private List<String> selectedPropertyIds;

    /**
     * Position in selectedPropertyIds to the function name wrapped around that select column.
     */
    private final Map<Integer, String> functionsToSelectedPropertyIds;

    /**
     * Insertion-ordered property id to JPQL expression; built once by processSelectedPropertyIds.
     */
    private LinkedHashMap<String, String> selectedPropertyIdsWithAlias;

    /**
     * ORDER BY expressions that are not selected columns. They are appended to the select list
     * when DISTINCT is inserted.
     */
    private List<String> selectedOrderByPropertyIdsWithAlias;

    private final String languageCode;

    /**
     * Database column of the request language in the universal-language table; resolved once by
     * getUnivDbColumn.
     */
    private String univDbColumn;

    /**
     * Counts EXISTS subqueries so that each gets its own main alias and join alias prefix.
     */
    private int numberOfExistsSubQueries = 0;

    private String customJpqlType;

    /**
     * Suffix for function parameter names. It starts at 1, so the first function named f is
     * written as :f1.
     */
    private int functionExpressionCounter = 1;

    /**
     * Function parameter name to the value the caller must bind for it.
     */
    private Map<String, Object> functionExpressionReturnValueMap = Maps.newHashMap();

    /**
     * The selected property ids are copied into a new list. The descriptor is required; everything
     * else may be null, and a null useDistinct leaves DISTINCT to mustUseDistinct.
     */
    public JpqlExpressionVisitor(BusinessEntityDescriptor businessEntityDescriptor, Map<String, Object> authorizationParameters, List<OrderBy> orderByList,
            List<Join> additionalJoins, List<String> groupByList, String languageCode, Collection<String> selectedPropertyIds,
            Map<Integer, String> functionsToSelectedPropertyIds, Boolean useDistinct, boolean alwaysSortById) {
        this.additionalJoins = additionalJoins;
        this.languageCode = languageCode;
        this.selectedPropertyIds = selectedPropertyIds == null ? null : new ArrayList<String>(selectedPropertyIds);
        this.functionsToSelectedPropertyIds = functionsToSelectedPropertyIds;

        Assert.notNull(businessEntityDescriptor, "businessEntityDescriptor must be not null!");
        this.businessEntityDescriptor = businessEntityDescriptor;

        this.entityClass = ModuleUtils.getBusinessEntityJavaClass(businessEntityDescriptor);

        this.useDistinct = useDistinct;

        this.orderByList = orderByList;
        this.groupByList = groupByList;
        this.alwaysSortById = alwaysSortById;

        // Runs last because createMainEntityAlias, or an override such as the one in the EXISTS
        // subquery, reads businessEntityDescriptor.
        this.entityJpqlName = createMainEntityAlias();
    }

    /**
     * For a descriptor whose reference name is "work-order" this yields "_mainTable_work_order".
     */
    protected String createMainEntityAlias() {
        return "_mainTable_" + removeSpecialCharacters(businessEntityDescriptor.getReferenceName());
    }

    private String removeSpecialCharacters(String referenceName) {
        return referenceName.replace("-", "_");
    }

    /**
     * A single FieldExpressionProcessor is created on first use and reused for every field of the
     * filter.
     */
    public void visit(FieldExpression fieldExpression) {
        if (fieldExpressionProcessor == null) {
            fieldExpressionProcessor = new FieldExpressionProcessor();
        }
        processPropertyId(fieldExpression.getFieldName(), fieldExpressionProcessor);
    }

    /**
     * Resolves a dotted path segment by segment against the entity descriptors, starting at the
     * main entity. For "owner.address.city" it registers the joins "_mainTable_X.owner" and
     * "_mainTable_X.owner.address", calls processRelation for owner and address, then
     * processBusinessEntityItem for city. Every segment except the last must be a relation field,
     * and an unknown segment throws BaseException. A null processor only registers the joins.
     */
    protected void processPropertyId(String propertyId, PropertyIdProcessor processor) {
        logger.trace("Processing propertyId '{}'{} started", propertyId, processor == null ? "" : " with " + processor.getClass().getSimpleName());

        String[] allFieldNames = propertyId.split("\\.");
        String joinName = entityJpqlName;
        BusinessEntityDescriptor descriptor = businessEntityDescriptor;
        for (int i = 0; i < allFieldNames.length; i++) {
            String fieldName = allFieldNames[i];
            logger.trace("Processing subPropertyId '{}' of propertyId '{}'", fieldName, propertyId);

            // The lookup uses the descriptor reached so far, so each segment is searched in the
            // target entity of the previous relation.
            BusinessEntityDescriptorItem item = findBusinessEntityItem(descriptor, fieldName);
            if (item == null) {
                logger.trace("BusinessEntityItem not found for subPropertyId '{}'", fieldName);
                throw new BaseException("Cannot find field '" + fieldName + "' of entity " + descriptor.getJavaType());
            }

            if (FieldType.RelationField.name().equals(item.getFieldType())) {
                RelationFieldDescriptor relationFieldDescriptor = (RelationFieldDescriptor) item.getDescriptor();
                Assert.notNull(relationFieldDescriptor, "RelationField item '" + item.getId() + "' must have a field descriptor!");

                // A relation pointing back to the same entity keeps the current descriptor without
                // a manager lookup.
                if (!descriptor.getId().equals(relationFieldDescriptor.getTargetBusinessEntityId())) {
                    descriptor = getBusinessEntityManager().getBusinessEntityById(relationFieldDescriptor.getTargetBusinessEntityId());
                }

                // New joins are marked fetch only when no explicit columns are selected, that is,
                // when whole entities are loaded. An already stored join keeps its settings.
                JoinTableData joinTableData = storeJoinNameAlias(joinName, fieldName, descriptor.getReferenceName(), descriptor.getJavaClass(),
                        selectedPropertyIds == null || selectedPropertyIds.isEmpty());
                // Only a mandatory relation at the first level becomes an INNER join; deeper joins
                // stay LEFT unless a JoinProcessor changes them.
                if (i == 0 && Boolean.TRUE.equals(item.getDbMandatory())) {
                    joinTableData.setJoinType(Join.JoinType.INNER);
                }
                // joinName always equals the key that storeJoinNameAlias just used, so processors
                // can look the join up by it.
                joinName += "." + fieldName;

                if (processor != null) {
                    logger.trace("Processing relation for subPropertyId '{}'", fieldName);
                    processor.processRelation(descriptor, relationFieldDescriptor, joinName, i == allFieldNames.length - 1);
                }
            } else {
                if (i < allFieldNames.length - 1) {
                    String errorMessage = "Unexpected business entity item '" + fieldName + "' in propertyId " + propertyId + ". RelationField was expected!";
                    logger.error(errorMessage);
                    throw new BaseException(errorMessage);
                }

                if (processor != null) {
                    logger.trace("Processing BusinessEntityItem for subPropertyId '{}'", fieldName);
                    processor.processBusinessEntityItem(descriptor, item, joinName);
                }
            }
        }

        logger.trace("Processing propertyId '{}' successfully finished", propertyId);
    }

    /**
     * Writes the JPQL reference of a filter field into whereBuilder: the alias of the owning table
     * plus the field, or the translation column for Univ fields.
     */
    private class FieldExpressionProcessor implements PropertyIdProcessor {

        @Override
        public void processBusinessEntityItem(BusinessEntityDescriptor businessEntityDescriptor, BusinessEntityDescriptorItem businessEntityDescriptorItem,
                String joinName) {
            logger.trace("FieldExpressionProcessor: Processing BusinessEntityItem '{}'", businessEntityDescriptorItem.getReferenceName());
            // Fields of the main entity keep the main alias; a field behind a relation uses that
            // relation's join alias.
            String fieldTableAlias = joinName.equals(entityJpqlName) ? entityJpqlName : joinTableDataMap.get(joinName).getJoinPathAlias();
            String fieldName = businessEntityDescriptorItem.getReferenceName();

            String filterTableAlias = fieldTableAlias;
            String filterFieldName = fieldName;
            // Only static items can be filtered; any other item type throws.
            if (BusinessEntityDescriptorItem.BusinessEntityItemType.STATIC.equals(businessEntityDescriptorItem.getType())) {
                if (FieldType.UnivField.name().equals(businessEntityDescriptorItem.getFieldType()) || FieldType.UnivLongField.name().equals(
                        businessEntityDescriptorItem.getFieldType())) {
                    logger.trace("FieldExpressionProcessor: Special case: the BusinessEntityItem '{}' is a Univ field.", fieldName);
                    // The Univ value lives in a UniversalLanguage row. The key is the field's full
                    // path, so each Univ field gets its own FROM table, and the request language
                    // picks the column.
                    Pair<Boolean, FromTableData> univTableDataInfo = getFromTableData(joinName + "." + fieldName, UniversalLanguage.class, true);
                    FromTableData univTableData = univTableDataInfo.getSecond();
                    filterTableAlias = univTableData.tableAlias;
                    filterFieldName = getUnivDbColumn();

                    // The linking condition is added only when the table was just created, so a
                    // field referenced twice adds it once.
                    if (univTableDataInfo.getFirst()) {
                        appendWhereConditionOfUnivFromTableData(fieldTableAlias, fieldName, univTableData.tableAlias);
                    }
                }

                writeItem(filterTableAlias, filterFieldName);
            } else {
                logger.error("FieldExpressionProcessor: Unsupported business entity item type '" + businessEntityDescriptorItem.getType()
                        + "' in business entity descriptor '" + businessEntityDescriptor.getReferenceName() + "'! " + "The unsupported descriptor item's name is '"
                        + businessEntityDescriptorItem.getReferenceName() + "'.");
                throw new BaseException("Unsupported business entity item type '" + businessEntityDescriptorItem.getType()
                        + "' in business entity descriptor '" + businessEntityDescriptor.getReferenceName() + "'! " + "The unsupported descriptor item's name is '"
                        + businessEntityDescriptorItem.getReferenceName() + "'.");
            }
        }

        /**
         * Override point: CustomLikeFieldExpressionProcessor captures the reference instead of
         * writing it.
         */
        protected void writeItem(String filterTableAlias, String filterFieldName) {
            whereBuilder.append(filterTableAlias).append(".").append(filterFieldName);
        }

        @Override
        public void processRelation(BusinessEntityDescriptor businessEntityDescriptor, RelationFieldDescriptor relationFieldDescriptor, String joinName,
                boolean lastRelations) {
            logger.trace("FieldExpressionProcessor: Processing relation '{}'", relationFieldDescriptor.getTargetMappedBy());
            if (RelationFieldDescriptor.BusinessEntityRelationType.ONE_TO_MANY.equals(relationFieldDescriptor.getRelationType())) {
                hasOneToManyJoin = true;
            }
            if (RelationFieldDescriptor.BusinessEntityRelationType.MANY_TO_MANY.equals(relationFieldDescriptor.getRelationType())) {
                hasManyToManyJoin = true;
            }

            // A path that ends in a relation writes the relation itself, as its alias or, inside
            // MEMBER OF, as its join path.
            if (lastRelations) {
                JoinTableData joinData = joinTableDataMap.get(joinName);
                whereBuilder.append(useJoinPathAliasWhenProcessFields ? joinData.getJoinPathAlias() : joinData.getJoinPath());
            }
        }

    }

    /**
     * Applies a Join's type and fetch flag to the last join of a path and remembers where the path
     * ended, so getJoinPathAlias can build the expression for that path.
     */
    private class JoinProcessor implements PropertyIdProcessor {

        protected Join join;

        protected boolean overrideJoinType = true;

        protected String lastJoinName;

        protected String fieldName;

        @Override
        public void processBusinessEntityItem(BusinessEntityDescriptor businessEntityDescriptor, BusinessEntityDescriptorItem businessEntityDescriptorItem,
                String joinName) {
            // A path ending in a field leaves its last relation with lastRelations false, so that
            // relation's join is adjusted here, once the field has been reached.
            if (lastJoinName != null) {
                modifyJoin(joinName);
            }

            if (BusinessEntityDescriptorItem.BusinessEntityItemType.STATIC.equals(businessEntityDescriptorItem.getType())) {
                this.fieldName = businessEntityDescriptorItem.getReferenceName();
            } else {
                // A non-static item of an entity implementing DynamicItemHolder is read through
                // its dynamicFieldMap property; any other entity rejects it.
                if (DynamicItemHolder.class.isAssignableFrom(businessEntityDescriptor.getJavaClass()))
                    this.fieldName = "dynamicFieldMap";
                else {
                    throw new IllegalArgumentException("Unsupported dynamic business entity descriptor item!");
                }
            }
        }

        @Override
        public void processRelation(BusinessEntityDescriptor businessEntityDescriptor, RelationFieldDescriptor relationFieldDescriptor, String joinName,
                boolean lastRelations) {
            logger.trace("JoinProcessor: Processing relation '{}'", relationFieldDescriptor.getTargetMappedBy());

            if (RelationFieldDescriptor.BusinessEntityRelationType.ONE_TO_MANY.equals(relationFieldDescriptor.getRelationType())) {
                hasOneToManyJoin = true;
            }
            if (RelationFieldDescriptor.BusinessEntityRelationType.MANY_TO_MANY.equals(relationFieldDescriptor.getRelationType())) {
                hasManyToManyJoin = true;
            }

            // A path ending in a relation adjusts that relation's join here. Intermediate joins
            // are never adjusted.
            if (lastRelations) {
                modifyJoin(joinName);
            }

            this.lastJoinName = joinName;
        }

        /**
         * The fetch flag always follows the join. The type changes only when overriding is
         * enabled, which select and group-by processing turn off so existing INNER joins stay
         * INNER.
         */
        protected void modifyJoin(String joinName) {
            JoinTableData joinData = joinTableDataMap.get(joinName);
            joinData.setFetch(join.isFetchJoin());

            if (overrideJoinType) {
                joinData.setJoinType(join.getJoinType());
            }
        }

        public void setJoin(Join join) {
            Assert.notNull(join, "join must be not null!");
            this.join = join;
        }

        public void setOverrideJoinType(boolean overrideJoinType) {
            this.overrideJoinType = overrideJoinType;
        }

        /**
         * Combines the last join alias with the final field. "owner.name" gives something like
         * "_joinTable_1_Person.name", "name" gives "_mainTable_X.name", and "owner" gives the bare
         * join alias.
         */
        public String getJoinPathAlias() {
            String alias = lastJoinName == null ? entityJpqlName : joinTableDataMap.get(lastJoinName).getJoinPathAlias();
            if (fieldName != null) {
                alias += "." + fieldName;
            }
            return alias;
        }

        /**
         * overrideJoinType is kept, so one setting holds for every path handled by this instance.
         */
        public void clear() {
            join = null;
            lastJoinName = null;
            fieldName = null;
        }

    }

    /**
     * A JoinProcessor for aggregate queries that requires the path to end in a field, and for SUM
     * and AVG requires that field's Java type to be a Number.
     */
    private class AggregateFunctionProcessor extends JpqlExpressionVisitor.JoinProcessor {

        private JpqlType jpqlType;

        @Override
        public void processBusinessEntityItem(BusinessEntityDescriptor businessEntityDescriptor, BusinessEntityDescriptorItem businessEntityDescriptorItem,
                String joinName) {
            super.processBusinessEntityItem(businessEntityDescriptor, businessEntityDescriptorItem, joinName);

            // MIN and MAX accept any field type; only SUM and AVG are checked.
            if ((JpqlType.SUM.equals(jpqlType) || JpqlType.AVG.equals(jpqlType))
                    && !Number.class.isAssignableFrom(getFieldTypeProviderManager().getFieldJavaType(businessEntityDescriptorItem))) {
                String errorString = "SumProcessor: Unsupported business entity item '" + businessEntityDescriptorItem.getId() + "'! The item's java type must "
                        + "extend " + Number.class.getName() + "!";
                logger.error(errorString);
                throw new BaseException(errorString);
            }
        }

        @Override
        public String getJoinPathAlias() {
            // A path ending in a relation leaves fieldName null and is rejected.
            if (fieldName == null) {
                logger.error("SumProcessor: fieldName missing!");
                throw new BaseException("SumProcessor: fieldName missing!");
            }

            return super.getJoinPathAlias();
        }

        public void setJpqlType(JpqlType jpqlType) {
            this.jpqlType = jpqlType;
        }

        @Override
        public void clear() {
            super.clear();
            jpqlType = null;
        }

    }

    /**
     * Appends one ORDER BY item per path. Univ fields sort by their translated text; code-base and
     * state fields sort by reference value, sequence or translated display name, depending on the
     * code base. Relations cannot be sorted.
     */
    private class OrderByProcessor implements PropertyIdProcessor {

        private OrderBy.SortingOrder sortingOrder;

        @Override
        public void processBusinessEntityItem(BusinessEntityDescriptor businessEntityDescriptor, BusinessEntityDescriptorItem businessEntityDescriptorItem,
                String joinName) {
            logger.trace("OrderByProcessor: Processing BusinessEntityItem '{}'", businessEntityDescriptorItem.getReferenceName());

            // Only static items can be ordered; other types throw.
            if (BusinessEntityDescriptorItem.BusinessEntityItemType.STATIC.equals(businessEntityDescriptorItem.getType())) {
                String fieldTableAlias = joinName.equals(entityJpqlName) ? entityJpqlName : joinTableDataMap.get(joinName).getJoinPathAlias();
                String fieldName = businessEntityDescriptorItem.getReferenceName();

                String orderingTableAlias = fieldTableAlias;
                String orderingFieldName = fieldName;
                if (FieldType.UnivField.name().equals(businessEntityDescriptorItem.getFieldType()) || FieldType.UnivLongField.name().equals(
                        businessEntityDescriptorItem.getFieldType())) {

                    logger.trace("OrderByProcessor: Special case: the BusinessEntityItem '{}' is a Univ field.", fieldName);
                    // Same per-field Univ table and one-time linking condition as in
                    // FieldExpressionProcessor.
                    Pair<Boolean, FromTableData> univTableDataInfo = getFromTableData(joinName + "." + businessEntityDescriptorItem.getReferenceName(),
                            UniversalLanguage.class, true);

                    FromTableData univTableData = univTableDataInfo.getSecond();
                    orderingTableAlias = univTableData.tableAlias;
                    orderingFieldName = getUnivDbColumn();

                    if (univTableDataInfo.getFirst()) {
                        appendWhereConditionOfUnivFromTableData(fieldTableAlias, fieldName, univTableData.tableAlias);
                    }
                } else if (FieldType.CodeBaseField.name().equals(businessEntityDescriptorItem.getFieldType()) || FieldType.StateField.name().equals(
                        businessEntityDescriptorItem.getFieldType())) {

                    logger.trace("OrderByProcessor: Special case: the BusinessEntityItem '{}' is a CodeBase field.", fieldName);
                    String codeBaseCode;
                    CodeBase cachedCodeBase;
                    if (FieldType.StateField.name().equals(businessEntityDescriptorItem.getFieldType())) {
                        // A state field uses the code base whose id is the root parent entity's id
                        // followed by "States".
                        codeBaseCode = getBusinessEntityManager().getRootParent(businessEntityDescriptorItem.getBusinessEntityDescriptor()).getId() + "States";
                        cachedCodeBase = getCodeListManager().getCodeBaseById(codeBaseCode);
                    } else {
                        codeBaseCode = ((CodeBaseFieldDescriptor) businessEntityDescriptorItem.getDescriptor()).getCodeBaseCode();
                        cachedCodeBase = getCodeListManager().getCodeBaseByDescriptorItem(businessEntityDescriptorItem);
                    }

                    if (cachedCodeBase == null) {
                        String msg = "Cannot find the CodeBase (code = '" + codeBaseCode + "') of field '" + fieldName + "' in cache!";
                        logger.error("OrderByProcessor: {}", msg);
                        throw new BaseException(msg);
                    }

                    // The key is shared by the code element table and its Univ table, so both get
                    // aliases under one outer entry.
                    String fromTableDataKey = joinName + "." + businessEntityDescriptorItem.getReferenceName();

                    // Enum-based code bases have no code element rows to join, so they are
                    // rejected.
                    if (Boolean.TRUE.equals(cachedCodeBase.isEnumBased())) {
                        logger.trace("OrderByProcessor: The BusinessEntityItem '{}' is an enum based CodeBase field.", fieldName);

                        String msg = "Ordering enum based codebase fields is not supported!";
                        logger.error("OrderByProcessor: {}", msg);
                        throw new BaseException(msg);
                    }

                    logger.trace("OrderByProcessor: The BusinessEntityItem '{}' is not an enum based CodeBase field.", fieldName);

                    // The translated name table is needed unless ordering is by REFERENCE or SEQ,
                    // both of which sort on code element columns.
                    boolean joinUnivTable = (cachedCodeBase.getOrderBase() == null)
                            || !(CodeBase.CodeBaseOrderType.REFERENCE.equals(cachedCodeBase.getOrderBase())
                                    || CodeBase.CodeBaseOrderType.SEQ.equals(cachedCodeBase.getOrderBase()));

                    FromTableData codeElementTableData = getFromTableData(fromTableDataKey, CodeElement.class, true).getSecond();
                    FromTableData univTableData = joinUnivTable ? getFromTableData(fromTableDataKey, UniversalLanguage.class, true).getSecond() : null;

                    // Joins the code element's codeBase relation; its relative path begins with
                    // the code element's FROM alias, for example "_fromTable_2_1.codeBase".
                    JoinTableData codeBaseTableData = storeJoinNameAlias(codeElementTableData.getTableAlias(), "codeBase", CodeBase.class.getSimpleName(),
                            CodeBase.class, false);

                    // Picks the code element column that is compared with the stored field value,
                    // according to the code base's field type.
                    String joinCodeElementField;
                    if (CodeBase.CodeBaseFieldType.IntegerNumberField.equals(cachedCodeBase.getFieldType())) {
                        joinCodeElementField = "integerValue";
                    } else if (CodeBase.CodeBaseFieldType.NumberField.equals(cachedCodeBase.getFieldType())) {
                        joinCodeElementField = "numberValue";
                    } else {
                        joinCodeElementField = "referenceName";
                    }

                    if (cachedCodeBase.getOrderBase() != null) {
                        switch(cachedCodeBase.getOrderBase()) {
                            case REFERENCE:
                                orderingFieldName = joinCodeElementField;
                                orderingTableAlias = codeElementTableData.getTableAlias();
                                break;
                            case UNIV:
                                orderingFieldName = getUnivDbColumn();
                                orderingTableAlias = univTableData.getTableAlias();
                                break;
                            case SEQ:
                                orderingFieldName = "sortOrder";
                                orderingTableAlias = codeElementTableData.getTableAlias();
                                break;
                            default:
                                orderingFieldName = getUnivDbColumn();
                                orderingTableAlias = univTableData.getTableAlias();
                                break;
                        }
                    } else {
                        orderingFieldName = getUnivDbColumn();
                        orderingTableAlias = univTableData.getTableAlias();
                    }

                    // A null field pairs with the dummy code element; otherwise the row must be a
                    // code element of this code base whose value column equals the field.
                    if (fromTableJoinBuilder.length() > 0) {
                        fromTableJoinBuilder.append(" AND ");
                    }
                    fromTableJoinBuilder.append("((").append(fieldTableAlias).append(".").append(fieldName).append(" IS NULL").append(" AND ").append(
                            codeElementTableData.getTableAlias()).append(".id = ").append(DUMMY_CODE_ELEMENT_ID).append(") OR (").append(
                            codeBaseTableData.getJoinPathAlias()).append(".id = '").append(cachedCodeBase.getId()).append("' AND ").append(
                            codeElementTableData.getTableAlias()).append(".").append(joinCodeElementField).append(" = ").append(fieldTableAlias).append(".").append(
                            fieldName).append("))");

                    // The display name row is the one referenced by the code element's
                    // displayNameUniv.
                    if (joinUnivTable) {
                        fromTableJoinBuilder.append(" AND ").append(codeElementTableData.getTableAlias()).append(".displayNameUniv = ").append(
                                univTableData.getTableAlias()).append(".id");
                    }
                }

                // Items accumulate in processing order, giving for example "_mainTable_X.name ASC,
                // _joinTable_1_Person.id DESC".
                if (orderByBuilder.length() > 0) {
                    orderByBuilder.append(", ");
                }
                String finalFieldName = orderingTableAlias + "." + orderingFieldName;
                orderByBuilder.append(finalFieldName).append(sortingOrder.equals(OrderBy.SortingOrder.ASCENDING) ? " ASC" : " DESC");

                // Relies on the select part, built earlier in getJpqlExpression, having filled
                // selectedPropertyIdsWithAlias. Only explicit selections need the extra columns.
                if (selectedPropertyIds != null && !selectedPropertyIds.isEmpty() && !selectedPropertyIdsWithAlias.values().contains(finalFieldName)) {
                    if (selectedOrderByPropertyIdsWithAlias == null) {
                        selectedOrderByPropertyIdsWithAlias = new ArrayList<String>();
                    }
                    selectedOrderByPropertyIdsWithAlias.add(finalFieldName);
                }
            } else {
                logger.error(
                        "OrderByProcessor: Unsupported business entity item type '" + businessEntityDescriptorItem.getType() + "' in business entity descriptor '"
                                + businessEntityDescriptor.getReferenceName() + "'!");
                throw new BaseException("Unsupported business entity item type '" + businessEntityDescriptorItem.getType() + "' in business entity descriptor '"
                        + businessEntityDescriptor.getReferenceName() + "'!");
            }
        }

        @Override
        public void processRelation(BusinessEntityDescriptor businessEntityDescriptor, RelationFieldDescriptor relationFieldDescriptor, String joinName,
                boolean lastRelations) {
            logger.trace("OrderByProcessor: Processing relation '{}'", relationFieldDescriptor.getTargetMappedBy());

            // To-many relations cannot be ordered at all, and a path ending in a to-one relation
            // is rejected as well.
            if (RelationFieldDescriptor.BusinessEntityRelationType.isToManyRelationType(relationFieldDescriptor.getRelationType())) {
                logger.error(
                        "OrderByProcessor: " + relationFieldDescriptor.getRelationType() + " relation isn't supported " + "(BusinessEntityDescriptor: '" + JpqlExpressionVisitor.this.businessEntityDescriptor.getReferenceName() + "', relation: '" + relationFieldDescriptor.getTargetMappedBy()
                                + "')!");
                throw new BaseException(
                        relationFieldDescriptor.getRelationType() + " relation isn't supported " + "(BusinessEntityDescriptor: '" + JpqlExpressionVisitor.this.businessEntityDescriptor.getReferenceName() + "', relation: '" + relationFieldDescriptor.getTargetMappedBy()
                                + "')!");
            } else if (lastRelations) {
                logger.error("OrderByProcessor: Cannot order by a relation!");
                throw new BaseException("Cannot order by a relation!");
            }
        }

        /**
         * The order is set before each processPropertyId call and applies to the item written by
         * that call.
         */
        public void setSortingOrder(OrderBy.SortingOrder sortingOrder) {
            Assert.notNull(sortingOrder, "sortingOrder must be not null!");
            this.sortingOrder = sortingOrder;
        }

    }

    /**
     * Returns the join for oldJoinPath plus fieldName, creating it on first use. The alias is
     * prefix, map size plus one, underscore, entity key, so the third new join to Person becomes
     * "_joinTable_3_Person"; aliases stay unique because the map grows by one per new join. fetch
     * applies only to a newly created join.
     */
    private JoinTableData storeJoinNameAlias(String oldJoinPath, String fieldName, String businessEntityDescriptorKey, Class<?> targetEntityClass, boolean fetch) {
        String newJoinPath = oldJoinPath + "." + fieldName;
        JoinTableData joinTableData;
        if (joinTableDataMap.containsKey(newJoinPath)) {
            joinTableData = joinTableDataMap.get(newJoinPath);
        } else {
            String joinPathAlias = getJoinTableAliasPrefix() + (joinTableDataMap.size() + 1) + "_" + businessEntityDescriptorKey;

            String relativeJoinPath;
            // Children of a registered join refer to the parent's alias, as in
            // "_joinTable_1_Person.address". Paths from the main entity, or from an alias outside
            // this map such as a FROM table, are used as they are.
            if (oldJoinPath.equals(entityJpqlName) || !joinTableDataMap.containsKey(oldJoinPath)) {
                relativeJoinPath = newJoinPath;
            } else {
                relativeJoinPath = joinTableDataMap.get(oldJoinPath).getJoinPathAlias() + "." + fieldName;
            }

            logger.trace("Storing new table in the JOIN statement. Alias: {}", joinPathAlias);
            joinTableDataMap.put(newJoinPath, joinTableData = new JoinTableData(newJoinPath, relativeJoinPath, joinPathAlias, fetch, targetEntityClass));
        }
        return joinTableData;
    }

    protected String getJoinTableAliasPrefix() {
        return "_joinTable_";
    }

    /**
     * Writes left IN (a, b, ...). A comma goes after every item except the last; the counter
     * tracks this.
     */
    public void visit(InExpression expression) {
        expression.getLeftSide().accept(this);
        if (expression.isNegated()) {
            whereBuilder.append(" NOT ");
        }
        whereBuilder.append(" IN (");
        int counter = 0;
        for (TerminalExpression expr : expression.getRightSide()) {
            expr.accept(this);
            if (counter < (expression.getRightSide().size() - 1)) {
                whereBuilder.append(", ");
            }
            counter++;
        }
        whereBuilder.append(")");
    }

    /**
     * Registers the reference value under its key without duplicates and writes it as a named
     * parameter.
     */
    public void visit(ReferenceExpression expression) {
        String reference = expression.getReference();
        String referenceKey = expression.getReferenceKey();
        List<String> referenceValues = references.get(referenceKey);
        if (referenceValues == null) {
            referenceValues = new ArrayList<String>();
            references.put(referenceKey, referenceValues);
        }

        if (!referenceValues.contains(reference)) {
            referenceValues.add(reference);
        }

        whereBuilder.append(":").append(ReferenceExpression.getReferenceParameterName(referenceKey, reference));
    }

    /**
     * Subquery and geometry functions are written inline as their return value. Any other function
     * becomes a named parameter: a function named f with the counter at 1 writes :f1, stores its
     * value under "f1" and moves the counter to 2.
     */
    public void visit(FunctionExpression expression) {
        VisitorUtil.resolveSystemPropertyParameters(expression, languageCode);
        if ((expression instanceof SubQueryExpression || expression instanceof GeometryRelationFunctionExpression)) {
            whereBuilder.append(expression.getReturnValue());
        } else {
            java.lang.String functionExpressionId = expression.getFunctionName() + functionExpressionCounter++;
            functionExpressionReturnValueMap.put(functionExpressionId, expression.getReturnValue());
            whereBuilder.append(":").append(functionExpressionId);
        }
    }

    public void visit(AuthorizationExpression expression) {
        expression.getExpression().accept(this);
    }

    /**
     * Leaves the expression unchanged.
     */
    public Expression transform(Expression expression) {
        return expression;
    }

    /**
     * Handles the general expression kinds by type; any other non-null kind is written through its
     * toString, and null writes nothing.
     */
    public void visit(Expression expression) {
        if (expression != null) {
            if (expression instanceof IsNullExpression) {
                // Only the keyword is appended; its operand is expected to be in whereBuilder
                // already.
                whereBuilder.append(((IsNullExpression) expression).isInverted() ? " IS NOT NULL" : " IS NULL");
            } else if (expression instanceof ExistsExpression && ((ExistsExpression) expression).getExpression() != null) {
                // An EXISTS condition becomes a correlated subquery built by a child visitor over
                // the same entity, with alias "_mainTable_EXISTS" plus the count and join prefix
                // "_EXISTS" plus the count, selecting id.
                ExistsExpression existsExpression = (ExistsExpression) expression;
                numberOfExistsSubQueries++;
                String mainTableAliasInExists = "_mainTable_EXISTS" + numberOfExistsSubQueries;
                JpqlExpressionVisitor existsVisitor = new JpqlExpressionVisitor(businessEntityDescriptor, null, null, null, null, languageCode,
                        Arrays.asList("id"), null, false, false) {

                    @Override
                    protected String createMainEntityAlias() {
                        return mainTableAliasInExists;
                    }

                    @Override
                    protected String getJoinTableAliasPrefix() {
                        return "_EXISTS" + JpqlExpressionVisitor.this.numberOfExistsSubQueries;
                    }

                };
                // The child continues the function counter and starts with the known references,
                // so its parameter names do not clash with those of the outer query.
                existsVisitor.functionExpressionCounter = functionExpressionCounter;
                existsVisitor.getReferences().putAll(getReferences());
                existsExpression.getExpression().accept(existsVisitor);

                // Function values, parameters and references found in the subquery are merged back
                // so the caller binds them with the outer query's.
                if (CollectionUtils.isNotEmpty(existsVisitor.getFunctionExpressionReturnValueMap())) {
                    getFunctionExpressionReturnValueMap().putAll(existsVisitor.getFunctionExpressionReturnValueMap());
                    functionExpressionCounter = existsVisitor.functionExpressionCounter;
                }

                getJpqlParameters().addAll(existsVisitor.getJpqlParameters());
                getReferences().putAll(existsVisitor.getReferences());

                // Yields for example "EXISTS(SELECT _mainTable_EXISTS1.id FROM Order
                // _mainTable_EXISTS1 WHERE ... AND _mainTable_EXISTS1 = _mainTable_Order)", tying
                // the subquery row to the outer row.
                whereBuilder.append("EXISTS(").append(existsVisitor.getJpqlExpression(JpqlType.SUBQUERY_EXISTS)).append(" AND ").append(mainTableAliasInExists)
                        .append(" = ").append(entityJpqlName).append(")");
            } else if (expression instanceof NotExpression) {
                // A NOT without an inner expression is written as "NOT()".
                whereBuilder.append("NOT(");
                if (((NotExpression) expression).getExpression() != null) {
                    ((NotExpression) expression).getExpression().accept(this);
                }
                whereBuilder.append(")");
            } else if (expression instanceof UpperExpression) {
                whereBuilder.append("UPPER(");
                Expression upperExpression = ((UpperExpression) expression).getExpression();
                if (upperExpression != null) {
                    upperExpression.accept(this);
                }
                whereBuilder.append(")");
            } else if (expression instanceof LowerExpression) {
                whereBuilder.append("LOWER(");
                Expression lowerExpression = ((LowerExpression) expression).getExpression();
                if (lowerExpression != null) {
                    lowerExpression.accept(this);
                }
                whereBuilder.append(")");
            } else {
                whereBuilder.append(expression.toString());
            }
        }
    }

    /**
     * A parenthesis without an inner expression writes nothing at all.
     */
    public void visit(ParenthesisExpression expression) {
        if (expression.getExpression() != null) {
            whereBuilder.append("( ");
            expression.getExpression().accept(this);
            whereBuilder.append(" )");
        }
    }

    /**
     * A contains condition is written as "right [NOT] MEMBER OF left". The left side is written as
     * a join path, and the flag is restored in finally even if writing throws.
     */
    public void visit(OperationExpression expression) {
        if (expression instanceof ContainsExpression) {
            ContainsExpression containsExpression = (ContainsExpression) expression;
            containsExpression.getRight().accept(this);
            if (containsExpression.isNegated()) {
                whereBuilder.append(" NOT");
            }
            whereBuilder.append(" MEMBER OF ");

            boolean useJoinPathAliasOldValue = useJoinPathAliasWhenProcessFields;
            try {
                useJoinPathAliasWhenProcessFields = false;
                containsExpression.getLeft().accept(this);
            } finally {
                useJoinPathAliasWhenProcessFields = useJoinPathAliasOldValue;
            }

            return;
        }

        // Custom LIKE handling applies only when processAsCustomLikeExpression accepts the
        // expression.
        boolean isLikeExpression = expression instanceof LikeExpression;
        boolean isCustomLike = isLikeExpression ? processAsCustomLikeExpression((LikeExpression) expression) : false;
        if (isCustomLike) {
            if (((LikeExpression) expression).isNegated()) {
                // A negated custom LIKE is rewritten as NOT of the same comparison without
                // negation, which comes back through this method.
                visit(new NotExpression(new LikeExpression(expression.getLeft(), expression.getRight())));
            } else {
                CustomLikeFieldExpressionProcessor fieldNameProcessor = new CustomLikeFieldExpressionProcessor();
                // Resolves the column reference without writing it; Univ fields still register
                // their FROM table.
                processPropertyId(((FieldExpression) expression.getLeft()).getFieldName(), fieldNameProcessor);
                String column = fieldNameProcessor.getFieldName();
                String value;
                if (expression.getRight() instanceof ParameterExpression)
                    value = ":" + ((ParameterExpression) expression.getRight()).getParameterName();
                else if (expression.getRight() instanceof ConstantExpression)
                    value = ((ConstantExpression) expression.getRight()).getConstant();
                else if (expression.getRight() instanceof FieldExpression) {
                    fieldNameProcessor = new CustomLikeFieldExpressionProcessor();
                    processPropertyId(((FieldExpression) expression.getRight()).getFieldName(), fieldNameProcessor);
                    value = fieldNameProcessor.getFieldName();
                }
                else
                    throw new BaseException("Unsupported expression for custom like filter!");

                // The pattern is filled by text replacement. With the pattern "F(#column,
                // #value)", the column "_mainTable_X.name" and the parameter p, the result is
                // "F(_mainTable_X.name, :p)".
                String pattern = ApplicationProperties.getProperty(APPL_PROPERTY_CUSTOM_LIKE_FILTER).trim().replaceAll("#column", column).replaceAll("#value", value);

                whereBuilder.append(pattern);
            }
        } else {
            // A plain LIKE writes LOWER(left) operator right. For any other operation only the
            // operator is written here; its operands are not visited by this method.
            if (isLikeExpression) {
                whereBuilder.append("LOWER(");
                expression.getLeft().accept(this);
                whereBuilder.append(")");
            }

            // EQUAL is written as "="; other operators use their own text.
            String jpqlOperator = expression.getOperator() == Operator.EQUAL ? "=" : expression.getOperator().getOperator();
            whereBuilder.append(" ").append(jpqlOperator).append(" ");

            if (isLikeExpression) {
                expression.getRight().accept(this);
            }
        }
    }

    protected boolean processAsCustomLikeExpression(LikeExpression expression) {
        if (expression != null) {
            if (expression.getLeft() instanceof FieldExpression && (expression.getRight() instanceof ParameterExpression
                    || expression.getRight() instanceof ConstantExpression || expression.getRight() instanceof FieldExpression)) {
                String property = ApplicationProperties.getProperty(APPL_PROPERTY_CUSTOM_LIKE_FILTER, null);
                if (property != null && (property = property.trim()).length() > 0) {
                    BusinessEntityDescriptorItem item = this.getBusinessEntityManager()
                            .getBusinessEntityItemByPath(this.businessEntityDescriptor, ((FieldExpression) expression.getLeft()).getFieldName());
                    if (item != null) {
                        Field field = ReflectionUtils.getField(item.getBusinessEntityDescriptor().getJavaClass(), item.getReferenceName());
                        if (field != null && field.isAnnotationPresent(CustomLikeFilter.class)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Resolves a field like FieldExpressionProcessor but keeps "alias.field" in fieldName instead
     * of writing it.
     */
    private class CustomLikeFieldExpressionProcessor extends JpqlExpressionVisitor.FieldExpressionProcessor {
        private String fieldName;

        @Override
        protected void writeItem(String filterTableAlias, String filterFieldName) {
            this.fieldName = filterTableAlias + "." + filterFieldName;
        }

        public String getFieldName() {
            return fieldName;
        }
    }

    /**
     * Records the name for binding and writes it as a named parameter.
     */
    public void visit(ParameterExpression expression) {
        jpqlParameters.add(expression.getParameterName());
        whereBuilder.append(":").append(expression.getParameterName());
    }

    /**
     * Assembles the query in this order: select part, GROUP BY, ORDER BY, FROM with extra tables,
     * additional joins, DISTINCT, JOINs, WHERE, GROUP BY text, ORDER BY text, then the closing
     * parenthesis of an aggregate subquery. The expression must have been accepted first, since
     * the joins and tables it registered are read here.
     */
    public String getJpqlExpression(JpqlType jpqlType) {
        Assert.notNull(jpqlType, "jpqlType must be not null!");

        StringBuilder selectBuilder = new StringBuilder();
        StringBuilder jpqlBuilder = new StringBuilder();

        // An aggregate chooses its DISTINCT subquery while its select part is written, so a
        // to-many additional join has to be known by then.
        if (JpqlType.COUNT.equals(jpqlType) || JpqlType.SUM.equals(jpqlType) || JpqlType.AVG.equals(jpqlType) || JpqlType.MIN.equals(jpqlType) || JpqlType.MAX.equals(
                jpqlType)) {
            processAdditionalJoins();
        }

        switch(jpqlType) {
            case SELECT:
                selectBuilder.append("SELECT ");
                if (selectedPropertyIds != null && !selectedPropertyIds.isEmpty()) {
                    // Resolves each selected path to its expression, creating LEFT joins without
                    // changing the types of existing joins.
                    processSelectedPropertyIds(new JoinProcessor(), jpqlType);

                    String nestedDynamicXmlPostfix = ".dynamicFieldMap";

                    int index = 0;
                    for (String name : selectedPropertyIds) {
                        String nameWithAlias = selectedPropertyIdsWithAlias.get(name);
                        // A path such as "a.b.dynamicFieldMap" is stored under "a.b", so the
                        // lookup falls back to that key.
                        if (StringUtils.isEmpty(nameWithAlias) && name.endsWith(nestedDynamicXmlPostfix)) {
                            String nestedDynamicName = name.substring(0, name.length() - nestedDynamicXmlPostfix.length());
                            nameWithAlias = selectedPropertyIdsWithAlias.get(nestedDynamicName);
                        }

                        // The function map is keyed by position. With the ids [name, owner.name]
                        // and {1: UPPER} this writes "_mainTable_X.name, UPPER(<owner
                        // alias>.name)".
                        String functionName = functionsToSelectedPropertyIds == null ? null : functionsToSelectedPropertyIds.get(index);
                        boolean hasFunction = StringUtils.isNotEmpty(functionName);

                        if (index > 0) {
                            selectBuilder.append(", ");
                        }
                        if (hasFunction) {
                            selectBuilder.append(functionName).append("(");
                        }
                        selectBuilder.append(nameWithAlias);
                        if (hasFunction) {
                            selectBuilder.append(")");
                        }

                        index++;
                    }
                } else {
                    selectBuilder.append(entityJpqlName);
                }
                break;
            case COUNT:
                // COUNT counts the single selected property when exactly one is given, otherwise
                // the main entity.
                if (selectedPropertyIds != null && selectedPropertyIds.size() == 1) {
                    processSelectedPropertyIds(new JoinProcessor(), jpqlType);
                    generateCount(selectBuilder, selectedPropertyIds.get(0), selectedPropertyIdsWithAlias.get(selectedPropertyIds.get(0)));
                } else {
                    generateCount(selectBuilder, null, entityJpqlName);
                }
                break;
            case SUM:
                // SUM, AVG, MIN and MAX all work on the first selected property only.
                processSelectedPropertyIds(new AggregateFunctionProcessor(), jpqlType);
                if (selectedPropertyIdsWithAlias != null && !selectedPropertyIdsWithAlias.isEmpty()) {
                    generateAggregateFunc(selectBuilder, selectedPropertyIds.get(0), selectedPropertyIdsWithAlias.get(selectedPropertyIds.get(0)), JpqlType.SUM);
                } else {
                    throw new BaseException("Cannot find field to sum!");
                }
                break;
            case AVG:
                processSelectedPropertyIds(new AggregateFunctionProcessor(), jpqlType);
                if (selectedPropertyIdsWithAlias != null && !selectedPropertyIdsWithAlias.isEmpty()) {
                    generateAggregateFunc(selectBuilder, selectedPropertyIds.get(0), selectedPropertyIdsWithAlias.get(selectedPropertyIds.get(0)), JpqlType.AVG);
                } else {
                    throw new BaseException("Cannot find field to avg!");
                }
                break;
            case MIN:
                processSelectedPropertyIds(new AggregateFunctionProcessor(), jpqlType);
                if (selectedPropertyIdsWithAlias != null && !selectedPropertyIdsWithAlias.isEmpty()) {
                    generateAggregateFunc(selectBuilder, selectedPropertyIds.get(0), selectedPropertyIdsWithAlias.get(selectedPropertyIds.get(0)), JpqlType.MIN);
                } else {
                    throw new BaseException("Cannot find field to min!");
                }
                break;
            case MAX:
                processSelectedPropertyIds(new AggregateFunctionProcessor(), jpqlType);
                if (selectedPropertyIdsWithAlias != null && !selectedPropertyIdsWithAlias.isEmpty()) {
                    generateAggregateFunc(selectBuilder, selectedPropertyIds.get(0), selectedPropertyIdsWithAlias.get(selectedPropertyIds.get(0)), JpqlType.MAX);
                } else {
                    throw new BaseException("Cannot find field to max!");
                }
                break;
            case CUSTOM:
                // CUSTOM writes the caller's select text as it is. Selected paths are still
                // resolved for their joins and aliases.
                Assert.notNull(customJpqlType, "customJpqlType must ne not null if jpqlType is CUSTOM");

                selectBuilder.append(customJpqlType);

                if (selectedPropertyIds != null && !selectedPropertyIds.isEmpty()) {
                    processSelectedPropertyIds(new JoinProcessor(), jpqlType);
                }
                break;
            case SUBQUERY_EXISTS:
                // The subquery selects the resolved columns, or the constant 1 when none are
                // given.
                selectBuilder.append("SELECT ");
                if (selectedPropertyIds != null && !selectedPropertyIds.isEmpty()) {
                    processSelectedPropertyIds(new JoinProcessor(), jpqlType);
                    for (Iterator<String> iter = selectedPropertyIds.iterator(); iter.hasNext(); ) {
                        selectBuilder.append(selectedPropertyIdsWithAlias.get(iter.next()));
                        if (iter.hasNext()) {
                            selectBuilder.append(", ");
                        }
                    }
                } else {
                    selectBuilder.append("1");
                }
                break;
            default:
                throw new IllegalArgumentException("Jpql type '" + jpqlType + "' is not supported!");
        }

        // GROUP BY is resolved only for SELECT and CUSTOM queries.
        if (JpqlType.SELECT.equals(jpqlType) || JpqlType.CUSTOM.equals(jpqlType)) {
            processGroupByList();
        }

        // ORDER BY is resolved only once per instance and only for SELECT and CUSTOM. A descending
        // id sort is added when alwaysSortById is set and id is not already ordered.
        if (!orderByProcessed && (JpqlType.SELECT.equals(jpqlType) || JpqlType.CUSTOM.equals(jpqlType))) {
            OrderByProcessor orderByProcessor = new OrderByProcessor();
            boolean orderByContainsId = false;
            if (orderByList != null) {
                for (OrderBy orderBy : orderByList) {
                    orderByProcessor.setSortingOrder(orderBy.getDirection());
                    processPropertyId(orderBy.getPropertyId(), orderByProcessor);

                    if (orderBy.getPropertyId().equals("id"))
                        orderByContainsId = true;
                }
            }

            if (alwaysSortById && !orderByContainsId) {
                OrderBy idOrderBy = new OrderBy("id");
                orderByProcessor.setSortingOrder(OrderBy.SortingOrder.DESCENDING);
                processPropertyId(idOrderBy.getPropertyId(), orderByProcessor);
            }

            orderByProcessed = true;
        }

        // The main entity comes first, followed by every extra table registered by Univ and
        // code-base handling, comma-joined.
        jpqlBuilder.append(" FROM ").append(generateFrom(entityClass)).append(" ").append(entityJpqlName);

        for (Map<String, FromTableData> map : fromTableDataMap.values()) {
            for (FromTableData fromTableData : map.values()) {
                jpqlBuilder.append(", ").append(fromTableData.getTableName()).append(" ").append(fromTableData.getTableAlias());
            }
        }

        // For SELECT, CUSTOM and SUBQUERY_EXISTS the additional joins run here, after the select
        // and ORDER BY paths have created theirs, so an explicit Join sets the type and fetch flag
        // of a join they share.
        processAdditionalJoins();

        // The select text starts with "SELECT ", which is 7 characters, so DISTINCT is inserted
        // right after it. ORDER BY expressions that are not selected are appended to the select
        // list, because DISTINCT queries generally need every ordered expression selected.
        if (JpqlType.SELECT.equals(jpqlType) && mustUseDistinct()) {
            selectBuilder.insert(7, "DISTINCT ");

            if (selectedOrderByPropertyIdsWithAlias != null) {
                for (String propertyId : selectedOrderByPropertyIdsWithAlias) {
                    selectBuilder.append(", ").append(propertyId);
                }
            }
        }

        // Sorting by absolute path puts a parent path before its children, since a prefix sorts
        // first, so each alias is declared before a relative path uses it.
        List<JoinTableData> joinTableData = new ArrayList<JoinTableData>(joinTableDataMap.values());
        Collections.sort(joinTableData);

        for (JoinTableData joinData : joinTableData) {
            jpqlBuilder.append(" ").append(joinData.getJoinType().toString()).append(" JOIN ").
            // In COUNT query we cannot execute fetch!
            append(!JpqlType.COUNT.equals(jpqlType) && !JpqlType.SUBQUERY_EXISTS.equals(jpqlType) && joinData.isFetch() ? "FETCH " : "").
            append(joinData.getRelativeJoinPath()).append(" AS ").append(joinData.getJoinPathAlias());
        }

        // FROM-table conditions come first, then the filter, joined by AND.
        boolean hasFromTableJoinConditions = fromTableJoinBuilder.length() > 0;
        boolean hasWhereConditions = whereBuilder.length() > 0;
        if (hasFromTableJoinConditions || hasWhereConditions) {
            jpqlBuilder.append(" WHERE ");
            if (hasFromTableJoinConditions) {
                jpqlBuilder.append(fromTableJoinBuilder);
                if (hasWhereConditions)
                    jpqlBuilder.append(" AND ");
            }
            if (hasWhereConditions) {
                jpqlBuilder.append(whereBuilder);
            }
        }

        // GROUP BY lists the resolved expressions in the order of groupByList.
        if (groupByListWithAlias != null && !groupByListWithAlias.isEmpty()) {
            jpqlBuilder.append(" GROUP BY ");
            for (Iterator<String> iter = groupByListWithAlias.values().iterator(); iter.hasNext(); ) {
                jpqlBuilder.append(iter.next());
                if (iter.hasNext()) {
                    jpqlBuilder.append(", ");
                }
            }

        }

        if (orderByBuilder.length() > 0) {
            jpqlBuilder.append(" ORDER BY ").append(orderByBuilder);
        }

        if (mustUseDistinct()
                && (JpqlType.COUNT.equals(jpqlType) || JpqlType.SUM.equals(jpqlType) || JpqlType.AVG.equals(jpqlType) || JpqlType.MIN.equals(jpqlType) || JpqlType.MAX.equals(
                        jpqlType))) {
            // Closes the "IN (" subquery opened by generateCount or generateAggregateFunc. The
            // additional joins of these types are processed before the select part, so
            // mustUseDistinct() gives the same answer here as it did there.
            jpqlBuilder.append(")");
        }

        // Only the top-level query is logged; EXISTS subqueries appear inside it.
        String jpql = selectBuilder.toString() + jpqlBuilder.toString();
        if (!JpqlType.SUBQUERY_EXISTS.equals(jpqlType)) {
            logger.debug("JPQL created: " + jpql);
        }
        return jpql;
    }

    /**
     * Sorts the caller's join list in place by property id and applies each join to its path, with
     * join type override enabled. Runs once, even when the list is null or empty.
     */
    private void processAdditionalJoins() {
        if (!additionalJoinsProcessed) {
            if (additionalJoins != null && !additionalJoins.isEmpty()) {
                JoinProcessor joinProcessor = new JoinProcessor();

                Collections.sort(additionalJoins, new JoinComparator());
                for (Join join : additionalJoins) {
                    joinProcessor.setJoin(join);
                    processPropertyId(join.getPropertyId(), joinProcessor);
                    joinProcessor.clear();
                }
            }
            additionalJoinsProcessed = true;
        }
    }

    /**
     * Builds selectedPropertyIdsWithAlias once. "dynamicFieldMap" maps straight onto the main
     * entity. A ".dynamicFieldMap" suffix is stripped for path resolution, stored under the
     * stripped id, and added back to the expression. Every path is resolved as a LEFT join without
     * changing the types of existing joins.
     */
    protected void processSelectedPropertyIds(JoinProcessor joinProcessor, JpqlType jpqlType) {
        if ((selectedPropertyIds != null && !selectedPropertyIds.isEmpty() && selectedPropertyIdsWithAlias == null)) {
            joinProcessor.setOverrideJoinType(false);

            selectedPropertyIdsWithAlias = new LinkedHashMap<String, String>(selectedPropertyIds.size());
            String nestedDynamicXmlPostfix = ".dynamicFieldMap";

            for (Iterator<String> iter = selectedPropertyIds.iterator(); iter.hasNext(); ) {
                String propertyId = iter.next();

                if ("dynamicFieldMap".equals(propertyId)) {
                    selectedPropertyIdsWithAlias.put(propertyId, entityJpqlName + "." + propertyId);
                    continue;
                }

                boolean nestedDynXmlPropertyId = propertyId.endsWith(nestedDynamicXmlPostfix);
                if (nestedDynXmlPropertyId) {
                    propertyId = propertyId.substring(0, propertyId.length() - nestedDynamicXmlPostfix.length());
                }

                joinProcessor.clear();
                joinProcessor.setJoin(new Join(propertyId, Join.JoinType.LEFT, false));
                // The aggregate processor needs the query type to check the field's numeric type.
                if (joinProcessor instanceof AggregateFunctionProcessor) {
                    ((AggregateFunctionProcessor) joinProcessor).setJpqlType(jpqlType);
                }

                processPropertyId(propertyId, joinProcessor);

                String joinPathAlias = joinProcessor.getJoinPathAlias();
                if (nestedDynXmlPropertyId)
                    joinPathAlias += nestedDynamicXmlPostfix;
                selectedPropertyIdsWithAlias.put(propertyId, joinPathAlias);
            }
        }
    }

    /**
     * Resolves each group-by path once, like selected columns, without changing join types.
     */
    protected void processGroupByList() {
        if ((groupByList != null && !groupByList.isEmpty()) && groupByListWithAlias == null) {
            groupByListWithAlias = new LinkedHashMap<String, String>(groupByList.size());
            JoinProcessor joinProcessor = new JoinProcessor();
            joinProcessor.setOverrideJoinType(false);

            for (String propertyId : groupByList) {
                joinProcessor.clear();
                joinProcessor.setJoin(new Join(propertyId, Join.JoinType.LEFT, false));

                processPropertyId(propertyId, joinProcessor);
                groupByListWithAlias.put(propertyId, joinProcessor.getJoinPathAlias());
            }
        }
    }

    /**
     * Without DISTINCT this writes "SELECT COUNT(alias)". With DISTINCT it writes "SELECT
     * COUNT(countResult) FROM Order countResult WHERE countResult IN (SELECT DISTINCT alias" and
     * getJpqlExpression later closes the parenthesis, so duplicate rows from to-many joins are
     * counted once. A given property id is looked up as a relation path, whose join entry names
     * the counted entity.
     */
    protected void generateCount(StringBuilder selectBuilder, String countPropertyId, String countPropertyAlias) {
        if (mustUseDistinct()) {
            String entityName;
            if (countPropertyId == null) {
                entityName = generateFrom(entityClass);
            } else {
                JoinTableData joinData = joinTableDataMap.get(entityJpqlName + "." + countPropertyId);
                entityName = generateFrom(joinData.getTargetEntityClass());
            }

            selectBuilder.append("SELECT COUNT(countResult)").append(" FROM ").append(entityName).append(" countResult").append(" WHERE countResult IN (").append(
                    "SELECT DISTINCT ").append(countPropertyAlias);
        } else {
            selectBuilder.append("SELECT COUNT(").append(countPropertyAlias).append(")");
        }
    }

    /**
     * Without DISTINCT this writes "SELECT SUM(alias)". With DISTINCT, for "owner.age" resolved to
     * "_joinTable_1_Person.age", it writes "SELECT SUM(res.age) FROM Person res WHERE res IN
     * (SELECT DISTINCT _joinTable_1_Person", aggregating each owning entity once; a path without a
     * dot aggregates over the main entity.
     */
    protected void generateAggregateFunc(StringBuilder selectBuilder, String propertyId, String propertyAlias, JpqlType functionType) {
        if (mustUseDistinct()) {
            String fieldName;
            String entityName;
            String alias;

            int lastIndexOf = propertyId.lastIndexOf('.');
            if (lastIndexOf == -1) {
                fieldName = propertyId;
                entityName = generateFrom(entityClass);
                alias = entityJpqlName;
            } else {
                fieldName = propertyId.substring(lastIndexOf + 1);

                JoinTableData joinData = joinTableDataMap.get(entityJpqlName + "." + propertyId.substring(0, lastIndexOf));
                entityName = generateFrom(joinData.getTargetEntityClass());
                alias = propertyAlias.substring(0, propertyAlias.lastIndexOf('.'));
            }

            selectBuilder.append("SELECT ").append(functionType.name()).append("(res.").append(fieldName).append(")").append(" FROM ").append(entityName).append(
                    " res").append(" WHERE res IN (").append("SELECT DISTINCT ").append(alias);
        } else {
            selectBuilder.append("SELECT ").append(functionType.name()).append("(").append(propertyAlias).append(")");
        }
    }

    /**
     * Uses the simple class name as the JPQL entity name; subclasses may override it.
     */
    protected String generateFrom(Class<?> entityClass) {
        return entityClass.getSimpleName();
    }

    /**
     * Builds a SELECT query, which also marks ORDER BY, GROUP BY, selections and additional joins
     * as processed for later calls.
     */
    @Override
    public String toString() {
        return getJpqlExpression(JpqlType.SELECT);
    }

    /**
     * Linear search by reference name over the manager's items for the descriptor; returns the
     * first match or null.
     */
    private BusinessEntityDescriptorItem findBusinessEntityItem(BusinessEntityDescriptor descriptor, String itemReferenceName) {
        Set<BusinessEntityDescriptorItem> businessEntityItems = getBusinessEntityManager().getBusinessEntityItems(descriptor.getId());
        if (descriptor != null && businessEntityItems != null) {
            for (BusinessEntityDescriptorItem item : businessEntityItems) {
                if (item.getReferenceName().equals(itemReferenceName)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Returns whether the table was created by this call, together with the table or null. Aliases
     * use the outer map size and the inner map size: the first field gets "_fromTable_1_1"; for a
     * second field its code element and then its Univ table get "_fromTable_2_1" and
     * "_fromTable_2_2".
     */
    private Pair<Boolean, FromTableData> getFromTableData(String key1, Class<?> tableClass, boolean createNewIfMissing) {
        boolean newCreated = false;
        Map<String, FromTableData> map = null;
        FromTableData fromTableData = null;

        if (fromTableDataMap.containsKey(key1)) {
            map = fromTableDataMap.get(key1);
        } else if (createNewIfMissing) {
            fromTableDataMap.put(key1, map = new HashMap<String, FromTableData>());
        }

        if (map != null) {
            String key2 = tableClass.getName();
            if (map.containsKey(key2)) {
                fromTableData = map.get(key2);
            } else if (createNewIfMissing) {
                String tableAlias = "_fromTable_" + (fromTableDataMap.size() + 1) + "_" + (map.size() + 1);
                logger.trace("Storing new table in the FROM statement. Alias: {}, entity name: {}", tableAlias, tableClass.getName());
                map.put(key2, fromTableData = new FromTableData(tableAlias, tableClass.getSimpleName()));

                newCreated = true;
            }
        }
        return new Pair<Boolean, FromTableData>(newCreated, fromTableData);
    }

    /**
     * Appends "(f.x IS NULL AND u.id = 'wdp/emptyuniv' OR u.id = f.x)". AND binds tighter than OR,
     * so a null field matches only the empty row and a set field matches its own row.
     */
    private StringBuilder appendWhereConditionOfUnivFromTableData(String fieldTableAlias, String fieldName, String univTableAlias) {
        if (fromTableJoinBuilder.length() > 0) {
            fromTableJoinBuilder.append(" AND ");
        }

        fromTableJoinBuilder.append("(").append(fieldTableAlias).append(".").append(fieldName).append(" IS NULL").append(" AND ").append(univTableAlias).append(".id = ").append(EMPTY_UNIV_ID). // fieldTableAlias.fieldName IS NULL
                append(" OR ").append(univTableAlias).append(".id = ").append(fieldTableAlias).append(".").append(fieldName).// univTableAlias.id = entity field
                append(")");

        return fromTableJoinBuilder;
    }

    /**
     * Returns the live set, which EXISTS subqueries merge into.
     */
    public Set<String> getJpqlParameters() {
        return jpqlParameters;
    }

    /**
     * The live map; the caller binds each entry as a named parameter.
     */
    public Map<java.lang.String, java.lang.Object> getFunctionExpressionReturnValueMap() {
        return functionExpressionReturnValueMap;
    }

    /**
     * Managers are looked up lazily on first use and cached. The public lookup methods can be
     * overridden to supply them another way.
     */
    private CodeListManager getCodeListManager() {
        if (codeListManager == null) {
            codeListManager = lookupCodeListManager();
        }
        return codeListManager;
    }

    public CodeListManager lookupCodeListManager() {
        return (CodeListManager) EJBHelper.getInstance().getEjb(CodeListManager.class);
    }

    private FieldTypeProviderManager getFieldTypeProviderManager() {
        if (fieldTypeProviderManager == null) {
            fieldTypeProviderManager = lookupFieldTypeProviderManager();
        }
        return fieldTypeProviderManager;
    }

    public FieldTypeProviderManager lookupFieldTypeProviderManager() {
        return (FieldTypeProviderManager) EJBHelper.getInstance().getEjb(FieldTypeProviderManager.class);
    }

    private UniversalLanguageManager getUniversalLanguageManager() {
        if (universalLanguageManager == null) {
            universalLanguageManager = lookupUniversalLanguageManager();
        }
        return universalLanguageManager;
    }

    public UniversalLanguageManager lookupUniversalLanguageManager() {
        return (UniversalLanguageManager) EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);
    }

    private BusinessEntityManager getBusinessEntityManager() {
        if (businessEntityManager == null) {
            businessEntityManager = lookupBusinessEntityManager();
        }
        return businessEntityManager;
    }

    public BusinessEntityManager lookupBusinessEntityManager() {
        return (BusinessEntityManager) EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
    }

    /**
     * One JOIN of the query. Equality, hash code and ordering all use only the absolute join path.
     */
    private static class JoinTableData implements Comparable<JoinTableData> {

        private final Class<?> targetEntityClass;

        private final String joinPath;

        /**
         * The path written after JOIN, either absolute or starting at the parent's alias.
         */
        private final String relativeJoinPath;

        private final String joinPathAlias;

        private boolean fetch;

        /**
         * Joins start as LEFT unless made INNER for a mandatory first-level relation or by an
         * explicit Join.
         */
        private Join.JoinType joinType = Join.JoinType.LEFT;

        public JoinTableData(String joinPath, String relativeJoinPath, String joinPathAlias, boolean fetch, Class<?> targetEntityClass) {
            this.joinPath = joinPath;
            this.relativeJoinPath = relativeJoinPath;
            this.joinPathAlias = joinPathAlias;
            this.targetEntityClass = targetEntityClass;
            this.fetch = fetch;
        }

        public String getJoinPath() {
            return joinPath;
        }

        public String getRelativeJoinPath() {
            return relativeJoinPath;
        }

        public String getJoinPathAlias() {
            return joinPathAlias;
        }

        public boolean isFetch() {
            return fetch;
        }

        public Class<?> getTargetEntityClass() {
            return targetEntityClass;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof JoinTableData && joinPath.equals(((JoinTableData) obj).joinPath);
        }

        @Override
        public int hashCode() {
            return joinPath.hashCode();
        }

        @Override
        public String toString() {
            return "[joinPath = " + joinPath + ", relativeJoinPath = " + relativeJoinPath + ", joinPathAlias = " + joinPathAlias + ", fetch = " + fetch + "]";
        }

        /**
         * Lexicographic by absolute path, which getJpqlExpression relies on to declare parents
         * before children.
         */
        @Override
        public int compareTo(JoinTableData o) {
            return joinPath.compareTo(o.getJoinPath());
        }

        private void setFetch(boolean fetch) {
            this.fetch = fetch;
        }

        private Join.JoinType getJoinType() {
            return joinType;
        }

        private void setJoinType(Join.JoinType joinType) {
            this.joinType = joinType;
        }

    }

    /**
     * One comma-joined table in FROM: its alias and its JPQL entity name.
     */
    private static class FromTableData {

        private final String tableAlias;

        private final String tableName;

        public FromTableData(String tableAlias, String tableName) {
            this.tableAlias = tableAlias;
            this.tableName = tableName;
        }

        public String getTableAlias() {
            return tableAlias;
        }

        public String getTableName() {
            return tableName;
        }

    }

    public String getEntityJpqlName() {
        return entityJpqlName;
    }

    public String getCustomJpqlType() {
        return customJpqlType;
    }

    public void setCustomJpqlType(String customJpqlType) {
        this.customJpqlType = customJpqlType;
    }

    public Map<String, List<String>> getReferences() {
        return references;
    }

    /**
     * Finds the column of the request language among the configured languages and caches it. It
     * throws when the language code is blank or not configured.
     */
    private String getUnivDbColumn() {
        if (univDbColumn == null) {
            Assert.hasText(languageCode, "languageCode is null or has zero length");
            for (UniversalLanguageProperties univLangProperty : getUniversalLanguageManager().getLanguages()) {
                if (univLangProperty.getLanguage().equals(languageCode)) {
                    univDbColumn = univLangProperty.getDbColumnName();
                    break;
                }
            }

            if (univDbColumn == null) {
                throw new BaseException(
                        "UniversalLanguageProperties instance is missing for language code '" + languageCode + "'. The language code is not available!");
            }
        }
        return univDbColumn;
    }

    /**
     * Read-only view of the live map.
     */
    public Map<String, JoinTableData> getJoinTableDataMap() {
        return Collections.unmodifiableMap(joinTableDataMap);
    }

    /**
     * Orders joins by property id, so shorter shared prefixes are processed first.
     */
    private static class JoinComparator implements Comparator<Join> {

        @Override
        public int compare(Join o1, Join o2) {
            return o1.getPropertyId().compareTo(o2.getPropertyId());
        }

    }

    /**
     * Returns a copy, and needs the selections to have been processed already.
     */
    public LinkedHashMap<String, String> getSelectedPropertyIdsWithAlias() {
        return new LinkedHashMap<String, String>(selectedPropertyIdsWithAlias);
    }

    /**
     * DISTINCT when forced, or, with no preference, when any processed path crossed a one-to-many
     * or many-to-many relation: useDistinct null plus a one-to-many join gives true, while FALSE
     * always gives false.
     */
    protected boolean mustUseDistinct() {
        return Boolean.TRUE.equals(useDistinct) || (useDistinct == null && (hasOneToManyJoin || hasManyToManyJoin));
    }

}
