/*
 * Contract for a module's cache setup, with a switch read from application properties.
 */
package hu.pridatra.webdp.api.cache;

import hu.pridatra.webdp.util.ApplicationProperties;

public interface WebdpModuleCacheInitializerRemote {

	/**
	 * Read once when the interface initializes; only a case-insensitive "true" enables it, and an
	 * absent property gives false.
	 */
	static final boolean DISABLE_CACHE_LOADERS = Boolean.valueOf(ApplicationProperties.getProperty(
			"disable_cache_loaders", "false"));

	void init();

}
