/*
 * Stores, caches and deletes saved entity filters, and turns them into filter expression trees
 * with a map of named parameter values. A tabular filter holds an XML list of conditions. Each
 * condition becomes an IS NULL, IN or comparison expression, and these are AND-ed together. A
 * technical filter holds a filter string, which is parsed; its static parameters (system
 * properties and user fields) are then resolved for the given user. Results from several filters
 * or owners are AND-ed, and two caches are shared: filters by id, kept in step by save and delete,
 * and each user's chosen filters per page component.
 */
package hu.pridatra.webdp.ejb.entityFilter;

import com.google.common.base.Function;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import hu.pridatra.webdp.api.authorization.filter.FilterExpressionParser;
import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.authorization.filter.expression.ExpressionUtils;
import hu.pridatra.webdp.api.authorization.filter.expression.FieldExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.InExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.IsNullExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.OperationExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.ParenthesisExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.TerminalExpression;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.cache.AbstractCacheLoader;
import hu.pridatra.webdp.api.cache.WebdpCache;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.chart.ChartDataManager;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.entityFilter.EntityFilterDataManager;
import hu.pridatra.webdp.api.entityFilter.EntityFilterDataManagerRemote;
import hu.pridatra.webdp.api.entityFilter.EntityFilterEntityOwner;
import hu.pridatra.webdp.api.entityFilter.FilterExpressionOwner;
import hu.pridatra.webdp.api.entityFilter.FilterStringOwner;
import hu.pridatra.webdp.api.exception.ValidationMessage;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutor;
import hu.pridatra.webdp.api.screencomponentmanagement.ScreenComponentManager;
import hu.pridatra.webdp.api.statemachine.StateEntityDataManager;
import hu.pridatra.webdp.api.suggestion.SearchInfo;
import hu.pridatra.webdp.api.suggestion.SearchUtils;
import hu.pridatra.webdp.api.suggestion.Suggestion;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManager;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.EntityFilterEntity;
import hu.pridatra.webdp.model.FilterEntityType;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.rule.decisiontable.model.BusinessEntityDescriptorItemVariable;
import hu.pridatra.webdp.model.rule.decisiontable.model.Condition;
import hu.pridatra.webdp.model.rule.decisiontable.model.ConditionAcceptor;
import hu.pridatra.webdp.model.rule.decisiontable.model.DescriptorIdCondition;
import hu.pridatra.webdp.model.rule.decisiontable.model.Operator;
import hu.pridatra.webdp.model.rule.decisiontable.model.Variable;
import hu.pridatra.webdp.model.rule.decisiontable.model.VariableType;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.EntityUtils;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * API endpoint to access {@link EntityFilterEntity} data.
 */
@Stateless
@Local({EntityFilterDataManager.class})
@Remote({EntityFilterDataManagerRemote.class})
public class EntityFilterDataManagerBean extends AbstractManager implements EntityFilterDataManager {

    private static final Logger logger = LoggerFactory.getLogger(EntityFilterDataManagerBean.class);

    @EJB
    private CrudManager crudManager;

    @EJB
    private BusinessEntityManager businessEntityManager;

    @EJB
    private WebdpCacheManager cacheManager;

    @EJB
    private ScreenComponentManager screenComponentManager;

    @EJB
    private ChartDataManager chartDataManager;

    @EJB
    private CodeListManager codeListManager;

    @EJB
    private StateEntityDataManager stateEntityDataManager;

    @EJB
    private FieldTypeProviderManager fieldTypeProviderManager;

    @EJB
    private SystemPropertyManager systemPropertyManager;

    @EJB
    private RuleExecutor ruleExecutor;

    @EJB
    UserManager userManager;

    // Cache storing entities of type EntityFilterEntity by id.
    private WebdpCache<String, EntityFilterEntity> entityFilterByIdCache;

    // Cache to indicate what filters of a component in a page by a user is used, in order to remember that even after refreshing the page again.
    // The key is generated by the generateUserFilterSettingId method:
    //   "[userId]@[pageId]@[screenComponentId]@[componentCounter]"
    // The value is a List<String> of entity filter ids.
    private WebdpCache<String, List<String>> userFilterSettingsCache;


    // Runs after injection, so cacheManager is already set; every method that touches either cache
    // relies on both lookups having happened here first.
    @PostConstruct
    public void init() {
        entityFilterByIdCache = cacheManager.getCache("EntityFilterById");
        userFilterSettingsCache = cacheManager.getCache("UserFilterSettings");
    }

    // Evicts the filter and tells the screen component and chart managers it changed, so anything
    // they derived from the old version is refreshed; save and delete both call this before
    // writing.
    private void clearFromCache(String filterId) {
        entityFilterByIdCache.remove(filterId);
        screenComponentManager.entityFilterChanged(filterId);
        chartDataManager.entityFilterChanged(filterId);
    }

