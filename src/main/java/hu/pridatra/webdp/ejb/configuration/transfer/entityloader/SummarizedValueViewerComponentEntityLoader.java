/*
 * Replaces a summarized value viewer's filter from the imported data with the EntityFilterEntity
 * that the inherited getModuleSpecificEntity returns for the same id. The class getters tell the
 * base loader the loaded type and the type used for the filter lookup.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader;

import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.ModuleSpecificEntityHolderLoader;
import hu.pridatra.webdp.model.EntityFilterEntity;
import hu.pridatra.webdp.model.component.summarizedvalueviewer.SummarizedValueViewerComponentEntity;

public class SummarizedValueViewerComponentEntityLoader extends ModuleSpecificEntityHolderLoader<SummarizedValueViewerComponentEntity, EntityFilterEntity> {

	@Override
	public void setModuleSpecificEntity(SummarizedValueViewerComponentEntity entity) {
		// This component reads getFilter, not a primary filter. A null filter is left as is and no
		// lookup is made.
		if (entity.getFilter() != null) {
			entity.setFilter(getModuleSpecificEntity(entity.getFilter().getId()));
		}
	}

	@Override
	public Class<EntityFilterEntity> getModuleSpecificEntityClass() {
		return EntityFilterEntity.class;
	}

	@Override
	public Class<SummarizedValueViewerComponentEntity> getEntityClass() {
		return SummarizedValueViewerComponentEntity.class;
	}
}
