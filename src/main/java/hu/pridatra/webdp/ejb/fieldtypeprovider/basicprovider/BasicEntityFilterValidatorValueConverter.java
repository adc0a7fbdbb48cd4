/*
 * Converts values for entity filter validation of the basic field types.
 * converValueFromBusinessEntity normalises a value read from an entity: a relation becomes its id,
 * an enum code base becomes its name, and a multi-select string becomes a list for CONTAINS
 * operators. getValueFromCondition prepares the matching side from a decision table condition,
 * expanding list strings for CONTAINS and NOT_CONTAINS into sets of entity descriptor ids with
 * their children, code element reference names, or state reference names.
 * convertValueToUnivParameter renders a value for display as text, a UnivParameter for booleans, a
 * formatted date or a localised number. Services come from EJBHelper on each call, and the class
 * keeps no state.
 */
package hu.pridatra.webdp.ejb.fieldtypeprovider.basicprovider;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.data.valueconverter.NumberValueConverter;
import hu.pridatra.webdp.api.data.valueconverter.ValueConversionException;
import hu.pridatra.webdp.api.entityFilter.EntityFilterValidatorValueConverter;
import hu.pridatra.webdp.api.statemachine.StateEntityDataManager;
import hu.pridatra.webdp.api.univ.UnivParameter;
import hu.pridatra.webdp.ejb.entityFilter.EntityFilterValidator;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.Identifiable;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DateFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DateResolution;
import hu.pridatra.webdp.model.rule.decisiontable.model.Condition;
import hu.pridatra.webdp.model.rule.decisiontable.model.Operator;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.context.WebdpConversionContext;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Basic {@link hu.pridatra.webdp.api.entityFilter.EntityFilterValidatorValueConverter} implementation
 */
public class BasicEntityFilterValidatorValueConverter implements EntityFilterValidatorValueConverter {

    /**
     * Field types are compared by enum name because the item stores its type as a string. Null
     * values and unmatched types are returned unchanged.
     */
    @Override
    public Object converValueFromBusinessEntity(Object value, Operator operator, BusinessEntityDescriptorItem item) {
        if (value != null) {
            if (FieldType.RelationField.name().equals(item.getFieldType())) {
                // Relation -> ID (String)
                if (value instanceof Identifiable) {
                    // Relation values that are not Identifiable pass through as they are.
                    value = ((Identifiable) value).getId();
                }
            } else if (FieldType.MultiselectCodeBaseField.name().equals(item.getFieldType())) {
                // MultiselectCodebase value needs to be split into a list
                if (Operator.CONTAINS.equals(operator) || Operator.NOT_CONTAINS.equals(operator)) {
                    // Only the CONTAINS operators split the value, which must then be a String;
                    // other operators compare the raw string.
                    value = EntityFilterValidator.splitStringList((String) value);
                }
            } else if (FieldType.CodeBaseField.name().equals(item.getFieldType())) {
                // CodeBase -> ReferenceName (String)
                if (Enum.class.isAssignableFrom(value.getClass())) {
                    // Enumbased
                    value = ((Enum) value).name();
                }
            }
        }
        return value;
    }

    @Override
    public Object getValueFromCondition(Condition condition, final Operator operator, BusinessEntityDescriptorItem item) {
        Object value = condition.getValue();
        // An empty condition on a boolean field is treated as false, so it matches unset or false
        // values. For every other type, a null condition value returns null at once.
        if (value == null) {
            if (FieldType.BooleanField.name().equals(item.getFieldType())) {
                value = Boolean.FALSE;
            } else {
                return null;
            }
        }
        // Multi value
        if (Operator.CONTAINS.equals(operator) || Operator.NOT_CONTAINS.equals(operator)) {
            if (FieldType.BusinessEntityField.name().equals(item.getFieldType())) {
                // A set, so ids reached from several listed parents are kept once.
                final Set<String> entityDescriptorIds = new HashSet<>();
                final BusinessEntityManager businessEntityManager = EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
                // Parent identifiers
                for (String descrId : EntityFilterValidator.splitStringList((String) value)) {
                    // Each listed descriptor id is added together with all of its child ids, so
                    // naming a parent entity also matches its descendants.
                    entityDescriptorIds.add(descrId);
                    // Child identifiers
                    entityDescriptorIds.addAll(businessEntityManager.getAllChildIds(
                            businessEntityManager.getBusinessEntityByIdWithBusinessModule(descrId)
                    ));
                }
                value = entityDescriptorIds;
            } else if (FieldType.CodeBaseField.name().equals(item.getFieldType())) {
                // CodeElement id -> CodeElement reference name
                Set<String> codeElementReferenceNames = new HashSet<>();
                // If the item has no code base, the result is an empty set.
                final CodeBase codeBase = EJBHelper.getInstance().getEjb(CodeListManager.class).getCodeBaseByDescriptorItem(item);
                if (codeBase != null) {
                    for (String codeElementId : EntityFilterValidator.splitStringList((String) value)) {
                        // Linear search per id; ids that match no code element are dropped
                        // silently.
                        for (CodeElement codeElement : codeBase.getCodeElements()) {
                            if (codeElementId.equals(codeElement.getId())) {
                                // Found CodeElement
                                codeElementReferenceNames.add(codeElement.getReferenceName());
                                break;
                            }
                        }
                    }
                }
                value = codeElementReferenceNames;
            } else if (FieldType.MultiselectCodeBaseField.name().equals(item.getFieldType())) {
                // Split the value string as a java list
                value = EntityFilterValidator.splitStringList((String) value);
            } else if (FieldType.StateField.name().equals(item.getFieldType())) {
                // CodeElement id -> State reference name
                Set<String> stateReferenceNames = new HashSet<>();
                final StateEntityDataManager stateEntityDataManager = EJBHelper.getInstance().getEjb(StateEntityDataManager.class);
                for (String statetId : EntityFilterValidator.splitStringList((String) value)) {
                    // Unknown state ids are skipped rather than causing an error.
                    CodeElement state = stateEntityDataManager.getState(statetId);
                    if (state != null) {
                        stateReferenceNames.add(state.getReferenceName());
                    }
                }
                value = stateReferenceNames;
            }
        }

        return value;
    }

