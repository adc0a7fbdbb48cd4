package hu.pridatra.webdp.api.configuration;

/**
 * <p>Service which run at repository initialize. 
 * </p>
 *
 */
public interface ConfigurationInitializer extends ConfigurationInitializerRemote {

	

}
