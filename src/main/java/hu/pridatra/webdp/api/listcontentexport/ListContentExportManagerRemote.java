package hu.pridatra.webdp.api.listcontentexport;

import com.healthmarketscience.rmiio.RemoteOutputStream;

import java.io.Serializable;

/**
 * This is the interface of the list content export facility
 */
public interface ListContentExportManagerRemote {

	/**
	 * Writes the export into the given RMIIO remote stream rather than returning the content.
	 */
	void export(ExportContext context, RemoteOutputStream outputStream);

	/**
	 * This method exports the <b>given entities</b>. You can set the properties which want to export.
	 */
	<T extends Serializable> void exportEntities(EntityExportContext<T> context, RemoteOutputStream ros);

	void exportAssociation(AssociationExportContext context, RemoteOutputStream ros);

	/**
	 * Builds a context from a view name; createGridExportContext does the same from a grid name.
	 */
	ExportContext createListExportContext(String viewName, Long userId, String languageCode,
			AbstractExportContext.ExportType mode);

	ExportContext createGridExportContext(String gridName, Long userId, String languageCode,
			AbstractExportContext.ExportType mode);
}
