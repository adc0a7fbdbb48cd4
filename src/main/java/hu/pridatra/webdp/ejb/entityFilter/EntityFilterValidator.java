/*
 * Checks a business entity against a list of filter owners and returns one validation message for
 * each rule it breaks. validate sorts the owners into two groups. Tabular entity filters are
 * expanded into decision-table conditions, and each condition is checked by reading the property
 * path from the entity, converting both sides through the field type's converter and comparing
 * them by operator. Technical filters, and any owner that is not an entity filter owner, are
 * evaluated one at a time by the rule executor. collectDescriptors stores descriptor state in
 * instance fields, and validateCondition later reads it, so the descriptors must be collected
 * before the conditions are checked, and each call on an instance overwrites that shared state.
 */
package hu.pridatra.webdp.ejb.entityFilter;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessentity.BusinessEntityUtils;
import hu.pridatra.webdp.api.businessentity.Descriptors;
import hu.pridatra.webdp.api.entityFilter.EntityFilterDataManager;
import hu.pridatra.webdp.api.entityFilter.EntityFilterEntityOwner;
import hu.pridatra.webdp.api.entityFilter.EntityFilterValidatorValueConverter;
import hu.pridatra.webdp.api.entityFilter.FilterExpressionOwner;
import hu.pridatra.webdp.api.exception.ValidationMessage;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutor;
import hu.pridatra.webdp.api.univ.UnivParameter;
import hu.pridatra.webdp.model.EntityFilterEntity;
import hu.pridatra.webdp.model.FilterEntityType;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.filter.FilterUtil;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.model.rule.decisiontable.model.Condition;
import hu.pridatra.webdp.model.rule.decisiontable.model.Operator;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.Assert;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * az entity filter ervenyesitest vegzo ellenorzesi logika megvalositasaert felelos osztaly.
 */
public class EntityFilterValidator implements Serializable {

    /**
     * Collaborators are injected once through the constructor, which asserts that each is
     * non-null, and are never reassigned.
     */
    private EntityFilterDataManager entityFilterManager;
    private BusinessEntityManager businessEntityManager;
    private FieldTypeProviderManager fieldTypeProviderManager;
    private RuleExecutor ruleExecutor;

    /**
     * Filled by collectDescriptors on each validate call that has tabular conditions.
     * validateCondition looks up item descriptors in descriptors by property id, so these fields
     * hold state between those two steps.
     */
    private BusinessEntityDescriptor entityDescriptor;
    private Descriptors descriptors;

    //-------------------*|konstruktora|*-------------------

    public EntityFilterValidator(EntityFilterDataManager entityFilterManager, BusinessEntityManager businessEntityManager,
                                 FieldTypeProviderManager fieldTypeProviderManager, RuleExecutor ruleExecutor) {
        // Fails fast through Assert.notNull if any collaborator is missing, so later methods can
        // use these fields without null checks.
        Assert.notNull(entityFilterManager, "entityFilterManager must be not null!");
        Assert.notNull(businessEntityManager, "businessEntityManager must be not null!");
        Assert.notNull(fieldTypeProviderManager, "fieldTypeProviderManager must be not null!");
        Assert.notNull(ruleExecutor, "ruleExecutor must be not null!");

        this.entityFilterManager = entityFilterManager;
        this.businessEntityManager = businessEntityManager;
        this.fieldTypeProviderManager = fieldTypeProviderManager;
        this.ruleExecutor = ruleExecutor;
    }
    
    //------------------*|publikus interfesz|*-------------------

