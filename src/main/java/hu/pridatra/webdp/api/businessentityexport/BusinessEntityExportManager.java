/*
 * Local view of the export manager; it adds nothing to the remote interface it extends.
 */
package hu.pridatra.webdp.api.businessentityexport;

public interface BusinessEntityExportManager extends BusinessEntityExportManagerRemote {

}
