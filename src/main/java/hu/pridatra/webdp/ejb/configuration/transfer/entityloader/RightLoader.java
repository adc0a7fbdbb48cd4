/*
 * Imports rights. Each right's ModuleRole is resolved through the inherited getAuditedEntity. Its
 * authorization rule is replaced with a JPA reference obtained from crudManager's EntityManager.
 * doLoadEntities clears the ruleEntityMap field and then hands the load to the base class.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.configuration.transfer.ConfigImportResult;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationLoadContext;
import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.AuditedEntityHolderLoader;
import hu.pridatra.webdp.model.authorization.ModuleRole;
import hu.pridatra.webdp.model.authorization.Right;
import hu.pridatra.webdp.model.rule.RuleEntity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RightLoader extends AuditedEntityHolderLoader<Right, ModuleRole> {

	private final Map<String, RuleEntity> ruleEntityMap = new HashMap<>();

	@Override
	public void doLoadEntities(Collection<Right> entities, MethodExecutionContext mec, ConfigurationLoadContext loadContext, ConfigImportResult importResult) {
		ruleEntityMap.clear();
		super.doLoadEntities(entities, mec, loadContext, importResult);
	}

	@Override
	public void setAuditedEntity(Right entity) {
		// The module role and the authorization rule are checked separately; a null one stays
		// null.
		if (entity.getModuleRole() != null) {
			entity.setModuleRole(getAuditedEntity(entity.getModuleRole().getId()));
		}
		if (entity.getAuthorizationRule() != null) {
			// EntityManager.getReference returns a proxy for the id without loading the rule's
			// state. A missing rule row may therefore surface only later, when the proxy is
			// accessed or flushed.
			entity.setAuthorizationRule(crudManager.getEntityManager().getReference(RuleEntity.class, entity.getAuthorizationRule().getId()));
		}
	}

	@Override
	public Class<ModuleRole> getAuditedEntityClass() {
		return ModuleRole.class;
	}

	@Override
	public Class<Right> getEntityClass() {
		return Right.class;
	}

	@Override
	public int getPriority() {
		return 0;
	}
}