    /**
     * validalja az filterfeltetelek alapejan a megadott entitast.
     * csoportositja a "tabularis" es "technikai" feltetelek szerint, majd visszaadja a feltetelek
     * alapjan esetlegesen felmerult hibakat, uzeneteket.
     * @param entityFilterOwners egy lista az entitasra ervenyesitendo feltetelekbol.
     * @param businessEntity az entitas, amely tarolja a validalando adatokat, field-eket.
     * @return validacio alapjan keletkezett hibakat, uzeneteket
     */
    public List<ValidationMessage> validate(List<FilterExpressionOwner> entityFilterOwners, BusinessEntityHolder<?> businessEntity, User user) {
        // A null or empty owner list returns before the entity null check, so a null entity is
        // accepted as long as there are no filters.
        if (entityFilterOwners == null || entityFilterOwners.isEmpty()) {
            return Collections.emptyList();
        }

        Assert.notNull(businessEntity, "businessEntity must be not null!");

        // Conditions from every tabular filter are merged into one flat list and checked together.
        // Technical owners are kept separately because each one is fired on its own.
        final List<Condition> allConditions = new ArrayList<Condition>();
        final List<FilterExpressionOwner> technicalFilters = new ArrayList<FilterExpressionOwner>();

        for (final FilterExpressionOwner owner : entityFilterOwners) {
            if (owner instanceof EntityFilterEntityOwner) {
                final EntityFilterEntity filter = ((EntityFilterEntityOwner)owner).getEntity();
                // A filter with no type fails the assertion, and the filter id is included in the
                // message.
                Assert.notNull(filter.getFilterType(), "the filter type of entity filter " + filter.getId() + " must be not null!");
                if (FilterEntityType.TABULAR.equals(filter.getFilterType())) {
                    getConditionsFromEntityFilter(filter, allConditions);
                } else if (FilterEntityType.TECHNICAL.equals(filter.getFilterType())) {
                    technicalFilters.add(owner);
                }
                else {
                    // Any type other than TABULAR or TECHNICAL aborts the whole validation, so no
                    // messages are returned for the other filters.
                    throw new UnsupportedOperationException("Unsupported filter type " + filter.getFilterType());
                }
            } else {
                // Owners that do not wrap an EntityFilterEntity are always treated as technical
                // filters.
                technicalFilters.add(owner);
            }
        }

        final List<ValidationMessage> validationMessages = new ArrayList<ValidationMessage>();
        // Tabular messages are added first and technical messages after them, so the order of the
        // returned list follows these two calls.
        validateTabularFilters(businessEntity, allConditions, validationMessages, user);
        validateTechnicalFilters(businessEntity, technicalFilters, user, validationMessages);

        return validationMessages;
    }

    //-------------------*|segeddk|*-------------------

    private void getConditionsFromEntityFilter(EntityFilterEntity entityFilter, List<Condition> allConditions) {
        // A null result from the data manager is tolerated and adds no conditions.
        final List<Condition> conditionsOfFilter = entityFilterManager.getConditionsFromFilter(entityFilter, null);
        if (conditionsOfFilter != null) {
            allConditions.addAll(conditionsOfFilter);
        }
    }

    private void validateTabularFilters(BusinessEntityHolder<?> businessEntity, List<Condition> allConditions, List<ValidationMessage> validationMessages, User user) {
        // Descriptor loading is skipped when there are no tabular conditions. In that case the
        // descriptor fields keep whatever an earlier call stored in them.
        if (!allConditions.isEmpty()) {
            collectDescriptors(businessEntity, allConditions);
        
            for (Condition condition : allConditions) {
                validateCondition(businessEntity, condition, validationMessages, user);
            }
        }
    }

    private void validateTechnicalFilters(BusinessEntityHolder<?> businessEntity, List<FilterExpressionOwner> technicalFilters, User user, List<ValidationMessage> validationMessages) {
        for (FilterExpressionOwner filter : technicalFilters) {
            // Each technical filter gets a fresh context with empty custom variables and
            // clearEntityManager set. The user is dereferenced here, so it must be non-null
            // whenever a technical filter is present.
            final RuleFiringContextImpl context = new RuleFiringContextImpl(user.getId());
            context.setCustomVariables(new HashMap<String, Object>());
            context.setClearEntityManager(true);
            // The filter is passed as a single-element list, so each filter gets its own validity
            // result and its own message.
            boolean isValid = ruleExecutor.fireFilterRule(businessEntity, Arrays.asList(filter), context);
            if (!isValid) {
                //ha van validaciot leiro uzenet, azt hasznalja
                if (StringUtils.isEmpty(filter.getValidationUniv())) {
                    //ha nincs, akko generikus formaban jelenitunk meg hibakat
                    Object displayNameParameter = StringUtils.isEmpty(filter.getDisplayNameUniv()) ? filter.getDisplayName()
                            : new UnivParameter(filter.getDisplayNameUniv());
                    // With no validation key set, a generic message key is used. Its parameter is
                    // a UnivParameter when a display-name key exists, so that the name gets
                    // localized, and otherwise the raw display name.
                    validationMessages.add(new ValidationMessage(null, null, "wdp/techFilterValidationError", new Object[] {displayNameParameter}));
                } else {
                    // The filter's validation key is used directly as the message key, with no
                    // parameters.
                    validationMessages.add(new ValidationMessage(null, null, filter.getValidationUniv()));
                }
            }
        }
    }

