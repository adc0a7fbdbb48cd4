/*
 * Full contract a field type implements on top of FieldTypeProviderBasics. It covers building item
 * descriptors, converting values to and from strings and export values, and taking part in
 * decision-table variables and filter expressions. It also supplies display names, defaults and
 * possible values. Conversion methods signal failure with ValueConversionException. The two nested
 * enums are the arguments that select the ordering mode for isOrderingDisabled and the origin for
 * canExistAsDynamicField.
 */
package hu.pridatra.webdp.api.fieldtypeprovider;

import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.data.valueconverter.ValueConversionException;
import hu.pridatra.webdp.api.data.valueconverter.ValueConverter;
import hu.pridatra.webdp.api.entityFilter.EntityFilterValidatorValueConverter;
import hu.pridatra.webdp.api.listcontentexport.AbstractExportContext;
import hu.pridatra.webdp.api.listcontentexport.ListExportPropertyValue;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.descriptor.ItemDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.component.pivot.CalculationType;
import hu.pridatra.webdp.model.rule.decisiontable.model.BusinessEntityDescriptorItemVariable;
import hu.pridatra.webdp.model.rule.decisiontable.model.Condition;
import hu.pridatra.webdp.model.rule.decisiontable.model.Operator;
import hu.pridatra.webdp.model.rule.decisiontable.model.Variable;
import hu.pridatra.webdp.model.rule.decisiontable.model.VariableType;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.context.WebdpConversionContext;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface FieldTypeProvider extends FieldTypeProviderBasics {

    /**
     * The manager declares a method with the same parameters under the name createItemDescriptor.
     */
    ItemDescriptor createItemDescriptorDescriptor(BusinessEntityDescriptor businessEntityDescriptor, BusinessEntityDescriptorItem item);

    /**
     * Takes the origin as an argument, so the answer can differ between descriptor fields and
     * system properties.
     */
    boolean canExistAsDynamicField(FieldOrigin fieldOrigin);

    ValueConverter getValueConverter();

    boolean isUseable();

    /**
     * Parses a stored string for the given item, and reports a string it cannot convert through
     * ValueConversionException.
     */
    Object fieldValueFromString(String value, BusinessEntityDescriptorItem item) throws ValueConversionException;

    /**
     * Receives a property name and a conversion context besides the item, so one field value can
     * be rendered per property.
     */
    String convertPropertyValueToString(Object value, BusinessEntityDescriptorItem item,
                                        String propertyName, WebdpConversionContext context) throws ValueConversionException;

    /**
     * Accepts only Serializable values and takes the export type, so a field can give a different
     * export value for each ExportType.
     */
    ListExportPropertyValue getListExportValue(Serializable value, BusinessEntityDescriptorItem item,
                                               String propertyName, WebdpConversionContext context, AbstractExportContext.ExportType exportType) throws ValueConversionException;

    /**
     * Returning the most fit variable type for current field type.
     */
    VariableType getDefaultVariableTypeForFieldType(BusinessEntityDescriptorItem businessEntityDescriptorItem);

    /**
     * Like getDefaultVariableTypeForFieldType above, this works from the descriptor item rather
     * than a type key.
     */
    BusinessEntityDescriptorItemVariable createNewVariable(BusinessEntityDescriptorItem businessEntityDescriptorItem);

    boolean isMultiSelectOperator(BusinessEntityDescriptorItem businessEntityDescriptorItem, Variable variable, Operator operator);

    /**
     * Takes no argument here, while the manager's form is given an assignable-from field type.
     */
    EntityFilterValidatorValueConverter createEntityFilterValidatorValueConverter();

    /**
     * Builds the filter expression and its parameters for the given condition.
     */
    Pair<Expression, Map<String, Object>> createFilterExpression(BusinessEntityDescriptorItem item, Condition condition, String parameterName);

    /**
     * Does field value translate to user friendly name
     *
     * @param fieldName
     * @param value
     * @param fieldTypeId
     * @return String
     */
    String getDisplayName(String fieldName, Object value, String fieldTypeId, BusinessEntityHolder<?> entity);

    /**
     * Both default-value methods take a conversion context and can fail with
     * ValueConversionException.
     */
    Object getDefaultValue(BusinessEntityDescriptorItem item, WebdpConversionContext context) throws ValueConversionException;

    String convertToDefaultValue(BusinessEntityDescriptorItem item, WebdpConversionContext context, Object value) throws ValueConversionException;

    List<Object> getAllPossibleValues(BusinessEntityDescriptorItem item, String assignableFromTypeId);

    /**
     * Same inputs as convertPropertyValueToString, plus a CalculationType from the pivot model for
     * calculated values.
     */
    String convertCalculatedPropertyValueToString(Object value, BusinessEntityDescriptorItem item,
                                                  CalculationType calculationType,
                                                  String propertyName, WebdpConversionContext context) throws ValueConversionException;

    /**
     * Passed to isOrderingDisabled, so a type can allow sorting in memory but not in the query, or
     * the reverse.
     */
    public enum OrderingType {
        IN_MEMORY, QUERY
    }

    /**
     * Origin argument of canExistAsDynamicField.
     */
    public enum FieldOrigin {
        FIELD_DESCRIPTOR, SYSTEM_PROPERTY
    }
}
