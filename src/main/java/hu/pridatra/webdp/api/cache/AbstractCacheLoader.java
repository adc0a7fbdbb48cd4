/*
 * Keeps the set of caches registered on a loader; subclasses supply load, and getCaches returns
 * that live set, not a copy.
 */
package hu.pridatra.webdp.api.cache;

import com.google.common.collect.Sets;

import java.util.Set;

@SuppressWarnings("rawtypes")
public abstract class AbstractCacheLoader implements WebdpCacheLoader {

	private Set<WebdpCache<?, ?>> caches = Sets.newHashSet();

	@Override
	public void addCache(WebdpCache cache) {
		caches.add(cache);
	}

	@Override
	public Set<WebdpCache<?, ?>> getCaches() {
		return caches;
	}
}
