/*
 * Keeps one process-wide registry of named cache wrappers, each created on first request by the
 * subclass's getUnderlyingCache and kept in insertion order. Clearing works by name: a cache
 * without a loader is cleared directly, while caches that share a loader are refreshed by calling
 * that loader's load() once. clearAllCache covers every registered cache, and
 * clearStateMachineCaches covers two fixed names.
 */
package hu.pridatra.webdp.cache;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import hu.pridatra.webdp.api.cache.WebdpCache;
import hu.pridatra.webdp.api.cache.WebdpCacheLoader;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract manager class for Web Dynamic Painter's application cache management.
 *
 */
public abstract class AbstractCacheManager implements WebdpCacheManager {

	/**
	 * Logger for this class.
	 */
	private static final Logger logger = LoggerFactory.getLogger(AbstractCacheManager.class);

	/**
	 * Cache name, WebdpCache instance pairs.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static final Map<String, WebdpCache<?, ?>> caches = Collections.synchronizedMap(Maps.newLinkedHashMap());

	/**
	 * {@inheritDoc}
	 */
	public <K, V> WebdpCache<K, V> getCache(final String cacheName) {
		// A name seen for the first time is created and stored, so later calls for it return the
		// same wrapper.
		if (!caches.containsKey(cacheName)) {
			caches.put(cacheName, getUnderlyingCache(cacheName));
		}
		return (WebdpCache<K, V>) caches.get(cacheName);
	}

	public Collection<String> getCacheNames() {
		List<String> names = Lists.newArrayListWithCapacity(caches.size());
		// Names are read from each wrapper rather than from the map keys, in the order the caches
		// were first requested.
		for (final WebdpCache<?, ?> cache : caches.values()) {
			names.add(cache.getName());
		}
		return names;
	}

	/**
	 * Implement this method to create an instance with the specified type.
	 *
	 * @param cacheName Name of the requested cache.
	 * @return Implementation specific cache wrapper.
	 */
	public abstract WebdpCache getUnderlyingCache(final String cacheName);

	/**
	 * {@inheritDoc}
	 */
	public void clearAllCache() {
		Collection<String> cacheNames = getCacheNames();
		clearCaches(cacheNames);
	}

	/**
	 * {@inheritDoc}
	 */
	public void clearStateMachineCaches() {
		List<String> cacheNames = Lists.newArrayList();
		cacheNames.add("StateMachineEntity by entity descriptor id");
		cacheNames.add("stetMachineCacheByStateMachineEntityId");

		clearCaches(cacheNames);
	}

	private void clearCaches(final Collection<String> cacheNames) {
		// A linked set, so each loader shared by several caches runs once, in first-seen order;
		// getCache here also creates any named cache not yet registered.
		Set<WebdpCacheLoader> cacheLoaders = Sets.newLinkedHashSet();
		for (String cacheName : cacheNames) {
			WebdpCache<Object, Object> cache = getCache(cacheName);
			if (cache.getCacheLoader() != null) {
				cacheLoaders.add(cache.getCacheLoader());
			} else {
				cache.clear();
			}
		}
		for (WebdpCacheLoader cacheLoader : cacheLoaders) {
			cacheLoader.load();
			if (cacheLoader.getCaches() != null) {
				for (WebdpCache<?, ?> webdpCache : cacheLoader.getCaches()) {
					logger.info("Cache " + webdpCache.getName() + " reloaded");
				}
			}
		}
	}

}
