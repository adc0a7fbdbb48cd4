/*
 * Dispatches field-type operations to the provider that a subclass resolves from a field type key,
 * and runs that provider's validator over fields and values. Each public method reads the field
 * type from its item or configuration, calls getProvider and delegates. The validation methods
 * wrap the provider's single validator in a list and return the first non-null result. Subclasses
 * supply the provider lookup and the business entity manager that resolves items by path.
 */
package hu.pridatra.webdp.api.fieldtypeprovider;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessentity.fieldvalidator.Validator;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.VisualFieldConfiguration;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.context.WebdpValidationContext;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractFieldTypeProviderBasicsHelper<T extends FieldTypeProviderBasics> {

    public String getUniversalLanguageId(String fieldType) {
        return getProvider(fieldType).getUniversalLanguageId();
    }

    public Class<?> getFieldJavaType(BusinessEntityDescriptorItem item) {
        Assert.notNull(item, "item must be not null!");
        return getProvider(item.getFieldType()).getFieldJavaType(item);
    }

    public Class<?> getFieldJavaType(String businessEntityDescriptorId, String itemName) {
        Assert.notNull(businessEntityDescriptorId, "businessEntityDescriptorId must be not null!");
        Assert.notNull(itemName, "itemName must be not null!");
        // Resolves the item through the subclass's entity manager and then reuses the item
        // overload. If the lookup yields null, that overload's assertion rejects it.
        BusinessEntityDescriptorItem item = getBusinessEntityManager().getBusinessEntityItemByPath(businessEntityDescriptorId, itemName);
        return getFieldJavaType(item);
    }

    /**
     * Builds a new list on each call, holding at most one validator: the provider's, or none when
     * the provider returns null.
     */
    public List<Validator> getValidators(VisualFieldConfiguration visualFieldConfiguration) {
        Assert.notNull(visualFieldConfiguration, "visualFieldConfiguration must be not null!");
        List<Validator> validators = new ArrayList<>();
        Validator val = getProvider(visualFieldConfiguration.getFieldType()).getValidator();
        if (val != null) {
            validators.add(val);
        }
        return validators;
    }

    public ValidationResult validateField(BusinessEntityHolder entity, VisualFieldConfiguration config, WebdpValidationContext context) {
        List<Validator> validators = getValidators(config);
        // getValidators as written never returns null, so this check only matters for a subclass
        // that overrides it.
        if (validators != null) {
            for (Validator fieldValidator : validators) {
                ValidationResult result = fieldValidator.validate(entity, config, context);
                // The first non-null result wins and stops the loop. Null comes back only when no
                // validator reported anything.
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    public List<ValidationResult> validateFields(BusinessEntityHolder entity, List<VisualFieldConfiguration> configs, WebdpValidationContext context) {
        List<ValidationResult> validationResults = Lists.newArrayList();
        // configs must not be null. Results keep the order of the configs, and fields with no
        // result leave no entry, so an input where every field passes yields an empty list.
        for (VisualFieldConfiguration config : configs) {
            ValidationResult validationResult = validateField(entity, config, context);
            if (validationResult != null) {
                validationResults.add(validationResult);
            }
        }
        return validationResults;
    }

    public ValidationResult validateValue(Object value, VisualFieldConfiguration config, WebdpValidationContext context) {
        // Unlike validateField, this accepts a null configuration and answers null instead of
        // reaching the assertion in getValidators.
        if (config == null) {
            return null;
        }
        List<Validator> validators = getValidators(config);
        if (validators != null) {
            for (Validator validator : validators) {
                ValidationResult result = validator.validateValue(value, config, context);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    public boolean isOrderingDisabled(BusinessEntityDescriptorItem item, FieldTypeProvider.OrderingType orderingType) {
        Assert.notNull(item, "item must be not null!");
        Assert.notNull(orderingType, "orderingType must be not null!");
        return getProvider(item.getFieldType()).isOrderingDisabled(item, orderingType);
    }

    /**
     * Maps a field type key to its provider, and every public method here depends on it.
     */
    public abstract T getProvider(String fieldType);

    protected abstract BusinessEntityManager getBusinessEntityManager();

}
