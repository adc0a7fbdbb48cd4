/*
 * A serializable form of a field's visual configuration. It holds the field name and display-name
 * id, two id strings in place of the base configuration item and the entity descriptor, and the
 * component and user settings objects themselves. Every field is final and set once in the
 * constructor. The two settings objects are kept by reference, so changes made to them elsewhere
 * still show through the getters.
 */
package hu.pridatra.webdp.model.businessentity.field;

import hu.pridatra.webdp.model.component.EditComponentConfigurationItemEntity;

import java.io.Serializable;

public class VisualFieldConfigurationDTO implements Serializable {

    private final String fieldName;
    private final String fieldUnivName;
    private final String baseConfigItemId;
    private final ComponentSettingsItem componentConfig;
    private final EditComponentConfigurationItemEntity userConfig;
    private final String businessEntityDescriptorId;
    /**
     * Fixed at false by its initializer and never taken from the constructor, so isAssociatedField
     * always returns false.
     */
    private final boolean associatedField = false;

    public VisualFieldConfigurationDTO(String fieldName, String fieldUnivName, String baseConfigItemId, ComponentSettingsItem componentConfig,
            EditComponentConfigurationItemEntity userConfig, String businessEntityDescriptorId) {
        this.fieldName = fieldName;
        this.fieldUnivName = fieldUnivName;
        this.baseConfigItemId = baseConfigItemId;
        this.componentConfig = componentConfig;
        this.userConfig = userConfig;
        this.businessEntityDescriptorId = businessEntityDescriptorId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldUnivName() {
        return fieldUnivName;
    }

    public EditComponentConfigurationItemEntity getUserConfig() {
        return userConfig;
    }

    public ComponentSettingsItem getComponentConfig() {
        return componentConfig;
    }

    public String getBusinessEntityDescriptorId() {
        return businessEntityDescriptorId;
    }

    public boolean isAssociatedField() {
        return associatedField;
    }

    public String getBaseConfigItemId() {
        return baseConfigItemId;
    }
}
