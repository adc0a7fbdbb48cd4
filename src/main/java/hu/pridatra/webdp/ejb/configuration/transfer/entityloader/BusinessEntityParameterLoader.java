/*
 * Loads business entity parameters by repointing each one's descriptor to the stored descriptor
 * with the same id, then saving the parameters one at a time. Descriptor lookups go through a
 * per-instance map, so each id is fetched from the crud manager at most once while this loader
 * instance lives.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.configuration.transfer.ConfigImportResult;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationLoadContext;
import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.BaseEntityLoader;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityParameter;
import hu.pridatra.webdp.model.user.User;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJB;

/**
 * Entitáshoz kapcsolódó paraméterek betöltése.
 *
 */
public class BusinessEntityParameterLoader extends BaseEntityLoader<BusinessEntityParameter> {

	@EJB
	private CrudManager crudManager;

	/**
	 * Keyed by descriptor id. It is not cleared in doLoadEntities, so entries persist between
	 * calls on the same instance.
	 */
	private final Map<String, BusinessEntityDescriptor> entityDescriptorCache = new HashMap<>();

	@Override
	public void doLoadEntities(Collection<BusinessEntityParameter> entities, MethodExecutionContext mec,
							   ConfigurationLoadContext loadContext, ConfigImportResult importResult) {

		for (BusinessEntityParameter entity : entities) {
			if (entity.getBusinessEntityDescriptor() != null) {
				entity.setBusinessEntityDescriptor(
						getEntityDescriptor(entity.getBusinessEntityDescriptor().getId()));
			}
			// Each parameter is saved on its own, with a fresh context for User.SYSTEM_USER rather
			// than the mec passed in.
			crudManager.save((AuditedEntity) entity, new MethodExecutionContext(User.SYSTEM_USER));
		}
	}

	private BusinessEntityDescriptor getEntityDescriptor(String id) {
		BusinessEntityDescriptor entityDescr;
		// Uses containsKey rather than a null check on get, so an id for which find returned null
		// is cached as null and not queried again.
		if (entityDescriptorCache.containsKey(id)) {
			entityDescr = entityDescriptorCache.get(id);
		} else {
			entityDescr = crudManager.find(BusinessEntityDescriptor.class, id);
			entityDescriptorCache.put(id, entityDescr);
		}
		return entityDescr;
	}

	@Override
	public Class<BusinessEntityParameter> getEntityClass() {
		return BusinessEntityParameter.class;
	}

	@Override
	public int getPriority() {
		return 0;
	}
}
