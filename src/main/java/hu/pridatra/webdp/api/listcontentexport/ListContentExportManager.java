package hu.pridatra.webdp.api.listcontentexport;

/**
 * This is the interface of the list content export facility
 */
public interface ListContentExportManager extends ListContentExportManagerRemote {

}
