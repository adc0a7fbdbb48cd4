/*
 * Lets a field type reuse another registered provider's behaviour under its own key. A subclass
 * gives its own key through getKey and the key of the provider to delegate to through
 * getWrappedProviderFieldType, and every other operation is forwarded to that delegate. The
 * delegate is looked up in the FieldTypeProviders registry on first use and cached in the
 * instance. Before forwarding, most item-taking methods pass the item through getWrappedItem, so
 * the delegate receives an item carrying the delegate's own field type rather than the wrapper's.
 */
package hu.pridatra.webdp.ejb.fieldtypeprovider;

import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.businessentity.fieldvalidator.Validator;
import hu.pridatra.webdp.api.data.valueconverter.ValueConversionException;
import hu.pridatra.webdp.api.data.valueconverter.ValueConverter;
import hu.pridatra.webdp.api.entityFilter.EntityFilterValidatorValueConverter;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProvider;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderBasics;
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
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.context.WebdpConversionContext;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Base implementation of {@link FieldTypeProvider} to wrap another {@link FieldTypeProvider}.
 *
 */
public abstract class FieldTypeProviderWrapper implements FieldTypeProvider {

  /**
   * Cached delegate. It stays null until a getWrappedProvider call resolves it, and it remains
   * null after a failed resolution, so a later call tries again.
   */
  private FieldTypeProvider wrappedProvider;

  /**
   * Returns with the key of the wrapped {@link FieldTypeProvider}.
   * @return the key of the wrapped {@link FieldTypeProvider}
   */
  protected abstract String getWrappedProviderFieldType();

  /**
   * Returns with the wrapped {@link FieldTypeProvider}.
   * @return the wrapped {@link FieldTypeProvider}
   */
  protected FieldTypeProvider getWrappedProvider() {
    // The outer check skips locking once the delegate is cached; the inner check under the lock
    // keeps two threads that both saw null from each resolving it.
    if (wrappedProvider == null) {
      synchronized (this) {
        if (wrappedProvider == null) {
          // Resolution happens on first use rather than at construction because the registry
          // creates annotated providers with newInstance() while it is still being built, before
          // its INSTANCE field is assigned.
          String providerKey = getWrappedProviderFieldType();
          // A subclass that returns a null or empty key fails here with an assertion, before the
          // registry is consulted.
          Assert.hasText(providerKey, "The key of the wrapped " + FieldTypeProvider.class.getSimpleName() + " is null or has zero length!");
          wrappedProvider = FieldTypeProviders.getInstance().getFieldTypeProvider(providerKey);
          // The registry returns null for an unknown key, and this turns that into an assertion
          // failure naming the key; the field is left holding null.
          Assert.notNull(wrappedProvider, "Cannot find wrapped " + FieldTypeProvider.class.getSimpleName() + "'" + providerKey + "'!");
        }
      }
    }
    return wrappedProvider;
  }

  /**
   * Child classes must implement it and return with the key of this field type provider.
   */
  @Override
  public abstract String getKey();

