/*
 * Prepares email entities for import by replacing each one's module with the business module
 * entity that the inherited getAuditedEntity returns for its id. An email without a module is left
 * as it is.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader;

import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.AuditedEntityHolderLoader;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.EmailEntity;

public class EmailEntityLoader extends AuditedEntityHolderLoader<EmailEntity, BusinessModuleEntity> {
	@Override
	public void setAuditedEntity(EmailEntity entity) {
		if (entity.getModule() != null) {
			entity.setModule(getAuditedEntity(entity.getModule().getId()));
		}
	}

	@Override
	public Class<BusinessModuleEntity> getAuditedEntityClass() {
		return BusinessModuleEntity.class;
	}

	@Override
	public Class<EmailEntity> getEntityClass() {
		return EmailEntity.class;
	}

	@Override
	public int getPriority() {
		return 0;
	}
}
