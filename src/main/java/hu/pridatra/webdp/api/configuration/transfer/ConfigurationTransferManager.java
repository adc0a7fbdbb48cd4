package hu.pridatra.webdp.api.configuration.transfer;

/**
 * Local interface of ConfigurationTransferManager
 *
 */
public interface ConfigurationTransferManager extends ConfigurationTransferManagerRemote {

}
