/*
 * Local variant of HistoryBusinessEntityDataSourceManagerRemote, adding no methods.
 */
package hu.pridatra.webdp.api.datasource;

public interface HistoryBusinessEntityDataSourceManager extends HistoryBusinessEntityDataSourceManagerRemote {

}
