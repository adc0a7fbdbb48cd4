/*
 * Imports role assignments. Each assignment's ModuleRole is resolved through the inherited
 * getAuditedEntity. Its UserRole is replaced with a JPA reference from crudManager's
 * EntityManager. Loading and saving are left to the base class.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader;

import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.AuditedEntityHolderLoader;
import hu.pridatra.webdp.model.authorization.ModuleRole;
import hu.pridatra.webdp.model.authorization.RoleAssignment;
import hu.pridatra.webdp.model.authorization.UserRole;

public class RoleAssignmentLoader extends AuditedEntityHolderLoader<RoleAssignment, ModuleRole> {

	@Override
	public void setAuditedEntity(RoleAssignment entity) {
		if (entity.getModuleRole() != null) {
			entity.setModuleRole(getAuditedEntity(entity.getModuleRole().getId()));
		}
		if (entity.getUserRole() != null) {
			// getReference gives a proxy for the user role id without reading its state. An
			// unknown id may fail only when the proxy is used or flushed.
			entity.setUserRole(crudManager.getEntityManager().getReference(UserRole.class, entity.getUserRole().getId()));
		}
	}

	@Override
	public Class<ModuleRole> getAuditedEntityClass() {
		return ModuleRole.class;
	}

	@Override
	public Class<RoleAssignment> getEntityClass() {
		return RoleAssignment.class;
	}

	@Override
	public int getPriority() {
		return 0;
	}
}