    // Read-through lookup: a cache miss loads the entity by id and stores it. An unknown id yields
    // null, which is not cached, so each later lookup of that id goes to the database again.
    @Override
    public EntityFilterEntity getEntityFilterEntity(String id) {
        EntityFilterEntity result = entityFilterByIdCache.get(id);
        if (result == null) {
            result = find(EntityFilterEntity.class, id);
            if (result != null) {
                entityFilterByIdCache.put(id, result);
            }
        }
        return result;
    }

    @Override
    public Pair<Expression, Map<String, Object>> createFilterExpressions(List<Condition> conditions) {
        // Starts parameter numbering at expression index 1, so the names produced look like
        // param_1_0, param_1_1 and so on.
        return createFilterExpressions(conditions, 1);
    }

    // AND-s one expression per condition. Each condition gets the parameter name
    // param_<expressionIndex>_<n>; for example, the third condition at index 2 uses param_2_2. The
    // index keeps names from different filters apart when their maps are merged. A null list gives
    // a null expression and an empty map.
    private Pair<Expression, Map<String, Object>> createFilterExpressions(List<Condition> conditions, int expressionIndex) {

        if (conditions == null) {
            return new Pair<Expression, Map<String, Object>>(null, new HashMap<String, Object>());
        }

        Expression expressions = null;
        Map<String, Object> params = new HashMap<String, Object>();
        int paramCounter = 0;
        for (Condition condition : conditions) {

            // The counter advances for every condition, including ones later skipped with
            // continue, so parameter numbers can have gaps.
            final String parameterName = "param_" + expressionIndex + "_" + paramCounter++;
            Object conditionValue = condition.getValue();

            BusinessEntityDescriptor businessEntityDescriptor = null;
            String relativeFieldName = null;
            BusinessEntityDescriptorItem businessEntityDescriptorItem = null;
            // For descriptor item variables, only the part after the last dot is looked up in the
            // variable's descriptor, so "address.city" resolves "city". The field type provider
            // may supply a complete expression; in that case its parameters, prefixed with this
            // parameter name and "_", are merged, and the generic handling below is skipped.
            if (condition.getVariable() instanceof BusinessEntityDescriptorItemVariable) {
                final BusinessEntityDescriptorItemVariable variable = (BusinessEntityDescriptorItemVariable) condition.getVariable();
                businessEntityDescriptor = businessEntityManager.getBusinessEntityById(((BusinessEntityDescriptorItemVariable) condition.getVariable()).getBusinessEntityDescriptorId());
                relativeFieldName = variable.getName();
                if (relativeFieldName.contains(".")) {
                    relativeFieldName = relativeFieldName.substring(relativeFieldName.lastIndexOf(".") + 1);
                }
                businessEntityDescriptorItem = getBusinessEntityDescriptorItem(relativeFieldName, businessEntityManager.getBusinessEntityById(variable.getBusinessEntityDescriptorId()));
                final Pair<Expression, Map<String, Object>> uniqueExpression = fieldTypeProviderManager.createFilterExpression(businessEntityDescriptorItem, condition, parameterName + "_");
                if (uniqueExpression != null && uniqueExpression.getFirst() != null) {
                    // the field type provides its own filter expression
                    if (uniqueExpression.getSecond() != null) {
                        params.putAll(uniqueExpression.getSecond());
                    }
                    expressions = ExpressionUtils.and(expressions, uniqueExpression.getFirst());
                    continue;
                }
            }

            // Null checks ignore the condition value; the boolean flag passed is true for
            // IS_NOT_NULL.
            if ((condition.getVariable().getOperator() == hu.pridatra.webdp.model.rule.decisiontable.model.Operator.IS_NULL) || (condition.getVariable().getOperator() == hu.pridatra.webdp.model.rule.decisiontable.model.Operator.IS_NOT_NULL)) {
                Expression expression = new IsNullExpression(new FieldExpression(condition.getVariable().getName()), condition.getVariable().getOperator() == hu.pridatra.webdp.model.rule.decisiontable.model.Operator.IS_NOT_NULL);
                expressions = ExpressionUtils.and(expressions, expression);
            } else if (condition.getVariable().getName().endsWith("businessEntityDescriptorId")
                    && (condition.getVariable().getOperator() != hu.pridatra.webdp.model.rule.decisiontable.model.Operator.CONTAINS)
                    && (condition.getVariable().getOperator() != hu.pridatra.webdp.model.rule.decisiontable.model.Operator.NOT_CONTAINS)) {
                // Descriptor id condition (name ending in businessEntityDescriptorId, operator not
                // CONTAINS or NOT_CONTAINS): the value is taken as a descriptor id and must
                // resolve to an existing descriptor. It is matched with IN against a set holding
                // that id.
                final BusinessEntityDescriptor descriptor = businessEntityManager.getBusinessEntityById((String) conditionValue);
                Set<String> selectedDescriptors = Sets.newHashSet(descriptor.getId());
                // A plain Condition always allows children; only a DescriptorIdCondition can
                // switch child descriptors off.
                boolean isChildAllowed = !(condition instanceof DescriptorIdCondition) || ((DescriptorIdCondition) condition).isChildAllowed();
                if (isChildAllowed) {
                    selectedDescriptors.addAll(businessEntityManager.getAllChildIds(descriptor));
                }
                params.put(parameterName, selectedDescriptors);
                final List<TerminalExpression> inParam = new ArrayList<TerminalExpression>();
                inParam.add(new ParameterExpression(parameterName));
                InExpression businessEntityTypeExpression;
                // NOT_EQUALS produces a negated IN; every other operator reaching this branch,
                // EQUALS included, produces a plain IN.
                if (condition.getVariable().getOperator() == hu.pridatra.webdp.model.rule.decisiontable.model.Operator.NOT_EQUALS) {
                    businessEntityTypeExpression = new InExpression(new FieldExpression(condition.getVariable().getName()), inParam, true);
                } else {
                    businessEntityTypeExpression = new InExpression(new FieldExpression(condition.getVariable().getName()), inParam);
                }
                expressions = ExpressionUtils.and(expressions, businessEntityTypeExpression);
            } else {
                // The type-specific handling below applies only to descriptor item variables,
                // where businessEntityDescriptorItem was resolved above.
                if (condition.getVariable() instanceof BusinessEntityDescriptorItemVariable) {
                    // On code base, state and business entity fields, CONTAINS and NOT_CONTAINS
                    // mean membership in a multi-selected set of values (IN / NOT IN), not a LIKE
                    // match.
                    if ((FieldType.CodeBaseField.name().equals(businessEntityDescriptorItem.getFieldType())
                            || FieldType.StateField.name().equals(businessEntityDescriptorItem.getFieldType())
                            || FieldType.BusinessEntityField.name().equals(businessEntityDescriptorItem.getFieldType())) &&
                            (condition.getVariable().getOperator() == hu.pridatra.webdp.model.rule.decisiontable.model.Operator.CONTAINS
                                    || condition.getVariable().getOperator() == hu.pridatra.webdp.model.rule.decisiontable.model.Operator.NOT_CONTAINS)) {


                        // A null value adds no restriction: the condition is logged and skipped.
                        if (conditionValue == null) {
                            logger.error("Value is null for in condition: " + condition.getVariable().getName());
                            continue;
                        }
                        // The value is split on commas, and each item loses its first and last
                        // character, so a three-character item keeps only its middle one. An item
                        // shorter than two characters makes substring throw. Copying the lazily
                        // transformed list into an ArrayList evaluates the function once per item.
                        List<String> rawMultiSelectValue = Arrays.asList(conditionValue.toString().split(","));
                        rawMultiSelectValue = new ArrayList<String>(Lists.transform(rawMultiSelectValue, new Function<String, String>() {
                            @Override
                            public String apply(String input) {
                                return input.substring(1, input.length() - 1);
                            }
                        }));
                        final Collection<?> conditionValues;
                        // For enum-based code bases, each item is matched to a code element id and
                        // turned into the enum constant named by that element's reference name; an
                        // item with no matching element becomes a null entry. For other code
                        // bases, the element is looked up as "<codeBaseId>/<item>" and its
                        // reference name is used.
                        if (FieldType.CodeBaseField.name().equals(businessEntityDescriptorItem.getFieldType())) {
                            final CodeBase codeBase = codeListManager.getCodeBaseByDescriptorItem(businessEntityDescriptorItem);
                            if (codeBase.isEnumBased()) {
                                conditionValues = new ArrayList<Enum<?>>(Lists.transform(rawMultiSelectValue, new Function<String, Enum<?>>() {
                                    @Override
                                    public Enum<?> apply(String input) {
                                        for (CodeElement ce : codeBase.getCodeElements()) {
                                            if (input.equals(ce.getId())) {
                                                return (Enum<?>) Enum.valueOf(codeBase.getEnumClass(), ce.getReferenceName());
                                            }
                                        }
                                        return null;
                                    }
                                }));
                            } else {
                                conditionValues = new ArrayList<String>(Lists.transform(rawMultiSelectValue, new Function<String, String>() {
                                    @Override
                                    public String apply(String input) {
                                        final CodeElement codeElement = codeListManager.getCodeElementById(codeBase.getId() + "/" + input);
                                        return codeElement.getReferenceName();
                                    }
                                }));
                            }
                        } else if (FieldType.StateField.name().equals(businessEntityDescriptorItem.getFieldType())) {
                            // Each state id is replaced by the reference name of the state it
                            // resolves to.
                            conditionValues = new ArrayList<String>(Lists.transform(rawMultiSelectValue, new Function<String, String>() {
                                @Override
                                public String apply(String input) {
                                    final CodeElement stateEntity = stateEntityDataManager.getState(input);
                                    return stateEntity.getReferenceName();
                                }
                            }));
                        } else if (FieldType.BusinessEntityField.name().equals(businessEntityDescriptorItem.getFieldType())) {
                            // Each selected descriptor id is added together with all of its child
                            // descriptor ids; the set removes ids reached more than once.
                            final HashSet<String> descrIds = new HashSet<String>();
                            for (String descriptorId: rawMultiSelectValue) {
                                BusinessEntityDescriptor descriptor = businessEntityManager.getBusinessEntityById(descriptorId);
                                descrIds.add(descriptorId);
                                for (String id: businessEntityManager.getAllChildIds(descriptor)) {
                                    descrIds.add(id);
                                }
                            }
                            conditionValues = descrIds;
                        } else {
                            // Any other field type cannot use CONTAINS or NOT_CONTAINS as a
                            // membership test.
                            throw new UnsupportedOperationException("IN operator is not supported for " + businessEntityDescriptorItem.getFieldType());
                        }

                        // The whole collection is bound to one parameter; the IN expression refers
                        // to it by name and is negated for NOT_CONTAINS.
                        params.put(parameterName, conditionValues);

                        Expression inExpression;
                        if (condition.getVariable().getOperator() == hu.pridatra.webdp.model.rule.decisiontable.model.Operator.NOT_CONTAINS) {
                            inExpression = new InExpression(new FieldExpression(condition.getVariable().getName()), Lists.newArrayList((TerminalExpression) new ParameterExpression(parameterName)), true);
                        } else {
                            inExpression = new InExpression(new FieldExpression(condition.getVariable().getName()), Lists.newArrayList((TerminalExpression) new ParameterExpression(parameterName)));
                        }
                        expressions = ExpressionUtils.and(expressions, inExpression);
                        continue;
                    } else if (FieldType.CodeBaseField.name().equals(businessEntityDescriptorItem.getFieldType())) {
                        final CodeBase codeBase = codeListManager.getCodeBaseByDescriptorItem(businessEntityDescriptorItem);
                        if (codeBase.isEnumBased()) {
                            for (CodeElement codeElement : codeBase.getCodeElements()) {
                                if (codeElement.getId().equals(conditionValue)) {
                                    conditionValue = (Enum<?>) Enum.valueOf(codeBase.getEnumClass(), codeElement.getReferenceName());
                                    break;
                                }
                            }
                        }
                    }
                }
                // Adds LIKE wildcards: CONTAINS gives "%v%", STARTS_WITH gives "v%", ENDS_WITH
                // gives "%v". For example, "abc" with STARTS_WITH is bound as "abc%". Only
                // CONTAINS on fields that are not multi-select types reaches this point.
                if (condition.getVariable().getOperator() == hu.pridatra.webdp.model.rule.decisiontable.model.Operator.CONTAINS
                        || condition.getVariable().getOperator() == hu.pridatra.webdp.model.rule.decisiontable.model.Operator.NOT_CONTAINS) {
                    conditionValue = "%" + conditionValue + "%";
                } else if (condition.getVariable().getOperator() == hu.pridatra.webdp.model.rule.decisiontable.model.Operator.STARTS_WITH) {
                    conditionValue += "%";
                } else if (condition.getVariable().getOperator() == hu.pridatra.webdp.model.rule.decisiontable.model.Operator.ENDS_WITH) {
                    conditionValue = "%" + conditionValue;
                }
                params.put(parameterName, conditionValue);
                String variableName = condition.getVariable().getName();
                // Reference variables are compared through the referenced entity's id, so "owner"
                // becomes "owner.id".
                if (condition.getVariable().getVariableType() == VariableType.REFERENCE) {
                    variableName += ".id";
                }
                // The comparison operator comes from getFilterOperator, which throws for operators
                // it does not map.
                Expression expression = new OperationExpression(new FieldExpression(variableName), new ParameterExpression(parameterName), getFilterOperator(condition.getVariable()));
                expressions = ExpressionUtils.and(expressions, expression);
            }

        }
        // Wrapping the AND-ed group in parentheses keeps it together when callers combine it with
        // other expressions.
        return new Pair<Expression, Map<String, Object>>(expressions == null ? null : new ParenthesisExpression(expressions), params);
    }

