/*
 * Read-only view of a list export's settings: user, language, header captions, property ids,
 * entity descriptor, export type and value resolver class. The one exception is the
 * exported-content-hidden flag, which can also be set. Extending Serializable lets implementations
 * travel through Java serialization.
 */
package hu.pridatra.webdp.api.listcontentexport;

import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ExportContextIntf extends Serializable {

	/**
	 * @return the userId
	 */
	public Long getUserId();

	/**
	 * @return the languageCode
	 */
	public String getLanguageCode();

	public Map<String, String> getHeaderCaptions();

	public Map<String, String> getHeaderUnivs();

	/**
	 * @return list of propertyIds to export
	 */
	public List<String> getPropertyIds();

	public Set<String> getGeneratedPropertyIds();

	public BusinessEntityDescriptor getBusinessEntityDescriptor();

	/**
	 * @return the export type
	 */
	public AbstractExportContext.ExportType getExportType();

	/**
	 * Returns a resolver type rather than a resolver instance.
	 */
	public Class<? extends ListExportPropertyValueResolver> getPropertyValueResolverClass();

	public boolean isExportContentHidden();

	/**
	 * The only setter declared here; every other value is read-only through this interface.
	 */
	public void setExportContentHidden(boolean exportContentHidden);

}
