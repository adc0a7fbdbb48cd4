/*
 * Export operations callable remotely: one business entity by name, or several by a set of names,
 * written as the given context describes.
 */
package hu.pridatra.webdp.api.businessentityexport;

import java.util.Set;

public interface BusinessEntityExportManagerRemote {

	void exportBusinessEntities(String businessEntityName, BusinessEntityExportContext businessEntityExportContext);

	void exportBusinessEntities(Set<String> businessEntityNames, BusinessEntityExportContext businessEntityExportContext);

}