    private void collectDescriptors(BusinessEntityHolder<?> businessEntity, List<Condition> conditions) {
        // The variable names of all conditions are collected into a set, so two conditions on
        // "partner.name" request that descriptor only once.
        entityDescriptor = businessEntityManager.getBusinessEntityById(businessEntity.getBusinessEntityDescriptorId());
        Set<String> propertyIds = new HashSet<String>();
        for (Condition c : conditions) {
            propertyIds.add(c.getVariable().getName());
        }
        descriptors = businessEntityManager.collectDescriptors(entityDescriptor, propertyIds, false);
    }
    
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void validateCondition(BusinessEntityHolder<?> businessEntity, Condition condition, List<ValidationMessage> validationMessages, User user) {
        // The result of one condition is a message or nothing. The entity value and the condition
        // value are both passed through the same converter before comparison, so both sides are in
        // the same representation.
        final Operator operator = condition.getVariable().getOperator();
        final String propertyId = condition.getVariable().getName();
        
        Object valueFromBusinessEntity;
        try {
            // If an association in the path is null, getValueFromBusinessEntity has already added
            // a MISSING_ASSOC message, and this condition is skipped without further checks.
            valueFromBusinessEntity = getValueFromBusinessEntity(businessEntity, propertyId, condition.getVariable().getTitleUniv(), validationMessages);
        } catch (PropertyValueNotReachableException e) {
            return;
        }
        
        // The item is looked up by the full dotted property id and is dereferenced below, so
        // descriptors must contain an entry for every condition variable.
        final BusinessEntityDescriptorItem item = descriptors.getItemDescriptors().get(propertyId);

        // The converter may be null for a field type. In that case raw values are compared, and
        // convertValueToUnivParameter returns null, which selects the _noVal message keys.
        final EntityFilterValidatorValueConverter valueConverter = fieldTypeProviderManager.createEntityFilterValidatorValueConverter(item.getFieldType());

        valueFromBusinessEntity = converValueFromBusinessEntity(valueFromBusinessEntity, operator, item, valueConverter);

        Object valueFromCondition = getValueFromCondition(condition, operator, item, valueConverter);
        
        // ObjectUtils.equals is null-safe, so an entity value and a condition value that are both
        // null count as equal and pass EQUALS.
        if (Operator.EQUALS.equals(operator)) {
            if (!ObjectUtils.equals(valueFromBusinessEntity, valueFromCondition)) {
                Object conditionValueAsString = convertValueToUnivParameter(valueFromCondition, item, valueConverter, user.getLanguageCode());
                validationMessages.add(new ValidationMessage(propertyId, condition.getVariable().getTitleUniv(),
                        conditionValueAsString == null ? "wdp/entFilterValidation_EQUALS_noVal":"wdp/entFilterValidation_EQUALS", conditionValueAsString));
            }
        } else if (Operator.NOT_EQUALS.equals(operator)) {
            if (ObjectUtils.equals(valueFromBusinessEntity, valueFromCondition)) {
                Object conditionValueAsString = convertValueToUnivParameter(valueFromCondition, item, valueConverter, user.getLanguageCode());
                validationMessages.add(new ValidationMessage(propertyId, condition.getVariable().getTitleUniv(),
                        conditionValueAsString == null ? "wdp/entFilterValidation_NOT_EQUALS_noVal":"wdp/entFilterValidation_NOT_EQUALS", conditionValueAsString));
            }
        } else if (Operator.IS_NULL.equals(operator)) {
            // IS_NULL and IS_NOT_NULL look only at the converted entity value and ignore the
            // condition value.
            if (valueFromBusinessEntity != null) {
                validationMessages.add(new ValidationMessage(propertyId, condition.getVariable().getTitleUniv(), "wdp/entFilterValidation_IS_NULL"));
            }
        } else if (Operator.IS_NOT_NULL.equals(operator)) {
            if (valueFromBusinessEntity == null) {
                validationMessages.add(new ValidationMessage(propertyId, condition.getVariable().getTitleUniv(), "wdp/entFilterValidation_IS_NOT_NULL"));
            }
        } else if (Operator.CONTAINS.equals(operator)) {
            validateContainsOperation(valueFromBusinessEntity, valueFromCondition, condition, validationMessages);
        } else if (Operator.NOT_CONTAINS.equals(operator)) {
            validateNotContainsOperation(valueFromBusinessEntity, valueFromCondition, condition, validationMessages);
        } else if (Operator.LESS_THEN.equals(operator) || Operator.LESS_THEN_EQUALS.equals(operator) ||
                   Operator.GREATER_THEN.equals(operator) || Operator.GREATER_THEN_EQUALS.equals(operator)) {
            // A null condition value disables the comparison operators entirely. A null entity
            // value is reported with the IS_NOT_NULL key instead of the comparison key.
            if (valueFromCondition != null) {
                if (valueFromBusinessEntity == null) {
                    validationMessages.add(new ValidationMessage(propertyId, condition.getVariable().getTitleUniv(), "wdp/entFilterValidation_IS_NOT_NULL"));
                } else {
                    // Both values must be mutually Comparable after conversion. compareTo is
                    // called on the entity value, so a positive result means the entity value is
                    // larger.
                    int compareResult = ((Comparable) valueFromBusinessEntity).compareTo(valueFromCondition);
                    if (Operator.LESS_THEN.equals(operator)) {
                        // LESS_THEN fails when the entity value is greater than or equal to the
                        // condition value. For example, entity 5 against condition 5 gives 0,
                        // which produces a message.
                        if (compareResult >= 0) {
                            Object conditionValueAsString = convertValueToUnivParameter(valueFromCondition, item, valueConverter, user.getLanguageCode());
                            validationMessages.add(new ValidationMessage(propertyId, condition.getVariable().getTitleUniv(),
                                    conditionValueAsString == null ? "wdp/entFilterValidation_LESS_THAN_noVal":"wdp/entFilterValidation_LESS_THAN", conditionValueAsString));
                        }
                    } else if (Operator.LESS_THEN_EQUALS.equals(operator)) {
                        // LESS_THEN_EQUALS fails only when the entity value is strictly greater.
                        // For example, 5 against 5 gives 0 and passes.
                        if (compareResult > 0) {
                            Object conditionValueAsString = convertValueToUnivParameter(valueFromCondition, item, valueConverter, user.getLanguageCode());
                            validationMessages.add(new ValidationMessage(propertyId, condition.getVariable().getTitleUniv(),
                                    conditionValueAsString == null ? "wdp/entFilterValidation_LESS_EQ_noVal":"wdp/entFilterValidation_LESS_EQ", conditionValueAsString));
                        }
                    } else if (Operator.GREATER_THEN.equals(operator)) {
                        // GREATER_THEN fails when the entity value is less than or equal to the
                        // condition value. For example, 3 against 3 fails.
                        if (compareResult <= 0) {
                            Object conditionValueAsString = convertValueToUnivParameter(valueFromCondition, item, valueConverter, user.getLanguageCode());
                            validationMessages.add(new ValidationMessage(propertyId, condition.getVariable().getTitleUniv(),
                                    conditionValueAsString == null ? "wdp/entFilterValidation_GREATER_noVal":"wdp/entFilterValidation_GREATER", conditionValueAsString));
                        }
                    } else if (Operator.GREATER_THEN_EQUALS.equals(operator)) {
                        // GREATER_THEN_EQUALS fails only when the entity value is strictly
                        // smaller.
                        if (compareResult < 0) {
                            Object conditionValueAsString = convertValueToUnivParameter(valueFromCondition, item, valueConverter, user.getLanguageCode());
                            validationMessages.add(new ValidationMessage(propertyId, condition.getVariable().getTitleUniv(),
                                    conditionValueAsString == null ? "wdp/entFilterValidation_GREATER_EQ_noVal":"wdp/entFilterValidation_GREATER_EQ", conditionValueAsString));
                        }
                    }
                }
            }
        } else if (operator != null) {
            // A null operator falls through with no message, while an unknown non-null operator
            // aborts validation.
            throw new UnsupportedOperationException("Unsupported operator '" + operator + "'!");
        }
    }

