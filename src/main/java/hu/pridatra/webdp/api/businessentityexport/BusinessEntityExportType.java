/*
 * Supported export formats. Each constant carries the language key returned through
 * UniversalLanguageHolder and the file extension, without a dot, for its output file.
 */
package hu.pridatra.webdp.api.businessentityexport;

import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

public enum BusinessEntityExportType implements UniversalLanguageHolder {
	CSV("wdp/BusinessEntityExportType_CSV", "csv")
	;

	private final String universalLanguageId;
	private final String fileExtension;

	BusinessEntityExportType(String universalLanguageId, String fileExtension) {
		this.universalLanguageId = universalLanguageId;
		this.fileExtension = fileExtension;
	}

	@Override
	public String getUniversalLanguageId() {
		return universalLanguageId;
	}

	public String getFileExtension() {
		return fileExtension;
	}
}