    // Maps decision table operators to filter operators. CONTAINS, STARTS_WITH and ENDS_WITH all
    // become LIKE; they differ only in the wildcards added to the value. IS_NULL and IS_NOT_NULL
    // are handled before this is called, and any unmapped operator throws.
    private hu.pridatra.webdp.api.authorization.filter.expression.Operator getFilterOperator(Variable variable) {
        switch (variable.getOperator()) {
            case EQUALS:
                return hu.pridatra.webdp.api.authorization.filter.expression.Operator.EQUAL;
            case NOT_EQUALS:
                return hu.pridatra.webdp.api.authorization.filter.expression.Operator.NOT_EQUAL;
            case GREATER_THEN:
                return hu.pridatra.webdp.api.authorization.filter.expression.Operator.GREATER_THAN;
            case GREATER_THEN_EQUALS:
                return hu.pridatra.webdp.api.authorization.filter.expression.Operator.GREATER_EQUAL;
            case CONTAINS:
                return hu.pridatra.webdp.api.authorization.filter.expression.Operator.LIKE;
            case NOT_CONTAINS:
                return hu.pridatra.webdp.api.authorization.filter.expression.Operator.NOT_LIKE;
            case LESS_THEN:
                return hu.pridatra.webdp.api.authorization.filter.expression.Operator.LESS_THAN;
            case LESS_THEN_EQUALS:
                return hu.pridatra.webdp.api.authorization.filter.expression.Operator.LESS_EQUAL;
            case STARTS_WITH:
                return hu.pridatra.webdp.api.authorization.filter.expression.Operator.LIKE;
            case ENDS_WITH:
                return hu.pridatra.webdp.api.authorization.filter.expression.Operator.LIKE;
            default:
                throw new UnsupportedOperationException("Operator " + variable.getOperator() + " is not supported.");
        }
    }

