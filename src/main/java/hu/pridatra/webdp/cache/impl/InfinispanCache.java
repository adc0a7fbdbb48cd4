/*
 * Adapts a single Infinispan cache to the WebdpCache contract by forwarding data operations to it.
 * The loader-aware clear and load come from AbstractWebdpCache, with clearCache emptying the
 * wrapped cache. The wrapped cache can be swapped after construction. Equality and hashing follow
 * the wrapped cache, so two wrappers around the same Infinispan cache compare equal.
 */
package hu.pridatra.webdp.cache.impl;

import hu.pridatra.webdp.cache.AbstractWebdpCache;
import hu.pridatra.webdp.util.Assert;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import org.infinispan.Cache;

/**
 * Wrapper class for Infinispan.
 */
public class InfinispanCache<K, V> extends AbstractWebdpCache<K, V> implements Serializable {

	private Cache infiniSpanCache;

    public InfinispanCache(final Cache infiniSpanCache) {
		// A null cache is rejected only here; setInfiniSpanCache accepts any value.
		Assert.notNull(infiniSpanCache);
        this.infiniSpanCache = infiniSpanCache;
	}

    /**
     * Called by the cache manager on start, so a wrapper already handed out keeps working after
     * the container is recreated.
     */
    public void setInfiniSpanCache(final Cache infiniSpanCache) {
        this.infiniSpanCache = infiniSpanCache;
    }

    @Override
    public String getName() {
        return infiniSpanCache.getName();
    }

	public void put(final K key, final V value) {
		infiniSpanCache.put(key, value);
	}

	public void putAll(final Map<K, V> values) {
		infiniSpanCache.putAll(values);
	}

	@SuppressWarnings("unchecked")
	public V get(final K key) {
		return (V) infiniSpanCache.get(key);
	}

	@Override
	public synchronized void clearCache() {
		infiniSpanCache.clear();
	}

	public void remove(final K key) {
		infiniSpanCache.remove(key);
	}

	@Override
	public Set<K> getKeys() {
		// Returns the underlying cache's own key set; nothing is copied here.
		return infiniSpanCache.keySet();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return infiniSpanCache.entrySet();
	}

	public boolean isEmpty() {
		return infiniSpanCache.isEmpty();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof InfinispanCache)) {
			return false;
		}

		InfinispanCache that = (InfinispanCache) o;

		if (!infiniSpanCache.equals(that.infiniSpanCache)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return infiniSpanCache.hashCode();
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("InfinispanCache{");
		sb.append("infiniSpanCache=").append(infiniSpanCache);
		sb.append('}');
		return sb.toString();
	}

}
