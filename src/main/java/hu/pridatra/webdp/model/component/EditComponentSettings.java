/*
 * Chooses the settings item type for each field of an edit component: fields listed in the
 * document settings map get a DocumentSettingsItem, and all others get a plain
 * EditComponentSettingsItem.
 */
package hu.pridatra.webdp.model.component;

import hu.pridatra.webdp.model.businessentity.field.DocumentSettingsItem;
import hu.pridatra.webdp.model.businessentity.field.EditComponentSettingsItem;

/**
 * Component-specific settings of an edit component
 */
public class EditComponentSettings extends AbstractEditComponentSettings<EditComponentSettingsItem> {
		
	@Override
	protected EditComponentSettingsItem createComponentSettingsItem(String entityDescriptorId, String fieldName) {
		
		// A null document settings map counts as empty, so every field then gets the plain item.
		if (this.getDocumentSettings() != null && this.getDocumentSettings().containsKey(fieldName)) {
			return new DocumentSettingsItem(entityDescriptorId, fieldName);
		}
		
		return new EditComponentSettingsItem(entityDescriptorId, fieldName);
	}
}