    // Walks a dotted path such as "customer.name" from the given descriptor, resolving one item
    // per segment. A relation field moves to its target descriptor and becomes the current result,
    // unless it points back to the same descriptor, in which case the result is not updated. A
    // non-relation field is allowed only as the last segment. An unknown segment, or a
    // non-relation field in the middle, throws.
    private BusinessEntityDescriptorItem getBusinessEntityDescriptorItem(String propertyId, BusinessEntityDescriptor businessEntityDescriptor) {
        BusinessEntityDescriptorItem result = null;

        final String[] allFieldNames = propertyId.split("\\.");
        BusinessEntityDescriptor descriptor = businessEntityDescriptor;
        for (int i = 0; i < allFieldNames.length; i++) {
            String fieldName = allFieldNames[i];
            logger.trace("Processing subPropertyId '{}' of propertyId '{}'", fieldName, propertyId);
            final BusinessEntityDescriptorItem item = businessEntityManager.getBusinessEntityItemEntity(descriptor.getId(), fieldName);
            if (item == null) {
                logger.trace("BusinessEntityItem not found for subPropertyId '{}'", fieldName);
                throw new BaseException("Cannot find field '" + fieldName + "' of entity " + descriptor.getJavaType());
            }
            if (FieldType.RelationField.name().equals(item.getFieldType())) {
                RelationFieldDescriptor relationFieldDescriptor = (RelationFieldDescriptor) item.getDescriptor();
                Assert.notNull(relationFieldDescriptor, "RelationField item '" + item.getId() + "' must have a field descriptor!");
                if (!descriptor.getId().equals(relationFieldDescriptor.getTargetBusinessEntityId())) {
                    descriptor = businessEntityManager.getBusinessEntityById(relationFieldDescriptor.getTargetBusinessEntityId());
                    result = item;
                }
            } else {
                if (i < allFieldNames.length - 1) {
                    String errorMessage = "Unexpected business entity item '" + fieldName + "' in propertyId " + propertyId + ". RelationField was expected!";
                    logger.error(errorMessage);
                    throw new BaseException(errorMessage);
                } else {
                    result = item;
                }
            }
        }
        return result;
    }

