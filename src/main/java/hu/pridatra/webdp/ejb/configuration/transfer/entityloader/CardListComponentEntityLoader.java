/*
 * Prepares card list components for import by replacing the primary filter with the entity filter
 * that getModuleSpecificEntity returns for its id. The filter class comes from
 * getModuleSpecificEntityClass.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader;

import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.ModuleSpecificEntityHolderLoader;
import hu.pridatra.webdp.model.EntityFilterEntity;
import hu.pridatra.webdp.model.component.cardlist.CardListComponentEntity;

public class CardListComponentEntityLoader extends ModuleSpecificEntityHolderLoader<CardListComponentEntity, EntityFilterEntity> {

	@Override
	public void setModuleSpecificEntity(CardListComponentEntity entity) {
		// A component without a primary filter is left unchanged.
		if (entity.getPrimaryFilter() != null) {
			entity.setPrimaryFilter(getModuleSpecificEntity(entity.getPrimaryFilter().getId()));
		}
	}

	@Override
	public Class<EntityFilterEntity> getModuleSpecificEntityClass() {
		return EntityFilterEntity.class;
	}

	@Override
	public Class<CardListComponentEntity> getEntityClass() {
		return CardListComponentEntity.class;
	}
}
