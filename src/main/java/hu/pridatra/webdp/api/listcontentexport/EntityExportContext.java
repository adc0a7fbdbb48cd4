/*
 * Export context that also carries the list of items to export; all other settings and their
 * checks come from AbstractExportContext.
 */
package hu.pridatra.webdp.api.listcontentexport;

import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Az entitások listájának tartalmát ki-exportálásának kontextusa. Hasonló, mint az
 * AbstractExportContext, csak az exportables is meg van adva.
 *
 */
public class EntityExportContext<T extends Serializable> extends AbstractExportContext {
	
	private List<T> exportables;

	/**
	 * exportables is neither checked nor copied, so it may be null or empty, and later changes to
	 * the caller's list show up here.
	 */
	public EntityExportContext(BusinessEntityDescriptor businessEntityDescriptor, ExportType exportType,
			Long userId, String languageCode, List<String> propertyIds, Set<String> generatedPropertyIds,
			Map<String, String> headerUnivs, List<T> exportables) {
		super(businessEntityDescriptor, exportType, userId, languageCode, propertyIds, generatedPropertyIds, headerUnivs);
		this.exportables = exportables;
	}
	
	public List<T> getExportables() {
		return exportables;
	}
	
	public void setExportables(List<T> exportables) {
		this.exportables = exportables;
	}
	
}