    // Returns the descriptor's own filters first, then recursively those of its parent,
    // grandparent and so on. The descriptor id must resolve to an existing descriptor.
    public List<EntityFilterEntity> getEntityFilterEntities(String businessEntityDescriptorId) {
        List<EntityFilterEntity> entityFilterEntities = Lists.newArrayList();
        entityFilterEntities.addAll(runJPQLQuery("select e from EntityFilterEntity e where e.businessEntityDescriptor.id = ?", EntityFilterEntity.class, businessEntityDescriptorId));
        final BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
        if (businessEntityDescriptor.getParent() != null) {
            entityFilterEntities.addAll(getEntityFilterEntities(businessEntityDescriptor.getParent().getId()));
        }
        return entityFilterEntities;
    }

    // Groups every stored filter by its descriptor id. Because the multimap holds sets, equal
    // entities under one id appear only once.
    @Override
    public Map<String, Collection<EntityFilterEntity>> getEntityFilterEntitiesByDescriptor() {
        HashMultimap<String, EntityFilterEntity> result = HashMultimap.create();
        for (EntityFilterEntity entityFilterEntity : runJPQLQuery("select e from EntityFilterEntity e", EntityFilterEntity.class)) {
            result.put(entityFilterEntity.getBusinessEntityDescriptor().getId(), entityFilterEntity);
        }
        return result.asMap();
    }

