package hu.pridatra.webdp.api.configuration.version;

/**
 * Local interface of ConfigVersionManager
 *
 */
public interface ConfigVersionManager extends ConfigVersionManagerRemote {

}
