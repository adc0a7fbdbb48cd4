/*
 * Routes field-type-specific operations to the FieldTypeProvider registered for the relevant field
 * type, as a stateless EJB exposed through both a local and a remote interface. Most methods first
 * check their arguments with Assert and then find the field type. It comes from the given
 * BusinessEntityDescriptorItem, or from an item loaded through the injected BusinessEntityManager
 * by id or by entity and property path. All arguments then go to the provider returned by
 * getProvider. getProvider reads the process-wide FieldTypeProviders registry, so the bean keeps
 * no per-call state besides the injected manager.
 */
package hu.pridatra.webdp.ejb.fieldtypeprovider;

import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.data.valueconverter.ValueConversionException;
import hu.pridatra.webdp.api.data.valueconverter.ValueConverter;
import hu.pridatra.webdp.api.entityFilter.EntityFilterValidatorValueConverter;
import hu.pridatra.webdp.api.fieldtypeprovider.AbstractFieldTypeProviderBasicsHelper;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProvider;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderBasics;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManagerRemote;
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
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.context.WebdpConversionContext;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

/**
 * Base implementation for {@link FieldTypeProviderManager}.
 *
 */
@Stateless
@Local(FieldTypeProviderManager.class)
@Remote(FieldTypeProviderManagerRemote.class)
public class FieldTypeProviderManagerBean extends AbstractFieldTypeProviderBasicsHelper<FieldTypeProvider> implements FieldTypeProviderManager {

