/*
 * Imports reports. Each report's BusinessEntityDescriptor is resolved through the inherited
 * getAuditedEntity. Its precondition and filename rules are resolved through EntityLoaderUtil with
 * the ruleEntityMap field as their shared map. doLoadEntities clears that map and then hands the
 * load to the base class.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.configuration.transfer.ConfigImportResult;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationLoadContext;
import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.AuditedEntityHolderLoader;
import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.EntityLoaderUtil;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.report.Report;
import hu.pridatra.webdp.model.rule.RuleEntity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ReportLoader extends AuditedEntityHolderLoader<Report, BusinessEntityDescriptor> {

	/**
	 * This map lives as long as the loader instance and serves both rule lookups of every report
	 * in a load. It is emptied at the start of each doLoadEntities.
	 */
	private final Map<String, RuleEntity> ruleEntityMap = new HashMap<>();

	@Override
	public void doLoadEntities(Collection<Report> entities, MethodExecutionContext mec, ConfigurationLoadContext loadContext, ConfigImportResult importResult) {
		// Clearing first keeps rules from an earlier load out of this one.
		ruleEntityMap.clear();
		super.doLoadEntities(entities, mec, loadContext, importResult);
	}

	@Override
	public void setAuditedEntity(Report entity) {
		// Each of the three references is checked on its own, so a null descriptor or rule is left
		// as is.
		if (entity.getBusinessEntityDescriptor() != null) {
			entity.setBusinessEntityDescriptor(getAuditedEntity(entity.getBusinessEntityDescriptor().getId()));
		}
		if (entity.getPreCondition() != null) {
			// The precondition and the filename rule go to the same map. A rule id used in both
			// places is looked up with the same map.
			entity.setPreCondition(EntityLoaderUtil.getAuditedEntity(RuleEntity.class, entity.getPreCondition().getId(), ruleEntityMap, crudManager));
		}
		if (entity.getFilenameRule() != null) {
			entity.setFilenameRule(EntityLoaderUtil.getAuditedEntity(RuleEntity.class, entity.getFilenameRule().getId(), ruleEntityMap, crudManager));
		}
	}

	@Override
	public Class<BusinessEntityDescriptor> getAuditedEntityClass() {
		return BusinessEntityDescriptor.class;
	}

	@Override
	public Class<Report> getEntityClass() {
		return Report.class;
	}

	@Override
	public int getPriority() {
		return 0;
	}
}