    // Unlike the String overload, this returns only the filters attached directly to this
    // descriptor, not those inherited from parents.
    @Override
    public List<EntityFilterEntity> getEntityFilterEntities(BusinessEntityDescriptor businessEntityDescriptor) {
        Assert.notNull(businessEntityDescriptor, "businessEntityDescriptor must be not null!");
        return runJPQLQuery("select e from EntityFilterEntity e where e.businessEntityDescriptor.id = ?", EntityFilterEntity.class, businessEntityDescriptor.getId());
    }

    // Each filter gets its own expression index, starting at 1, so tabular filters produce
    // distinct parameter names. Each result is parenthesized if it is not already, then AND-ed in.
    // A null or empty list gives a null expression and an empty map; on duplicate keys, later
    // filters' parameters overwrite earlier ones.
    @Override
    public Pair<Expression, Map<String, Object>> createFilterExpressionsFromMultipleFilters(List<EntityFilterEntity> entityFilters, Long userId) {
        Expression expression = null;
        Map<String, Object> parameters = new HashMap<String, Object>();
        if (entityFilters != null) {
            int entityCounter = 1;
            for (EntityFilterEntity filter : entityFilters) {
                Pair<Expression, Map<String, Object>> expr = createFilterExpressions(filter, entityCounter++, userId);
                if (expr != null && expr.getFirst() != null) {
                    expression = ExpressionUtils.and(expression, (expr.getFirst() instanceof ParenthesisExpression) ? expr.getFirst() : new ParenthesisExpression(expr.getFirst()));
                    if (expr.getSecond() != null) {
                        parameters.putAll(expr.getSecond());
                    }
                }
            }
        }
        return new Pair<Expression, Map<String, Object>>(expression, parameters);
    }


    // Passing no acceptor returns every condition stored in the filter.
    private List<Condition> getConditionsFromFilter(EntityFilterEntity filter) {
        return getConditionsFromFilter(filter, null);
    }

    // Deserializes the filter's XML condition list. An acceptor keeps only the conditions it
    // accepts, in their original order. A null or empty list is returned as is, without consulting
    // the acceptor.
    @Override
    public List<Condition> getConditionsFromFilter(EntityFilterEntity filter, ConditionAcceptor conditionAcceptor) {
        Assert.notNull(filter, "filter must be not null!");
        List<Condition> allConditions = (List<Condition>) EntityUtils.fromXml(filter.getConditionListXml());
        if (!CollectionUtils.isEmpty(allConditions) && (conditionAcceptor != null)) {
            List<Condition> acceptedConditions = new ArrayList<Condition>();
            for (Condition condition : allConditions) {
                if (conditionAcceptor.accept(condition)) {
                    acceptedConditions.add(condition);
                }
            }
            return acceptedConditions;
        } else {
            return allConditions;
        }
    }

    @Override
    public Pair<Expression, Map<String, Object>> createFilterExpressions(EntityFilterEntity entityFilter, Long userId) {
        return createFilterExpressions(entityFilter, 1, userId);
    }

    // Dispatches on filter type. TECHNICAL filters ignore expressionIndex, because their parameter
    // names come from the filter string itself; any other type throws.
    private Pair<Expression, Map<String, Object>> createFilterExpressions(EntityFilterEntity entityFilter, int expressionIndex, Long userId) {
        if (FilterEntityType.TABULAR.equals(entityFilter.getFilterType())) {
            List<Condition> conditions = getConditionsFromFilter(entityFilter);
            return createFilterExpressions(conditions, expressionIndex);
        } else if (FilterEntityType.TECHNICAL.equals(entityFilter.getFilterType())) {
            return createFilterExpressionsFromString(entityFilter.getFilterContent(), entityFilter.getBusinessEntityDescriptor(), userId);
        } else {
            throw new BaseException("Unsupported FilterEntityType " + entityFilter.getFilterType());
        }
    }

