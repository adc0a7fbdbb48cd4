/*
 * Settings for filter components, reusing the edit component settings logic and building each item
 * as a FilterComponentSettingsItem from a descriptor id and field name.
 */
package hu.pridatra.webdp.model.component;

import hu.pridatra.webdp.model.businessentity.field.FilterComponentSettingsItem;

/**
 * FilterComponent beállításaira használatos objektum
 */
public class FilterComponentSettings extends AbstractEditComponentSettings<FilterComponentSettingsItem> {

    @Override
    protected FilterComponentSettingsItem createComponentSettingsItem(
            String entityDescriptorId, String fieldName) {
        return new FilterComponentSettingsItem(entityDescriptorId, fieldName);
    }
}