    @SuppressWarnings("unchecked")
    private void validateContainsOperation(Object valueFromBusinessEntity, Object valueFromCondition, Condition condition,
            List<ValidationMessage> validationMessages) {
        // For a collection condition, an entity collection must hold every condition element, a
        // single entity value must be one of the condition values, and a null entity value always
        // fails. For example, condition [A,B] against entity [A] misses B and produces a message.
        // Condition values that are neither a Collection nor a String are ignored.
        if (valueFromCondition != null) {
            if (valueFromCondition instanceof Collection) {
                boolean notContains = false;
                if (valueFromBusinessEntity == null) {
                    notContains = true;
                } else if (valueFromBusinessEntity instanceof Collection) {
                    for (Object value : (Collection<?>)valueFromCondition) {
                        if (!((Collection<?>)valueFromBusinessEntity).contains(value)) {
                            notContains = true;
                            break;
                        }
                    }
                } else if (!((Collection<?>)valueFromCondition).contains(valueFromBusinessEntity)) { //ekkor az entitas erteke nem lehet egy lista
                    notContains = true;
                }
                if (notContains) {
                    validationMessages.add(new ValidationMessage(condition.getVariable().getName(), condition.getVariable().getTitleUniv(),
                            "wdp/entFilterValidation_CONTAINS_noVals"));
                }
            } else if (valueFromCondition instanceof String) {
                // An empty condition string never fails. Otherwise the entity value must contain
                // the string as a substring, and a null entity value fails.
                if (!"".equals(valueFromCondition) && (valueFromBusinessEntity == null ||
                    !StringUtils.contains((String)valueFromBusinessEntity, (String)valueFromCondition))) {
                    validationMessages.add(new ValidationMessage(condition.getVariable().getName(), condition.getVariable().getTitleUniv(),
                            "wdp/entFilterValidation_CONTAINS", valueFromCondition));
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void validateNotContainsOperation(Object valueFromBusinessEntity, Object valueFromCondition, Condition condition,
            List<ValidationMessage> validationMessages) {
        // For a collection condition, the check fails if any condition element is in the entity
        // collection, or if a single entity value is among the condition values. A null entity
        // value always passes. For example, condition [A,B] against entity [C,B] finds B and
        // produces a message.
        if (valueFromCondition != null) {
            if (valueFromCondition instanceof Collection) {
                boolean contains = false;
                if (valueFromBusinessEntity instanceof Collection) {
                    for (Object value : (Collection<?>)valueFromCondition) {
                        if (((Collection<?>)valueFromBusinessEntity).contains(value)) {
                            contains = true;
                            break;
                        }
                    }
                } else if (valueFromBusinessEntity != null) {
                    contains = ((Collection<?>)valueFromCondition).contains(valueFromBusinessEntity);
                }
                if (contains) {
                    validationMessages.add(new ValidationMessage(condition.getVariable().getName(), condition.getVariable().getTitleUniv(),
                            "wdp/entFilterValidation_NOTCONT_noVals"));
                }
            } else if (valueFromCondition instanceof String) {
                // Only a String entity value that contains a non-empty condition string fails. A
                // null or non-String entity value passes.
                if (valueFromBusinessEntity instanceof String &&
                    !"".equals(valueFromCondition) &&
                    StringUtils.contains((String)valueFromBusinessEntity, (String)valueFromCondition)) {
                    validationMessages.add(new ValidationMessage(condition.getVariable().getName(), condition.getVariable().getTitleUniv(),
                            "wdp/entFilterValidation_NOTCONT", valueFromCondition));
                }
            }
        }
    }

    /**
     * lekeri egy adott entitashoz a megadott entity filter feltetelben szereplo property-t
     * kulon figyelve az esetleges kapcsolatokat!
     *
     * @param businessEntity a vizsgalt entitas
     * @param propertyId a feltetelben szereplo property id
     * @param variableTitleUniv az elem feliratanak lokalizacios kulcsa
     * @param validationMessages az esetleges uzeneteket ide adja vissza
     * @return az entitashoz tartozo jelenlegi ertek (null, ha nincs)
     */
    private Object getValueFromBusinessEntity(BusinessEntityHolder<?> businessEntity, String propertyId, String variableTitleUniv, List<ValidationMessage> validationMessages) {
        // Walks the dot-separated path one segment at a time, using each result as the base for
        // the next segment. For "partner.address.city" with a null partner, a message is added for
        // the path "partner" and the walk stops. A null at the last segment is simply returned as
        // the value.
        Object actualEntity = businessEntity;

        String[] splittedPropertyIds = propertyId.split("\\.");
        for (int i = 0; i < splittedPropertyIds.length; i++) {
            actualEntity = FilterUtil.getValue(actualEntity, splittedPropertyIds[i]);
            if (actualEntity == null && i < splittedPropertyIds.length - 1) { //ha meg vannak gyermekelemei, de null
                // Rebuilds the path prefix up to and including the null segment, joined by dots
                // with no trailing dot, so the message points at the missing association.
                StringBuilder sb = new StringBuilder();
                for (int j = 0; j <= i; j++) {
                    sb.append(splittedPropertyIds[j]);
                    if (j < i) { //utolso al-elem utan nem kell "."
                        sb.append(".");
                    }
                }
                validationMessages.add(new ValidationMessage(sb.toString(), variableTitleUniv, "wdp/entFilterValidation_MISSING_ASSOC"));
                // This exception only signals validateCondition to skip the condition, because the
                // message has already been recorded.
                throw new PropertyValueNotReachableException();
            }
            // An unloaded audited entity is loaded before the next segment is read, so FilterUtil
            // sees its fields. This also applies to the final value.
            if (actualEntity instanceof AuditedEntity && !BusinessEntityUtils.isLoaded(actualEntity)) {
                actualEntity = businessEntityManager.loadEntity((AuditedEntity)actualEntity);
            }
        }
        return actualEntity;
    }

    /**
     * Without a converter, the entity value is compared as it is.
     */
    private Object converValueFromBusinessEntity(Object valueFromBusinessEntity, Operator operator, BusinessEntityDescriptorItem item, EntityFilterValidatorValueConverter converter) {
        if (converter == null) {
            return valueFromBusinessEntity;
        }
        return converter.converValueFromBusinessEntity(valueFromBusinessEntity, operator, item);
    }

    /**
     * Without a converter, the raw condition value is used.
     */
    private Object getValueFromCondition(Condition condition, Operator operator, BusinessEntityDescriptorItem item, EntityFilterValidatorValueConverter converter) {
        if (converter == null) {
            return condition.getValue();
        }
        return converter.getValueFromCondition(condition, operator, item);
    }
    
    /**
     * Splits on every comma and strips at most one leading and one trailing double quote from each
     * piece, with no trimming. The set collapses duplicates, so the input with the pieces "a"
     * (quoted), "b" (quoted) and a unquoted gives {a, b}. A space after a comma keeps its quote:
     * the piece space-quote-b-quote becomes space-quote-b.
     */
    public static Set<String> splitStringList(String list) {
        Set<String> strings = new HashSet<String>();
        String decorator = "\"";
        String[] splitted = list.split(",");
        for (String s : splitted) {
            if (s.startsWith(decorator)) {
                s = s.substring(1);
            }
            if (s.endsWith(decorator)) {
                s = s.substring(0, s.length() - 1);
            }
            strings.add(s);
        }
        return strings;
    }
    
    /**
     * A null result tells the caller to pick the _noVal message key, which takes no value
     * parameter.
     */
    private Object convertValueToUnivParameter(Object value, BusinessEntityDescriptorItem item, EntityFilterValidatorValueConverter converter, String language) {
        if (converter == null) {
            return null;
        }
        return converter.convertValueToUnivParameter(value, item, language);
    }

    /**
     * An unchecked, private signal used only between getValueFromBusinessEntity and
     * validateCondition. It carries no message.
     */
    private static class PropertyValueNotReachableException extends RuntimeException {
        
    }
}
