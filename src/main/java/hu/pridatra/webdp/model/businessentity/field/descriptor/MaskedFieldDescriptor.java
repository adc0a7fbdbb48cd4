/*
 * Describes a text field entered through an input mask, with an optional regular expression and
 * error message for validation, plus suggestion settings: a show flag, a suggestion value, and a
 * dynamic entity mapping with one of its items. Plain getters and setters expose each value; copy
 * and equals/hashCode work over exactly these seven fields and take no ItemDescriptor state into
 * account.
 */
package hu.pridatra.webdp.model.businessentity.field.descriptor;

import com.google.common.base.Objects;

import hu.pridatra.webdp.model.DynamicEntityMapping;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;

public class MaskedFieldDescriptor extends ItemDescriptor implements SuggestionCapable {

    private String mask;
    private String regex;
    private String validationErrorMessage;

    public MaskedFieldDescriptor() {
    }

    /**
     * Suggestions stay off until setShowSuggestions(true) is called.
     */
    private boolean showSuggestions = false;
    private SuggestionCapable.SuggestionValue suggestionValue;
    private DynamicEntityMapping dynamicEntityMapping;
    private BusinessEntityDescriptorItem dynamicEntityMappingItem;

    public MaskedFieldDescriptor(String mask) {
        // Only the mask is given here; regex and validationErrorMessage stay null.
        this(mask, null, null);
    }

    public MaskedFieldDescriptor(String mask, String regex, String validationErrorMessage) {
        this.mask = mask;
        this.regex = regex;
        this.validationErrorMessage = validationErrorMessage;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public String getValidationErrorMessage() {
        return validationErrorMessage;
    }

    public void setValidationErrorMessage(String validationErrorMessage) {
        this.validationErrorMessage = validationErrorMessage;
    }

    public boolean getShowSuggestions() {
        return showSuggestions;
    }

    public void setShowSuggestions(boolean showSuggestions) {
        this.showSuggestions = showSuggestions;
    }

    public SuggestionCapable.SuggestionValue getSuggestionValues() {
        return suggestionValue;
    }

    public void setSuggestionValues(SuggestionCapable.SuggestionValue suggestionValue) {
        this.suggestionValue = suggestionValue;
    }

    public DynamicEntityMapping getDynamicEntityMapping() {
        return dynamicEntityMapping;
    }

    public void setDynamicEntityMapping(DynamicEntityMapping dynamicEntityMapping) {
        this.dynamicEntityMapping = dynamicEntityMapping;
    }

    public BusinessEntityDescriptorItem getDynamicEntityMappingItem() {
        return dynamicEntityMappingItem;
    }

    public void setDynamicEntityMappingItem(BusinessEntityDescriptorItem dynamicEntityMappingItem) {
        this.dynamicEntityMappingItem = dynamicEntityMappingItem;
    }

    @Override
    public MaskedFieldDescriptor copy() {
        // The suggestion value and both mapping references are handed to the new descriptor as the
        // same objects, so the copy shares them with the original rather than holding its own.
        MaskedFieldDescriptor descriptor = new MaskedFieldDescriptor(this.mask, this.regex, this.validationErrorMessage);
        descriptor.setShowSuggestions(showSuggestions);
        descriptor.setSuggestionValues(suggestionValue);
        descriptor.setDynamicEntityMapping(dynamicEntityMapping);
        descriptor.setDynamicEntityMappingItem(dynamicEntityMappingItem);
        return descriptor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check keeps a subclass instance from being equal to a plain
        // MaskedFieldDescriptor, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        MaskedFieldDescriptor that = (MaskedFieldDescriptor) o;
        return showSuggestions == that.showSuggestions &&
                Objects.equal(mask, that.mask) &&
                Objects.equal(regex, that.regex) &&
                Objects.equal(validationErrorMessage, that.validationErrorMessage) &&
                Objects.equal(suggestionValue, that.suggestionValue) &&
                Objects.equal(dynamicEntityMapping, that.dynamicEntityMapping) &&
                Objects.equal(dynamicEntityMappingItem, that.dynamicEntityMappingItem);
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, so equal descriptors hash alike; changing any of
        // them after the descriptor is placed in a hash-based collection changes its hash.
        return Objects.hashCode(mask, regex, validationErrorMessage, showSuggestions, suggestionValue, dynamicEntityMapping, dynamicEntityMappingItem);
    }
}