  /**
   * {@inheritDoc}
   */
  @Override
  public String getUniversalLanguageId() {
    // Calls that take no item, like this one, are forwarded with their arguments unchanged.
    return getWrappedProvider().getUniversalLanguageId();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Class<?> getFieldJavaType(BusinessEntityDescriptorItem item) {
    // Item-taking calls pass the item through getWrappedItem so the delegate sees its own field
    // type on the item.
    return getWrappedProvider().getFieldJavaType(getWrappedItem(item));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ItemDescriptor createItemDescriptorDescriptor(BusinessEntityDescriptor entityDescriptor, BusinessEntityDescriptorItem item) {
    // Only the item is rewritten; the entity descriptor reaches the delegate as received.
    return getWrappedProvider().createItemDescriptorDescriptor(entityDescriptor, getWrappedItem(item));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean canExistAsDynamicField(final FieldTypeProvider.FieldOrigin fieldOrigin) {
    return getWrappedProvider().canExistAsDynamicField(fieldOrigin);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ValueConverter getValueConverter() {
    return getWrappedProvider().getValueConverter();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Validator getValidator() {
    return getWrappedProvider().getValidator();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isOrderingDisabled(BusinessEntityDescriptorItem item, FieldTypeProvider.OrderingType orderingType) {
    // orderingType is forwarded unchanged; only the item is adjusted.
    return getWrappedProvider().isOrderingDisabled(getWrappedItem(item), orderingType);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isUseable() {
    return getWrappedProvider().isUseable();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object fieldValueFromString(String stringValue, BusinessEntityDescriptorItem item) throws ValueConversionException {
    // The string is forwarded as is, so parsing rules belong entirely to the delegate.
    return getWrappedProvider().fieldValueFromString(stringValue, getWrappedItem(item));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String convertPropertyValueToString(Object fieldValue, BusinessEntityDescriptorItem item, String mainEntityDescriptorId, WebdpConversionContext context) throws ValueConversionException {
    return getWrappedProvider().convertPropertyValueToString(fieldValue, getWrappedItem(item), mainEntityDescriptorId, context);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ListExportPropertyValue getListExportValue(Serializable fieldValue, BusinessEntityDescriptorItem item,
                                                                              String mainEntityDescriptorId, WebdpConversionContext context,
                                                                              AbstractExportContext.ExportType exportType) throws ValueConversionException {
    // When called through FieldTypeProviderManagerBean, item, context, language code and export
    // type have already been asserted non-null there.
    return getWrappedProvider().getListExportValue(fieldValue, getWrappedItem(item), mainEntityDescriptorId, context, exportType);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public VariableType getDefaultVariableTypeForFieldType(BusinessEntityDescriptorItem item) {
    return getWrappedProvider().getDefaultVariableTypeForFieldType(getWrappedItem(item));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BusinessEntityDescriptorItemVariable createNewVariable(final BusinessEntityDescriptorItem item) {
    return getWrappedProvider().createNewVariable(getWrappedItem(item));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isMultiSelectOperator(final BusinessEntityDescriptorItem item, final Variable variable, final Operator operator) {
    // variable and operator are passed through untouched alongside the rewritten item.
    return getWrappedProvider().isMultiSelectOperator(getWrappedItem(item), variable, operator);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public EntityFilterValidatorValueConverter createEntityFilterValidatorValueConverter() {
    return getWrappedProvider().createEntityFilterValidatorValueConverter();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Pair<Expression, Map<String, Object>> createFilterExpression(BusinessEntityDescriptorItem item, Condition condition, String parameterPrefix) {
    // The delegate builds the expression and its value map from the rewritten item, so the result
    // follows the delegate's handling of its own field type.
    return getWrappedProvider().createFilterExpression(getWrappedItem(item), condition, parameterPrefix);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayName(String propertyId, Object propertyValue, String langCode, BusinessEntityHolder<?> entityHolder) {
    // No item parameter exists here, so propertyId and entityHolder reach the delegate unchanged.
    return getWrappedProvider().getDisplayName(propertyId, propertyValue, langCode, entityHolder);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object getDefaultValue(BusinessEntityDescriptorItem item, WebdpConversionContext context) throws ValueConversionException {
    return getWrappedProvider().getDefaultValue(getWrappedItem(item), context);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String convertToDefaultValue(BusinessEntityDescriptorItem item, WebdpConversionContext context, Object defaultValue) throws ValueConversionException {
    return getWrappedProvider().convertToDefaultValue(getWrappedItem(item), context, defaultValue);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<Object> getAllPossibleValues(BusinessEntityDescriptorItem item, String language) {
    // This method forwards the item without getWrappedItem, so the delegate receives it with the
    // wrapper's field type still set.
    return getWrappedProvider().getAllPossibleValues(item, language);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String convertCalculatedPropertyValueToString(Object fieldValue, BusinessEntityDescriptorItem item, CalculationType calculationType, String mainEntityDescrId, WebdpConversionContext context) throws ValueConversionException {
    // This method also forwards the caller's item without rewriting its field type.
    return getWrappedProvider().convertCalculatedPropertyValueToString(fieldValue, item, calculationType, mainEntityDescrId, context);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public FieldTypeProviderBasics.ALIGNMENT getColumnAlignment() {
    // Alignment comes from the delegate, so the wrapper shows the same column alignment as the
    // provider it wraps.
    return getWrappedProvider().getColumnAlignment();
  }

  /**
   * Returns with the wrapped {@link BusinessEntityDescriptorItem}. If the field type of the wrapped {@link FieldTypeProvider} and the field type of the item
   * are different, then this method creates a copy of the item with a changed field type.
   * @param item the wrapped {@link BusinessEntityDescriptorItem}
   * @return the original item, or the copy of the original item
   */
  protected BusinessEntityDescriptorItem getWrappedItem(BusinessEntityDescriptorItem item) {
    // A null item is returned as null without calling getWrappedProviderFieldType.
    if (item != null) {
      // No copy is made when the types already match or the wrapped key is null. For example, an
      // item of type "A" with wrapped type "B" yields a new item of type "B", while with wrapped
      // type "A" the same instance is returned.
      if (getWrappedProviderFieldType() != null && !getWrappedProviderFieldType().equals(item.getFieldType())) {
        // create a copy of the item and change the field type to the field type of the wrapped provider
        BusinessEntityDescriptorItem copiedItem = new BusinessEntityDescriptorItem(item);
        // Only the new item's field type is set, so the caller's item keeps its original type.
        copiedItem.setFieldType(getWrappedProviderFieldType());
        return copiedItem;
      }
    }
    // Reached for null items and for items whose field type needs no change.
    return item;
  }
}
