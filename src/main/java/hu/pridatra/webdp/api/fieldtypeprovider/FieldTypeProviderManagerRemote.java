/*
 * Manager-level field type contract that callers use with a type key, an item or a visual field
 * configuration, instead of holding a provider themselves. Many methods mirror FieldTypeProvider
 * but identify the type differently. For example, canExistAsDynamicField and isUseable take a key,
 * and createEntityFilterValidatorValueConverter takes an assignable-from type. The validation and
 * lookup methods share their signatures with AbstractFieldTypeProviderBasicsHelper. Four lookups
 * carry the Cacheable marker.
 */
package hu.pridatra.webdp.api.fieldtypeprovider;

import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.businessentity.fieldvalidator.Validator;
import hu.pridatra.webdp.api.data.valueconverter.ValueConversionException;
import hu.pridatra.webdp.api.data.valueconverter.ValueConverter;
import hu.pridatra.webdp.api.entityFilter.EntityFilterValidatorValueConverter;
import hu.pridatra.webdp.api.listcontentexport.AbstractExportContext;
import hu.pridatra.webdp.api.listcontentexport.ListExportPropertyValue;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.VisualFieldConfiguration;
import hu.pridatra.webdp.model.businessentity.field.descriptor.ItemDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.component.pivot.CalculationType;
import hu.pridatra.webdp.model.rule.decisiontable.model.BusinessEntityDescriptorItemVariable;
import hu.pridatra.webdp.model.rule.decisiontable.model.Condition;
import hu.pridatra.webdp.model.rule.decisiontable.model.Operator;
import hu.pridatra.webdp.model.rule.decisiontable.model.Variable;
import hu.pridatra.webdp.model.rule.decisiontable.model.VariableType;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.context.WebdpConversionContext;
import hu.pridatra.webdp.util.context.WebdpValidationContext;
import hu.pridatra.webdp.util.ejb.Cacheable;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface FieldTypeProviderManagerRemote {

    /**
     * Returns all fieldtype names that can be defined currently in Fieldtype Manager
     *
     * @return Set<String>
     */
    Set<String> getFieldTypes();

    /**
     * get the display name of the given field value.
     *
     * @param fieldName
     * @param fieldTypeId
     * @param value
     * @param currentBusinessEntity
     * @return
     */
    String getDisplayName(String fieldName, Object value, String fieldTypeId, BusinessEntityHolder<?> currentBusinessEntity);

    /**
     * Same signature as the helper's method, which asks the provider found for fieldType.
     */
    String getUniversalLanguageId(String fieldType);

    /**
     * Returns the class java type for the given item
     *
     * @param item
     * @return Class
     */
    @Cacheable
    Class<?> getFieldJavaType(BusinessEntityDescriptorItem item);

    /**
     * Same parameters as FieldTypeProvider's createItemDescriptorDescriptor, under a shorter name.
     */
    ItemDescriptor createItemDescriptor(BusinessEntityDescriptor businessEntityDescriptor, BusinessEntityDescriptorItem item);

    /**
     * Adds a field type key to the provider's parameters, so the caller names the type along with
     * the origin.
     */
    boolean canExistAsDynamicField(String fieldType, FieldTypeProvider.FieldOrigin fieldOrigin);

    /**
     * Looks the converter up by field type key, while the provider form takes no argument.
     */
    @Cacheable
    ValueConverter getValueConverter(String key);

    /**
     * Matches the helper's getValidators, which returns a list of at most one validator.
     */
    List<Validator> getValidators(VisualFieldConfiguration visualFieldConfiguration);

    /**
     * Returns true if the given list field can't be sorted
     *
     * @param item
     * @param orderingType
     * @return
     */
    @Cacheable
    boolean isOrderingDisabled(BusinessEntityDescriptorItem item, FieldTypeProvider.OrderingType orderingType);

    /**
     * Key-based form of the provider's isUseable.
     */
    boolean isUseable(String key);

    Object fieldValueFromString(String value, BusinessEntityDescriptorItem item) throws ValueConversionException;

    /**
     * Unlike the provider form, this takes a field type key instead of an item, so the conversion
     * has no item details to work with.
     */
    String convertPropertyValueToString(Object value, String fieldTypeKey, String propertyName, WebdpConversionContext context) throws ValueConversionException;

    /**
     * Same parameters as the provider's getListExportValue, including the export type.
     */
    ListExportPropertyValue getListExportValue(Serializable value, BusinessEntityDescriptorItem item,
                                               String propertyName, WebdpConversionContext context,
                                               AbstractExportContext.ExportType exportType) throws ValueConversionException;



    /**
     * Returning the most fit variable type for current field type.
     */
    VariableType getDefaultVariableTypeForFieldType(BusinessEntityDescriptorItem businessEntityDescriptorItem);

    BusinessEntityDescriptorItemVariable createNewVariable(BusinessEntityDescriptorItem businessEntityDescriptorItem);

    boolean isMultiSelectOperator(BusinessEntityDescriptorItem businessEntityDescriptorItem, Variable variable, Operator operator);

    /**
     * The provider's form takes no argument. Here the assignable-from field type is passed in.
     */
    EntityFilterValidatorValueConverter createEntityFilterValidatorValueConverter(String assignableFromFieldType);

    /**
     * Identical parameters to the provider's createFilterExpression.
     */
    Pair<Expression, Map<String, Object>> createFilterExpression(BusinessEntityDescriptorItem item, Condition condition, String parameterName);

    /**
     * Path-based form matching the helper, which resolves the item through the business entity
     * manager before asking the provider.
     */
    @Cacheable
    Class<?> getFieldJavaType(String businessEntityDescriptorId, String itemName);

    /**
     * Same parameters as the provider's getDefaultValue, with the same ValueConversionException
     * failure path.
     */
    Object getDefaultValue(BusinessEntityDescriptorItem item, WebdpConversionContext context) throws ValueConversionException;

    String convertToDefaultValue(BusinessEntityDescriptorItem item, WebdpConversionContext context, Object value) throws ValueConversionException;

    List<Object> getAllPossibleValues(BusinessEntityDescriptorItem item, String assignableFromTypeId);

    /**
     * Key-based like convertPropertyValueToString above, with the pivot CalculationType added.
     */
    String convertCalculatedPropertyValueToString(Object value, String fieldTypeKey, CalculationType calculationType, String propertyName, WebdpConversionContext context) throws ValueConversionException;

    /**
     * Matches the helper's validateField, which returns the first non-null validator result, or
     * null.
     */
    ValidationResult validateField(BusinessEntityHolder entity, VisualFieldConfiguration config, WebdpValidationContext context);

    /**
     * Matches the helper's validateValue, where a null configuration yields null.
     */
    ValidationResult validateValue(Object value, VisualFieldConfiguration config, WebdpValidationContext context);

    /**
     * Matches the helper's validateFields: one result per failing configuration, in input order,
     * and empty when all pass.
     */
    List<ValidationResult> validateFields(BusinessEntityHolder entity, List<VisualFieldConfiguration> configs, WebdpValidationContext context);

    /**
     * Takes an item, while FieldTypeProviderBasics.getColumnAlignment takes no argument.
     */
    FieldTypeProviderBasics.ALIGNMENT getColumnAlignment(BusinessEntityDescriptorItem item);
}
