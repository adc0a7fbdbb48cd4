/*
 * Declares a named, serializable key-value cache with map-like access, an attachable
 * WebdpCacheLoader and load to force a reload; WebdpCacheLoader holds the reverse link through
 * addCache and getCaches.
 */
package hu.pridatra.webdp.api.cache;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface WebdpCache<K, V> extends Serializable {

    String getName();

    void put(K key, V value);

    void putAll(Map<K, V> map);

    V get(K key);

    void clear();

    void remove(K key);

    Collection<K> getKeys();

    Collection<V> values();

    Set<Map.Entry<K, V>> entrySet();

    boolean isEmpty();

    void setCacheLoader(WebdpCacheLoader cacheLoader);

    WebdpCacheLoader getCacheLoader();

    /**
     * force reload cache
     */
    void load();
}
