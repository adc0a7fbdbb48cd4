/*
 * Imports spreadsheet template transfer entities by passing the whole batch, with the execution
 * context, load context and import result, to the container-injected SpreadsheetTemplateManager.
 * No reference resolution and no saveEntities call happen here. The getters report the handled
 * type and a priority of 0.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.configuration.transfer.ConfigImportResult;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationLoadContext;
import hu.pridatra.webdp.api.spreadsheet.SpreadsheetTemplateManager;
import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.BaseEntityLoader;
import hu.pridatra.webdp.model.component.spreadsheet.SpreadsheetTemplateTransferEntity;

import java.util.Collection;

import javax.ejb.EJB;

public class SpreadsheetTemplateLoader extends BaseEntityLoader<SpreadsheetTemplateTransferEntity> {
	/**
	 * The container injects the manager. A loader created outside the container would leave it
	 * null.
	 */
	@EJB
	private SpreadsheetTemplateManager spreadsheetTemplateManager;

	@Override
	public void doLoadEntities(Collection<SpreadsheetTemplateTransferEntity> entities, MethodExecutionContext mec, ConfigurationLoadContext loadContext, ConfigImportResult importResult) {
		// Saving and reporting into importResult are left entirely to the manager.
		spreadsheetTemplateManager.loadSpreadsheetTemplateTransferEntities(entities, mec, loadContext, importResult);
	}

	@Override
	public Class<SpreadsheetTemplateTransferEntity> getEntityClass() {
		return SpreadsheetTemplateTransferEntity.class;
	}

	@Override
	public int getPriority() {
		return 0;
	}
}
