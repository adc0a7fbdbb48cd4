/*
 * Local view of the pivot manager; it adds nothing to the remote contract.
 */
package hu.pridatra.webdp.api.pivotdatasource;

public interface PivotDataSourceManager extends PivotDataSourceManagerRemote {

}
