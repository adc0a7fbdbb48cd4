/*
 * Prepares functions for import by replacing each one's transition configuration with the
 * TransitionConfigurationEntity that the inherited getAuditedEntity returns for its id. Functions
 * with no transition configuration are left unchanged, and the loader reports priority 0.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader;

import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.AuditedEntityHolderLoader;
import hu.pridatra.webdp.model.statemachine.TransitionConfigurationEntity;
import hu.pridatra.webdp.model.statemachine.config.Function;

/**
 * Függvény betöltése.
 * 
 */
public class FunctionLoader extends AuditedEntityHolderLoader<Function, TransitionConfigurationEntity> {

	@Override
	public void setAuditedEntity(Function entity) {
		if (entity.getTransitionConfigurationEntity() != null) {
			entity.setTransitionConfigurationEntity(
					getAuditedEntity(entity.getTransitionConfigurationEntity().getId()));
		}
	}

	@Override
	public Class<TransitionConfigurationEntity> getAuditedEntityClass() {
		return TransitionConfigurationEntity.class;
	}

	@Override
	public Class<Function> getEntityClass() {
		return Function.class;
	}

	@Override
	public int getPriority() {
		return 0;
	}
}
