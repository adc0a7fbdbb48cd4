/*
 * Imports subreports. Each subreport's Report is replaced with the instance the inherited
 * getAuditedEntity returns for its id, and a null report is left as is. Loading and saving stay in
 * the base class.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader;

import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.AuditedEntityHolderLoader;
import hu.pridatra.webdp.model.report.Report;
import hu.pridatra.webdp.model.report.Subreport;

public class SubreportLoader extends AuditedEntityHolderLoader<Subreport, Report> {

	@Override
	public void setAuditedEntity(Subreport entity) {
		if (entity.getReport() != null) {
			entity.setReport(getAuditedEntity(entity.getReport().getId()));
		}
	}

	@Override
	public Class<Report> getAuditedEntityClass() {
		return Report.class;
	}

	@Override
	public Class<Subreport> getEntityClass() {
		return Subreport.class;
	}

	@Override
	public int getPriority() {
		return 0;
	}
}
