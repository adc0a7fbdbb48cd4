/*
 * Replaces a list component's primary filter from the imported data with the EntityFilterEntity
 * that the inherited getModuleSpecificEntity returns for the same id. The class getters tell the
 * base loader which type it loads and which type the filter lookup targets.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader;

import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.ModuleSpecificEntityHolderLoader;
import hu.pridatra.webdp.model.EntityFilterEntity;
import hu.pridatra.webdp.model.component.ListComponentEntity;

public class ListComponentEntityLoader extends ModuleSpecificEntityHolderLoader<ListComponentEntity, EntityFilterEntity> {

	@Override
	public void setModuleSpecificEntity(ListComponentEntity entity) {
		// A list without a primary filter keeps null and no lookup is made.
		if (entity.getPrimaryFilter() != null) {
			entity.setPrimaryFilter(getModuleSpecificEntity(entity.getPrimaryFilter().getId()));
		}
	}

	@Override
	public Class<EntityFilterEntity> getModuleSpecificEntityClass() {
		return EntityFilterEntity.class;
	}

	@Override
	public Class<ListComponentEntity> getEntityClass() {
		return ListComponentEntity.class;
	}
}
