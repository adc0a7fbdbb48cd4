/*
 * Holds the settings of one list export: the entity descriptor, export type, user, exported
 * property ids, generated property ids and header univ ids, which are fixed at construction. It
 * also holds a few options that can change later: the language, header captions, value resolver
 * class and the hidden-content flag. Subclasses add what is actually exported. ExportType ties
 * each output format to a file extension and to the universal language id of its display name.
 */
package hu.pridatra.webdp.api.listcontentexport;

import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;
import hu.pridatra.webdp.util.Assert;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Az entitások listájának tartalmát ki-exportálásának kontextusa.
 * 
 */
public abstract class AbstractExportContext implements ExportContextIntf {

	/**
	 * Each constant carries the extension of the exported file and the id of its localized label;
	 * for example, XLSX_EXPORT gives "xlsx" and "wdp/ListExportType_XLSX".
	 */
	public enum ExportType implements UniversalLanguageHolder {
		CSV_EXPORT("csv", "wdp/ListExportType_CSV"),
		XLSX_EXPORT("xlsx", "wdp/ListExportType_XLSX"),
		PDF_EXPORT("pdf", "wdp/ListExportType_PDF");

		private final String fileExtension;
		private final String universalLanguageId;

		ExportType(String fileExtension, String universalLanguageId) {
			this.fileExtension = fileExtension;
			this.universalLanguageId = universalLanguageId;
		}

		public String getFileExtension() {
			return fileExtension;
		}

		@Override
		public String getUniversalLanguageId() {
			return universalLanguageId;
		}
	}
	
	private final BusinessEntityDescriptor businessEntityDescriptor;
	private final ExportType exportType;
	private final Long userId;
	/**
	 * Not final, because setLanguageCode may replace it after construction.
	 */
	private String languageCode;
	private final List<String> propertyIds;
	private final Set<String> generatedPropertyIds;
	private final Map<String, String> headerUnivs;
	/**
	 * Not set by the constructor, so it stays null until setHeaderCaptions is called.
	 */
	private Map<String, String> headerCaptions;
	/**
	 * Null until setPropertyValueResolverClass is called, so callers of the getter must handle
	 * null.
	 */
	private Class<? extends ListExportPropertyValueResolver> propertyValueResolverClass;
	private boolean exportContentHidden;
	
	/**
	 * Package-private, so subclasses must live in this package. Descriptor, type, user id and
	 * language must be non-null and propertyIds must be non-empty, or the Assert calls fail.
	 * generatedPropertyIds and headerUnivs are not checked and may be null. The lists and maps are
	 * stored as given, without copying.
	 */
	AbstractExportContext(BusinessEntityDescriptor businessEntityDescriptor, ExportType exportType,
			Long userId, String languageCode, List<String> propertyIds, Set<String> generatedPropertyIds,
			Map<String, String> headerUnivs) {
		Assert.notNull(businessEntityDescriptor, "businessEntityDescriptor is null!");
		Assert.notNull(exportType, "exportType is null!");
		Assert.notNull(userId, "userId is null!");
		Assert.notNull(languageCode, "languageCode is null!");
		Assert.isNotEmpty(propertyIds, "propertyIds is null or empty!");
		this.businessEntityDescriptor = businessEntityDescriptor;
		this.exportType = exportType;
		this.userId = userId;
		this.languageCode = languageCode;
		this.propertyIds = propertyIds;
		this.generatedPropertyIds = generatedPropertyIds;
		this.headerUnivs = headerUnivs;
	}

	@Override
	public Long getUserId() {
		return userId;
	}

	@Override
	public String getLanguageCode() {
		return languageCode;
	}
	
	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	@Override
	public Map<String, String> getHeaderCaptions() {
		// Returns null when no captions were set.
		return headerCaptions;
	}
	
	public void setHeaderCaptions(Map<String, String> headerCaptions) {
		this.headerCaptions = headerCaptions;
	}

	@Override
	public Map<String, String> getHeaderUnivs() {
		return headerUnivs;
	}
	
	@Override
	public List<String> getPropertyIds() {
		return propertyIds;
	}
	
	@Override
	public Set<String> getGeneratedPropertyIds() {
		return generatedPropertyIds;
	}
	
	@Override
	public BusinessEntityDescriptor getBusinessEntityDescriptor() {
		return businessEntityDescriptor;
	}
	
	@Override
	public ExportType getExportType() {
		return exportType;
	}
	
	@Override
	public Class<? extends ListExportPropertyValueResolver> getPropertyValueResolverClass() {
		return propertyValueResolverClass;
	}
	
	public void setPropertyValueResolverClass(Class<? extends ListExportPropertyValueResolver> propertyValueResolverClass) {
		this.propertyValueResolverClass = propertyValueResolverClass;
	}

	@Override
	public boolean isExportContentHidden() {
		return exportContentHidden;
	}

	@Override
	public void setExportContentHidden(boolean exportContentHidden) {
		this.exportContentHidden = exportContentHidden;
	}
	
}
