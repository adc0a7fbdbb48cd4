package hu.pridatra.webdp.api.datasource;

/**
 * Entitás előzmények lekérdezésére szolgál
 */
public interface HistoryBusinessEntityDataSourceManagerRemote extends BusinessEntityDataSourceManagerRemote {

}
