/*
 * Local variant of the card list data source contract, adding no methods.
 */
package hu.pridatra.webdp.api.cardlistdatasource;

public interface CardListDataSourceManager extends
        CardListDataSourceManagerRemote {
}
