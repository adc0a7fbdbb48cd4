package hu.pridatra.webdp.api.cache;

import java.io.Serializable;
import java.util.Set;

/**
 * Loads the data of the caches registered on it.
 */
public interface WebdpCacheLoader extends Serializable {

	/**
	 * initialize cache data, that should be loaded at the first usage or with
	 * any event, or in every call ( it is depend on subclass implementation )
	 */
	void load();

	/**
	 * add WebdpCache subclass for current cacheloader
	 * 
	 * @param cache
	 */
	@SuppressWarnings("rawtypes")
	public void addCache(WebdpCache cache);

	/**
	 * Returns the caches registered through addCache; in AbstractCacheLoader this is the live set,
	 * and duplicate registrations are dropped.
	 */
	public Set<WebdpCache<?, ?>> getCaches();
}