    // The descriptor may be null when it comes from a string owner without a descriptor id. The
    // returned map is a mutable HashMap, which lets callers add owner-supplied parameters to it
    // afterwards.
    private Pair<Expression, Map<String, Object>> createFilterExpressionsFromString(String filterString, BusinessEntityDescriptor entityDescriptor, Long userId) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        Expression expr;
        expr = FilterExpressionParser.parse(filterString, entityDescriptor);
        // resolve the static parameter values used in the expression
        parameters.putAll(resolveStaticVariablesInExpression(expr, userId));
        return new Pair<Expression, Map<String, Object>>(new ParenthesisExpression(expr), parameters);
    }

    @Override
    public Map<String, Object> resolveStaticVariablesInExpression(Expression expression, Long userId) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        if (expression != null) {
            ExpressionCollector visitor = new ExpressionCollector();
            expression.accept(visitor);
            // The user is loaded once per call, before the loop, even when the expression contains
            // no parameters.
            User user = userManager.findUserById(userId);
            for (String parameter : visitor.getParameters()) {
                String parameterKey = parameter.replaceAll("\\.", "_");
                if (!parameters.containsKey(parameterKey)) {
                    if (parameter.startsWith("systemproperty.")) {
                        String params[] = parameter.split("\\.");
                        if (params.length == 4) {
                            Object value = systemPropertyManager.getValueByType(params[1], params[2], params[3], user.getLanguageCode());
                            if (value != null) {
                                parameters.put(parameterKey, value);
                            } else {
                                throw new BaseException("Missing value for system property '" + params[1] + "/" + params[2] + "/" + params[3] + "'!");
                            }
                        } else {
                            throw new BaseException("Invalid global parameter for system property: " + parameter);
                        }
                    } else if ("user".equals(parameter)) {
                        parameters.put(parameterKey, user);
                    } else if ("user.language".equals(parameter)) {
                        parameters.put(parameterKey, user.getLanguageCode());
                    } else if ("user.name".equals(parameter)) {
                        parameters.put(parameterKey, user.getName());
                    } else if ("user.loginName".equals(parameter)) {
                        parameters.put(parameterKey, user.getLoginName());
                    } else if ("user.email".equals(parameter)) {
                        parameters.put(parameterKey, user.getEmail());
                    } else if (parameter.startsWith("user.")) {
                        // Any other user.* name is read from the user's dynamic fields, and a
                        // missing field is bound as null.
                        Object value = user.getDynamicFieldMap().get(parameter.substring("user.".length()));
                        parameters.put(parameterKey, value);
                    }
                }
            }
        }
        return parameters;
    }

    // An existing filter is evicted, and its dependants notified, before saving. The saved
    // instance is then cached under its id, which for a new filter is assigned during save.
    @Override
    public EntityFilterEntity saveEntityFilter(EntityFilterEntity input, MethodExecutionContext executionContext) {
        if (input.getId() != null) {
            clearFromCache(input.getId());
        }
        EntityFilterEntity savedEntityFilter = save(input, executionContext);
        entityFilterByIdCache.put(savedEntityFilter.getId(), savedEntityFilter);
        return savedEntityFilter;
    }

    // Eviction and change notifications happen before the delete itself.
    @Override
    public void deleteEntityFilter(EntityFilterEntity input, MethodExecutionContext executionContext) {
        clearFromCache(input.getId());
        delete(input, executionContext);
    }

    // Filters are deleted one by one through deleteEntityFilter, so each one is also evicted and
    // its change notified.
    @Override
    public void deleteEntityFiltersByDescriptorId(String businessEntityDescriptorId, MethodExecutionContext executionContext) {
        List<EntityFilterEntity> filters = runJPQLQuery("select e from EntityFilterEntity e where e.businessEntityDescriptor.id = ?", EntityFilterEntity.class, businessEntityDescriptorId);
        for (EntityFilterEntity filterEntity : filters) {
            deleteEntityFilter(filterEntity, executionContext);
        }
    }

    // Loads the user, then builds a new validator for each call, passing this bean and its
    // collaborators.
    public List<ValidationMessage> validateByEntityFilters(List<FilterExpressionOwner> entityFilters, BusinessEntityHolder<?> businessEntity, Long userId) {
        User user = userManager.findUserById(userId);
        return new EntityFilterValidator(this, businessEntityManager, fieldTypeProviderManager, ruleExecutor).validate(entityFilters, businessEntity, user);
    }

    // Removes every stored selection for the user by key prefix. For user 12, the prefix "12@"
    // matches "12@page@grid@0" but not "123@page@grid@0", because the "@" ends the id.
    public void removeUserFilterSettings(Long userId) {
        Assert.notNull(userId, "userId must be not null!");
        // Iterate over a copy of the keys, so entries can be removed from the cache meanwhile.
        final Set<String> allIds = new HashSet<String>(userFilterSettingsCache.getKeys());
        for (String id : allIds) {
            if (id.startsWith(userId + "@")) {
                userFilterSettingsCache.remove(id);
            }
        }
    }

    // A null list is stored as an empty list, so clearing all filters is recorded as an empty
    // selection.
    public void storeUserFilterSetting(Long userId, String pageId, String screenComponentId, Integer componentCounter, List<String> userFilterIdsToStore) {
        final String id = generateUserFilterSettingId(userId, pageId, screenComponentId, componentCounter);
        if (userFilterIdsToStore == null) {
            userFilterIdsToStore = new ArrayList<String>(0);
        }
        userFilterSettingsCache.put(id, userFilterIdsToStore);
    }

    // The key is built the same way as in storeUserFilterSetting, so all four arguments must match
    // the stored ones exactly.
    public List<String> getUserFilterSetting(Long userId, String pageId, String screenComponentId, Integer componentCounter) {
        final String id = generateUserFilterSettingId(userId, pageId, screenComponentId, componentCounter);
        return userFilterSettingsCache.get(id);
    }

    // Builds the cache key from four parts; for example, user 7, page "home", component "grid" and
    // counter 0 give "7@home@grid@0". Any null part fails its assertion.
    private String generateUserFilterSettingId(Long userId, String pageId, String screenComponentId, Integer componentCounter) {
        Assert.notNull(userId, "userId must be not null!");
        Assert.notNull(pageId, "pageId must be not null!");
        Assert.notNull(screenComponentId, "screenComponentId must be not null!");
        Assert.notNull(componentCounter, "componentCounter must be not null!");
        return userId + "@" + pageId + "@" + screenComponentId + "@" + componentCounter;
    }

    // The counter is incremented before its first use, so indices here start at 2. Owner results
    // are AND-ed without extra parentheses, and null results are skipped. On duplicate keys, later
    // owners' parameters overwrite earlier ones.
    @Override
    public Pair<Expression, Map<String, Object>> createFilterExpressionsFromMultipleOwners(List<FilterExpressionOwner> owners, Long userId) {
        Expression expression = null;
        Map<String, Object> parameters = new HashMap<String, Object>();
        if (owners != null) {
            int entityCounter = 1;
            for (FilterExpressionOwner owner : owners) {
                entityCounter++;
                Pair<Expression, Map<String, Object>> expr = createFilterExpressionsFromOwner(owner, entityCounter, userId);
                if (expr != null && expr.getFirst() != null) {
                    expression = ExpressionUtils.and(expression, expr.getFirst());
                    if (expr.getSecond() != null) {
                        parameters.putAll(expr.getSecond());
                    }
                }
            }
        }
        return new Pair<Expression, Map<String, Object>>(expression, parameters);
    }

    @Override
    public Pair<Expression, Map<String, Object>> createFilterExpressionsFromOwner(FilterExpressionOwner owner, Long userId) {
        return createFilterExpressionsFromOwner(owner, 1, userId);
    }

    // An entity owner whose entity is null, or a null owner, yields null. For a string owner, the
    // descriptor is resolved only when its id is non-empty, and the owner's own parameters are
    // merged last, overriding resolved values with the same key. Any other owner type throws.
    private Pair<Expression, Map<String, Object>> createFilterExpressionsFromOwner(FilterExpressionOwner owner, int expressionIndex, Long userId) {
        if (owner instanceof EntityFilterEntityOwner) {
            if (((EntityFilterEntityOwner) owner).getEntity() != null) {
                return createFilterExpressions(((EntityFilterEntityOwner) owner).getEntity(), expressionIndex, userId);
            }
        } else if (owner instanceof FilterStringOwner) {
            final BusinessEntityDescriptor entityDescriptor = StringUtils.isEmpty(owner.getEntityDescriptorId()) ? null : businessEntityManager.getBusinessEntityById(owner.getEntityDescriptorId());
            final FilterStringOwner filterStringOwner = (FilterStringOwner) owner;
            final Pair<Expression, Map<String, Object>> result = createFilterExpressionsFromString(filterStringOwner.getFilterString(), entityDescriptor, userId);
            if (filterStringOwner.getParameters() != null) {
                result.getSecond().putAll(filterStringOwner.getParameters());
            }
            return result;
        } else if (owner != null) {
            throw new BaseException("Unsupported " + FilterExpressionOwner.class.getSimpleName() + " class: " + owner.getClass());
        }
        return null;
    }

    // Suggestions are built only from filters currently held in the id cache.
    @Override
    public Iterable<Suggestion> suggest(SearchInfo info) {
        return SearchUtils.convertBusinessEntitiesToSuggestions(entityFilterByIdCache.values(), info);
    }

    // Registers a loader that clears the id cache and refills it with every stored filter, then
    // runs it once immediately so the cache starts out complete.
    @Override
    public void loadCaches() {
        final AbstractCacheLoader filterCacheLoader = new AbstractCacheLoader() {
            @Override
            public void load() {
                List<EntityFilterEntity> filterEntities = findAll(EntityFilterEntity.class);
                entityFilterByIdCache.clear();
                for (EntityFilterEntity filterEntity : filterEntities) {
                    entityFilterByIdCache.put(filterEntity.getId(), filterEntity);
                }
            }
        };
        entityFilterByIdCache.setCacheLoader(filterCacheLoader);
        filterCacheLoader.load();
    }
}
