/*
 * Imports dynamic entity mappings by clearing the filter cache and then delegating to the base
 * loader. The setAuditedEntity hook repoints each mapping's business entity descriptor through the
 * inherited lookup, and its mapping filter through EntityLoaderUtil with this class's own map.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.configuration.transfer.ConfigImportResult;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationLoadContext;
import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.AuditedEntityHolderLoader;
import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.EntityLoaderUtil;
import hu.pridatra.webdp.model.DynamicEntityMapping;
import hu.pridatra.webdp.model.EntityFilterEntity;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Dinamikus entitás leképezések betöltése.
 * 
 */
public class DynamicEntityMappingLoader extends AuditedEntityHolderLoader<DynamicEntityMapping, BusinessEntityDescriptor> {

	private final Map<String, EntityFilterEntity> filterEntityMap = new HashMap<>();

	@Override
	public void doLoadEntities(Collection<DynamicEntityMapping> entities, MethodExecutionContext mec,
							   ConfigurationLoadContext loadContext, ConfigImportResult importResult) {
		// Cleared first, so filter entries cached during an earlier import are not handed to this
		// one.
		filterEntityMap.clear();
		super.doLoadEntities(entities, mec, loadContext, importResult);
	}

	@Override
	public void setAuditedEntity(DynamicEntityMapping entity) {
		// Each reference is replaced only when present; a mapping with neither reference keeps
		// both null.
		if (entity.getBusinessEntityDescriptor() != null) {
			entity.setBusinessEntityDescriptor(getAuditedEntity(entity.getBusinessEntityDescriptor().getId()));
		}
		if (entity.getMappingFilter() != null) {
			// filterEntityMap is passed as the cache for EntityFilterEntity lookups, separate from
			// the inherited map used for descriptors.
			entity.setMappingFilter(EntityLoaderUtil.getAuditedEntity(
					EntityFilterEntity.class, entity.getMappingFilter().getId(), filterEntityMap, crudManager));
		}
	}

	@Override
	public Class<BusinessEntityDescriptor> getAuditedEntityClass() {
		return BusinessEntityDescriptor.class;
	}

	@Override
	public Class<DynamicEntityMapping> getEntityClass() {
		return DynamicEntityMapping.class;
	}

	@Override
	public int getPriority() {
		return 0;
	}
}
