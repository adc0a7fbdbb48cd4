/*
 * Imports edit component configurations. For each configuration it copies the stored lastTime onto
 * every configuration item that already exists and resolves the component through the
 * module-specific lookup. It then saves all configurations together in one saveEntities call.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.configuration.transfer.ConfigImportResult;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationLoadContext;
import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.ModuleSpecificEntityHolderLoader;
import hu.pridatra.webdp.model.component.EditComponentConfigurationEntity;
import hu.pridatra.webdp.model.component.EditComponentConfigurationItemEntity;
import hu.pridatra.webdp.model.component.EditComponentEntity;

import java.util.Collection;

/**
 * Szerkesztő komponens konfigurációk betöltése.
 * 
 */
public class EditComponentConfigurationEntityLoader
		extends ModuleSpecificEntityHolderLoader<EditComponentConfigurationEntity, EditComponentEntity> {

	@Override
	public void doLoadEntities(Collection<EditComponentConfigurationEntity> entities, MethodExecutionContext mec,
							   ConfigurationLoadContext loadContext, ConfigImportResult importResult) {
		// The inherited descriptor map is emptied at the start, so no entries survive from an
		// earlier import.
		businessEntityDescriptorMap.clear();

		for (EditComponentConfigurationEntity configurationEntity : entities) {
			// kornyezetfuggo mezok beallitasa
			if (configurationEntity.getConfigurationItems() != null) {
				for (EditComponentConfigurationItemEntity itemEntity : configurationEntity.getConfigurationItems()) {
					// Items are looked up one at a time by id. An item with no stored row keeps
					// the lastTime it was imported with.
					EditComponentConfigurationItemEntity persistedItemEntity =
							crudManager.find(EditComponentConfigurationItemEntity.class, itemEntity.getId());
					if (persistedItemEntity != null) {
						itemEntity.setLastTime(persistedItemEntity.getLastTime());
					}
				}
			}
			setModuleSpecificEntity(configurationEntity);
		}
		saveEntities(entities, mec, loadContext);
	}

	@Override
	public void setModuleSpecificEntity(EditComponentConfigurationEntity entity) {
		if (entity.getComponent() != null) {
			// The component is cast to EditComponentEntity to read its id, matching
			// getModuleSpecificEntityClass.
			entity.setComponent(getModuleSpecificEntity(((EditComponentEntity) entity.getComponent()).getId()));
		}
	}

	@Override
	public Class<EditComponentEntity> getModuleSpecificEntityClass() {
		return EditComponentEntity.class;
	}

	@Override
	public Class<EditComponentConfigurationEntity> getEntityClass() {
		return EditComponentConfigurationEntity.class;
	}
}
