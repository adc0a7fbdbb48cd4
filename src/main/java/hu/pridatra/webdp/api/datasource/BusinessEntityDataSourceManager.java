/*
 * Local variant of BusinessEntityDataSourceManagerRemote; it adds no methods of its own.
 */
package hu.pridatra.webdp.api.datasource;

public interface BusinessEntityDataSourceManager extends BusinessEntityDataSourceManagerRemote {


}