    /**
     * Container-injected. Within this class it is used only where the caller supplies an item id
     * or a property path instead of an item, to load the descriptor item whose field type selects
     * the provider.
     */
    @EJB
    private BusinessEntityManager businessEntityManager;

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> getFieldTypes() {
        // The registry builds a new HashSet of its keys on each call, so callers may modify the
        // returned set without changing which providers are registered.
        return FieldTypeProviders.getInstance().getFieldTypes();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ItemDescriptor createItemDescriptor(BusinessEntityDescriptor entityDescriptor, BusinessEntityDescriptorItem item) {
        // Arguments are checked before item.getFieldType() is read, so a null item fails with this
        // assertion message rather than a NullPointerException during provider lookup.
        Assert.notNull(entityDescriptor, "entityDescriptor must be not null!");
        Assert.notNull(item, "item must be not null!");

        // The provider is chosen by the item's field type; a type with no registered provider ends
        // in the BaseException thrown by getProvider.
        return getProvider(item.getFieldType()).createItemDescriptorDescriptor(entityDescriptor, item);
    }

    public boolean canExistAsDynamicField(final String fieldType, final FieldTypeProvider.FieldOrigin fieldOrigin) {
        // Takes the field type key directly, so no descriptor item is needed; a null or empty key
        // is rejected by the registry's hasText assertion inside getProvider.
        return getProvider(fieldType).canExistAsDynamicField(fieldOrigin);
    }

    public ValueConverter getValueConverter(final String fieldType) {
        return getProvider(fieldType).getValueConverter();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUseable(String key) {
        return getProvider(key).isUseable();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object fieldValueFromString(String stringValue, final BusinessEntityDescriptorItem item) throws ValueConversionException {
        Assert.notNull(item, "item must be not null!");
        // stringValue is passed on unchecked, so whether null or empty text is accepted is left to
        // the selected provider.
        return getProvider(item.getFieldType()).fieldValueFromString(stringValue, item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertPropertyValueToString(Object fieldValue, String businessEntityDescriptorItemId,
                                                      String mainEntityDescriptorId, WebdpConversionContext context) throws ValueConversionException {
        // Only the id is required; fieldValue and mainEntityDescriptorId are not checked here and
        // go to the provider as received.
        Assert.notNull(businessEntityDescriptorItemId, "item must be not null!");
        Assert.notNull(context, "context must be not null!");
        // The context's language code must be set as well, although this method does not read it
        // itself.
        Assert.notNull(context.getLanguageCode(), "language must be not null!");

        // Loads the full descriptor item by id. Its field type picks the provider, and the
        // provider receives the loaded item, not the id.
        BusinessEntityDescriptorItem businessEntityDescriptorItem = getBusinessEntityManager().getBusinessEntityDescriptorItemById(businessEntityDescriptorItemId);

        return getProvider(businessEntityDescriptorItem.getFieldType()).convertPropertyValueToString(fieldValue, businessEntityDescriptorItem,
                mainEntityDescriptorId, context);
    }

    public ListExportPropertyValue getListExportValue(Serializable fieldValue, BusinessEntityDescriptorItem item,
                                                                                 String mainEntityDescriptorId, WebdpConversionContext context,
                                                                                 AbstractExportContext.ExportType exportType) throws ValueConversionException {
        Assert.notNull(item, "item must be not null!");
        Assert.notNull(context, "context must be not null!");
        Assert.notNull(context.getLanguageCode(), "language must be not null!");
        // This variant already has the item, so unlike convertPropertyValueToString no
        // BusinessEntityManager lookup is made; all four checks must pass before the provider is
        // consulted.
        Assert.notNull(exportType, "exportType must be not null!");

        return getProvider(item.getFieldType()).getListExportValue(fieldValue, item, mainEntityDescriptorId, context, exportType);
    }

    public VariableType getDefaultVariableTypeForFieldType(BusinessEntityDescriptorItem item) {
        Assert.notNull(item, "item must be not null!");
        return getProvider(item.getFieldType()).getDefaultVariableTypeForFieldType(item);
    }

    public BusinessEntityDescriptorItemVariable createNewVariable(final BusinessEntityDescriptorItem item) {
        Assert.notNull(item, "item must be not null!");
        return getProvider(item.getFieldType()).createNewVariable(item);
    }

    public boolean isMultiSelectOperator(final BusinessEntityDescriptorItem item, final Variable variable, final Operator operator) {
        Assert.notNull(item, "item must be not null!");
        Assert.notNull(variable, "variable must be not null!");
        Assert.notNull(operator, "operator must be not null!");
        // All three arguments are required, and the decision itself rests entirely with the
        // provider for the item's field type.
        return getProvider(item.getFieldType()).isMultiSelectOperator(item, variable, operator);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EntityFilterValidatorValueConverter createEntityFilterValidatorValueConverter(final String fieldType) {
        return getProvider(fieldType).createEntityFilterValidatorValueConverter();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Pair<Expression, Map<String, Object>> createFilterExpression(final BusinessEntityDescriptorItem item, final Condition condition,
                                                                       final String parameterPrefix) {
        Assert.notNull(item, "item must be not null!");
        Assert.notNull(condition, "condition must be not null!");
        // The prefix must be non-empty as well: hasText fails both for null and for zero-length
        // text.
        Assert.hasText(parameterPrefix, "parameterPrefix is null or has zero length!");
        return getProvider(item.getFieldType()).createFilterExpression(item, condition, parameterPrefix);
    }

    public String getDisplayName(String propertyId, Object propertyValue, String langCode, BusinessEntityHolder<?> entityHolder) {
        // Two lookups are made: first the descriptor of the entity held by entityHolder, then the
        // item at propertyId within it, whose field type picks the provider. The provider still
        // receives the raw propertyId and holder, not the resolved item.
        BusinessEntityDescriptor businessEntity = businessEntityManager.getBusinessEntity(entityHolder);
        BusinessEntityDescriptorItem item = businessEntityManager.getBusinessEntityItemByPath(businessEntity, propertyId);
        return getProvider(item.getFieldType()).getDisplayName(propertyId, propertyValue, langCode, entityHolder);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getDefaultValue(BusinessEntityDescriptorItem item, WebdpConversionContext context) throws ValueConversionException {
        Assert.notNull(item, "item must be not null!");
        Assert.notNull(context, "context must be not null!");
        return getProvider(item.getFieldType()).getDefaultValue(item, context);
    }

    /**
     * getDefaultValue above yields the default as an object, while this method hands the provider
     * a given default value and returns a String; both dispatch on the item's field type.
     */
    public String convertToDefaultValue(BusinessEntityDescriptorItem item, WebdpConversionContext context, Object defaultValue) throws ValueConversionException {
        Assert.notNull(item, "item must be not null!");
        Assert.notNull(context, "context must be not null!");
        return getProvider(item.getFieldType()).convertToDefaultValue(item, context, defaultValue);
    }

    public List<Object> getAllPossibleValues(BusinessEntityDescriptorItem item, String language) {
        Assert.notNull(item, "item must be not null!");
        // Here the language is required as a plain code rather than through a conversion context.
        Assert.notNull(language, "language must be not null!");
        return getProvider(item.getFieldType()).getAllPossibleValues(item, language);
    }

    public String convertCalculatedPropertyValueToString(Object fieldValue, String businessEntityDescriptorItemId, CalculationType calculationType, String mainEntityDescrId, WebdpConversionContext context) throws ValueConversionException {
        Assert.notNull(businessEntityDescriptorItemId, "businessEntityDescriptorItemId must be not null!");
        // Only the id and calculation type are checked; context and mainEntityDescrId are passed
        // through as received.
        Assert.notNull(calculationType, "calculationType must be not null!");

        BusinessEntityDescriptorItem item = getBusinessEntityManager().getBusinessEntityDescriptorItemById(businessEntityDescriptorItemId);
        return getProvider(item.getFieldType()).convertCalculatedPropertyValueToString(fieldValue, item, calculationType, mainEntityDescrId, context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldTypeProviderBasics.ALIGNMENT getColumnAlignment(BusinessEntityDescriptorItem item) {
        Assert.notNull(item, "item must be not null!");
        // The provider's getColumnAlignment takes no item, so alignment is determined by the field
        // type alone.
        return getProvider(item.getFieldType()).getColumnAlignment();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldTypeProvider getProvider(String key) {
        // The registry asserts that the key has text, so a null or empty key fails there before
        // the null check below is reached.
        FieldTypeProvider provider = FieldTypeProviders.getInstance().getFieldTypeProvider(key);
        // A missing provider becomes a BaseException naming the key, so each dispatching method
        // above either gets a provider or fails and never proceeds with null.
        if (provider == null) {
            throw new BaseException("FieldTypeProvider " + key + " not found!");
        }
        return provider;
    }

    /**
     * Used by convertPropertyValueToString and convertCalculatedPropertyValueToString in place of
     * the field, so overriding it changes the manager those two methods load items from.
     */
    protected BusinessEntityManager getBusinessEntityManager() {
        return businessEntityManager;
    }
}
