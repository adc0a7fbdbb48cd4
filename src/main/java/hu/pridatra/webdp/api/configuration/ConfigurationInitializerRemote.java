package hu.pridatra.webdp.api.configuration;

/**
 * <p>Service which run at repository initialize. 
 * </p>
 *
 */
public interface ConfigurationInitializerRemote {

	/** Initialize environment. */
	public void run();

	/**
	 * Update specified module from predefined csv based on refresh date in db.
	 * 
	 * @param moduleName name of the module to reload the base data from csv
	 * 
	 */
	public void refreshModuleFromCsv(String moduleName);

	/** Synchronizes the modules. */
	public void syncronizeModules(String debugEmail);

}
