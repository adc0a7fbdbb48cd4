/*
 * Imports event descriptors through the base loader and resolves four references on each one. The
 * event and relation business entity descriptors go through the inherited module-specific lookup.
 * The state machine and the event data setter rule go through EntityLoaderUtil, with two maps
 * owned by this class. Both maps are emptied before each import.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.configuration.transfer.ConfigImportResult;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationLoadContext;
import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.EntityLoaderUtil;
import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.ModuleSpecificEntityHolderLoader;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.event.EventDescriptor;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.statemachine.StateMachineEntity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class EventDescriptorLoader
		extends ModuleSpecificEntityHolderLoader<EventDescriptor, BusinessEntityDescriptor> {

	private final Map<String, StateMachineEntity> stateMachineEntityMap = new HashMap<>();
	private final Map<String, RuleEntity> ruleEntityMap = new HashMap<>();

	@Override
	public void doLoadEntities(Collection<EventDescriptor> entities, MethodExecutionContext mec,
							   ConfigurationLoadContext loadContext, ConfigImportResult importResult) {
		// Cleared before delegating, so state machines and rules looked up during an earlier call
		// are not reused here.
		stateMachineEntityMap.clear();
		ruleEntityMap.clear();
		super.doLoadEntities(entities, mec, loadContext, importResult);
	}

	@Override
	public void setModuleSpecificEntity(EventDescriptor entity) {
		// Both descriptor references use the same lookup, so an event and its relation resolve to
		// the same descriptor when they share an id.
		if (entity.getEventBusinessEntityDescriptor() != null) {
			entity.setEventBusinessEntityDescriptor(
					getModuleSpecificEntity(entity.getEventBusinessEntityDescriptor().getId()));
		}
		if (entity.getRelationBusinessEntityDescriptor() != null) {
			entity.setRelationBusinessEntityDescriptor(
					getModuleSpecificEntity(entity.getRelationBusinessEntityDescriptor().getId()));
		}
		if (entity.getStateMachineEntity() != null) {
			// Each of the four references is replaced only when set; null references stay null.
			entity.setStateMachineEntity(EntityLoaderUtil.getAuditedEntity(
					StateMachineEntity.class, entity.getStateMachineEntity().getId(), stateMachineEntityMap, crudManager));
		}
		if (entity.getEventDataSetter() != null) {
			entity.setEventDataSetter(EntityLoaderUtil.getAuditedEntity(
					RuleEntity.class, entity.getEventDataSetter().getId(), ruleEntityMap, crudManager));
		}
	}

	@Override
	public Class<BusinessEntityDescriptor> getModuleSpecificEntityClass() {
		return BusinessEntityDescriptor.class;
	}

	@Override
	public Class<EventDescriptor> getEntityClass() {
		return EventDescriptor.class;
	}
}