    @Override
    public Object convertValueToUnivParameter(Object value, BusinessEntityDescriptorItem item, String language) {
        // A null value yields a null parameter for every field type.
        if (value == null) {
            return null;
        }

        // Identifiers, integers and texts
        if (FieldType.IdentityField.name().equals(item.getFieldType())
                || FieldType.StringIdentityField.name().equals(item.getFieldType())
                || FieldType.KeyField.name().equals(item.getFieldType())
                || FieldType.IntegerNumberField.name().equals(item.getFieldType())
                || FieldType.LinkField.name().equals(item.getFieldType())
                || FieldType.StringField.name().equals(item.getFieldType())
                || FieldType.EmailField.name().equals(item.getFieldType())) {
            // For these types the plain toString result is used, with no formatting or
            // localisation.
            return value.toString();
        }

        // Boolean
        if (FieldType.BooleanField.name().equals(item.getFieldType())) {
            // Only Boolean.TRUE selects the first message key; false or any other value selects
            // the second.
            return Boolean.TRUE.equals(value) ?
                    new UnivParameter("wdp/1210", new Object[0]) :
                    new UnivParameter("wdp/1220", new Object[0]);
        }

        // Date
        if (FieldType.DateField.name().equals(item.getFieldType())) {
            // The resolution is read from the item's date descriptor and falls back to seconds
            // when the descriptor is missing, of another type, or has none. The value must be a
            // Date.
            DateResolution resolution = null;
            if (item.getDescriptor() instanceof DateFieldDescriptor) {
                resolution = ((DateFieldDescriptor) item.getDescriptor()).getResolution();
            }
            if (resolution == null) {
                resolution = DateResolution.SEC;
            }

            // A new formatter is built on each call from the resolution's pattern;
            // SimpleDateFormat uses the JVM default time zone.
            return new SimpleDateFormat(resolution.getDateFormat()).format((Date) value);
        }

        // Numbers
        if (FieldType.NumberField.name().equals(item.getFieldType())) {
            try {
                // Formatting uses the item's descriptor and a conversion context built from the
                // given language; any conversion failure is rethrown as BaseException.
                return new NumberValueConverter()
                        .convert(value, value.getClass(), String.class, item.getDescriptor(), new WebdpConversionContext(language)).toString();
            } catch (final ValueConversionException cce) {
                throw new BaseException("Cannot parse " + value.getClass().getName() + " to String!", cce);
            }
        } else if (FieldType.PercentageField.name().equals(item.getFieldType())) {
            // The stored fraction is scaled to percent before formatting. For example, 0.125
            // becomes 12.500, is formatted with the descriptor, and then gets " %" appended.
            BigDecimal num = ((BigDecimal) value).multiply(BigDecimal.valueOf(100L));
            try {
                return new NumberValueConverter()
                        .convert(num, BigDecimal.class, String.class, item.getDescriptor(), new WebdpConversionContext(language))
                        .toString().concat(" %");
            } catch (final ValueConversionException cce) {
                throw new BaseException("Cannot parse java.math.BigDecimal to String!", cce);
            }
        }
        // Field types not handled above, such as relations or code bases, produce null.
        return null;
    }
}
