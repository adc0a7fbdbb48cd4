/*
 * Loads module roles. Each role's module is resolved to a BusinessModuleEntity through the
 * inherited getAuditedEntity. When the load context does not request entry deletion, the existing
 * Right rows of the incoming role ids are removed with one bulk update. The roles are then saved
 * with saveEntities. A null collection skips the deletion and the save.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.configuration.transfer.ConfigImportResult;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationLoadContext;
import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.AuditedEntityHolderLoader;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.authorization.ModuleRole;
import hu.pridatra.webdp.model.authorization.Right;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ModuleRoleLoader extends AuditedEntityHolderLoader<ModuleRole, BusinessModuleEntity> {

	@Override
	public void doLoadEntities(Collection<ModuleRole> entities, MethodExecutionContext mec, ConfigurationLoadContext loadContext, ConfigImportResult importResult) {
		if (entities != null) {
			// The set collects each incoming role id once, even if a role appears twice, so it can
			// be used as the parameter of the bulk delete.
			Set<String> ids = new HashSet<>();
			for (ModuleRole moduleRole : entities) {
				ids.add(moduleRole.getId());
				setAuditedEntity(moduleRole);
			}
			// The delete runs only when isDeleteEntries is false. Because it runs before
			// saveEntities, Rights saved later in the same import are not removed by it.
			if (!loadContext.isDeleteEntries()) {
				Map<String, Object> params = new HashMap<>(1);
				params.put("ids", ids);
				// The JPQL entity name is built from the Right class name. Only ids are bound as a
				// parameter.
				crudManager.executeUpdate("delete from " + Right.class.getName() + " where moduleRole.id in :ids", params);
			}
			saveEntities(entities, mec, loadContext);
		}
	}

	@Override
	public void setAuditedEntity(ModuleRole entity) {
		// A role without a module keeps null. Otherwise the module is swapped for the instance the
		// base lookup returns for its id.
		if (entity.getModule() != null) {
			entity.setModule(getAuditedEntity(entity.getModule().getId()));
		}
	}

	@Override
	public Class<BusinessModuleEntity> getAuditedEntityClass() {
		return BusinessModuleEntity.class;
	}

	@Override
	public Class<ModuleRole> getEntityClass() {
		return ModuleRole.class;
	}

	@Override
	public int getPriority() {
		return 0;
	}
}
