/*
 * Imports business module entities in one batch save, first setting a create time on the modules
 * that are new to the database.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.configuration.transfer.ConfigImportResult;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationLoadContext;
import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.BaseEntityLoader;
import hu.pridatra.webdp.model.BusinessModuleEntity;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Üzleti modul-entitás leró betöltése.
 *
 */
public class BusinessModuleEntityLoader extends BaseEntityLoader<BusinessModuleEntity> {

	@Override
	public void doLoadEntities(Collection<BusinessModuleEntity> entities, MethodExecutionContext mec,
							   ConfigurationLoadContext loadContext, ConfigImportResult importResult) {

		// All stored ids are read once up front with a JPQL query that names the entity by its
		// simple class name. The loop then checks each module against this list with a linear
		// contains.
		List<String> persistedIds = (List<String>) crudManager.runJPQLQuery("select id from " +
				BusinessModuleEntity.class.getSimpleName());

		for (BusinessModuleEntity module : entities) {
			// Only modules whose id is not yet stored get the current time as create time before
			// the batch save.
			if (!persistedIds.contains(module.getId())) {
				module.setCreateTime(new Date());
			}
		}
		// Every module, new or existing, goes into a single saveBatch call with the caller's
		// context.
		crudManager.saveBatch(entities, mec);
	}

	@Override
	public Class<BusinessModuleEntity> getEntityClass() {
		return BusinessModuleEntity.class;
	}

	@Override
	public int getPriority() {
		return 0;
	}
}
