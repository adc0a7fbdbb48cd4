package hu.pridatra.webdp.cache;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.cache.WebdpCache;
import hu.pridatra.webdp.api.cache.WebdpCacheLoader;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstracted wrapper class for a cache. A cache interface of applications <b>should</b>
 * extend this class.
 *
 */
public abstract class AbstractWebdpCache<K, V> implements WebdpCache<K, V>, Serializable {

	/**
	 * Logger for this class.
	 */
	private static final Logger logger = LoggerFactory.getLogger(AbstractWebdpCache.class);
	/**
	 * A cacheLoader, that can fill up this cache.
	 */
	protected WebdpCacheLoader cacheLoader;

	/**
	 * {@inheritDoc}.
	 */
	public void setCacheLoader(final WebdpCacheLoader cacheLoader) {
		// A null loader is stored as is and nothing is registered.
		this.cacheLoader = cacheLoader;
		if (cacheLoader != null) {
			// Registering with the loader lets clear() and load() on any one cache reach every
			// cache sharing that loader.
			this.cacheLoader.addCache(this);
		}
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public WebdpCacheLoader getCacheLoader() {
		return cacheLoader;
	}

	/**
	 * Do <b>not</b> override this method. Implement <code>clearCache()</code> instead.
	 *
	 * @@see AbstractWebdpCache#clearCache
	 */
	@Override
	public final synchronized void clear() {
		// With a loader, clearing one cache clears every cache registered with it. The cast
		// requires each of those caches to extend this class.
		if (cacheLoader != null) {
			for (final WebdpCache<?, ?> cache : cacheLoader.getCaches()) {
				AbstractWebdpCache<?, ?> aCache = (AbstractWebdpCache<?, ?>) cache;
				aCache.clearCache();
				logger.info("Cache " + aCache.getName() + " cleared");
			}
		} else {
			clearCache();
		}
	}

	/**
	 * Specific cache clearance if no cacheLoader is applied.
	 *
	 *
	 * @@see AbstractWebdpCache#clear
	 */
	protected abstract void clearCache();

	/**
	 * Invoke this method to load the cache initially (and after Web Dynamic Painter's cache
	 * clearance via gui or programmatically). Do <b>not</b> forget to override the load()
	 * method in specific cache as well (if you use this inside your implementation).
	 */
	public synchronized void load() {
		// Without a loader this method does nothing.
		if (cacheLoader != null) {
			cacheLoader.load();
			for (final WebdpCache<?, ?> cache : cacheLoader.getCaches()) {
				AbstractWebdpCache<?, ?> aCache = (AbstractWebdpCache<?, ?>) cache;
				logger.info("Cache " + aCache.getName() + " loaded");
			}
		}
	}
	
	public Collection<V> values() {
		// Values are gathered into a new list at call time, one per entry.
		final List<V> values = Lists.newArrayList();
		for (final Map.Entry<K, V> entry : entrySet()) {
			values.add(entry.getValue());
		}
		return values;
	}
}
