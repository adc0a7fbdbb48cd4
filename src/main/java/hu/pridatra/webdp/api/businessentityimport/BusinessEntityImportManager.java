/*
 * Declares no methods of its own and only inherits importBusinessEntities from the remote
 * interface.
 */
package hu.pridatra.webdp.api.businessentityimport;

public interface BusinessEntityImportManager extends BusinessEntityImportManagerRemote {
}
