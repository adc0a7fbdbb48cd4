package hu.pridatra.webdp.api.configCheck;

/**
 * Local Interface for the Config Check Manager 
 *
 */
public interface ConfigCheckManager extends ConfigCheckManagerRemote {

}
