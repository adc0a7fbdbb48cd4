/*
 * Imports report data sources. Each source's Report is resolved through the inherited
 * getAuditedEntity. Its RuleEntity is resolved through EntityLoaderUtil with the ruleEntityMap
 * field as its map. doLoadEntities empties that map and then hands the load to the base class.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.configuration.transfer.ConfigImportResult;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationLoadContext;
import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.AuditedEntityHolderLoader;
import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.EntityLoaderUtil;
import hu.pridatra.webdp.model.report.Report;
import hu.pridatra.webdp.model.report.ReportDataSource;
import hu.pridatra.webdp.model.rule.RuleEntity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ReportDataSourceLoader extends AuditedEntityHolderLoader<ReportDataSource, Report> {

	/**
	 * This map lives as long as the loader instance. It is shared by all rule lookups and emptied
	 * at the start of each doLoadEntities.
	 */
	private final Map<String, RuleEntity> ruleEntityMap = new HashMap<>();

	@Override
	public void doLoadEntities(Collection<ReportDataSource> entities, MethodExecutionContext mec, ConfigurationLoadContext loadContext, ConfigImportResult importResult) {
		// Clearing before the base load keeps rule entries from an earlier load out of this one.
		ruleEntityMap.clear();
		super.doLoadEntities(entities, mec, loadContext, importResult);
	}

	@Override
	public void setAuditedEntity(ReportDataSource entity) {
		// The report and the rule are checked separately; a null reference is left as is.
		if (entity.getReport() != null) {
			entity.setReport(getAuditedEntity(entity.getReport().getId()));
		}
		if (entity.getRule() != null) {
			// The rule is looked up by id as a RuleEntity and stored in ruleEntityMap.
			entity.setRule(EntityLoaderUtil.getAuditedEntity(RuleEntity.class, entity.getRule().getId(), ruleEntityMap, crudManager));
		}
	}

	@Override
	public Class<Report> getAuditedEntityClass() {
		return Report.class;
	}

	@Override
	public Class<ReportDataSource> getEntityClass() {
		return ReportDataSource.class;
	}

	@Override
	public int getPriority() {
		return 0;
	}
}
