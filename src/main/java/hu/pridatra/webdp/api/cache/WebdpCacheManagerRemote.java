/*
 * Contract for looking up a named cache with caller-chosen key and value types, clearing all or
 * only state-machine caches, listing cache names, starting and stopping the manager, and
 * collecting statistics.
 */
package hu.pridatra.webdp.api.cache;

import hu.pridatra.webdp.cache.statistics.WebdpCacheStatisticsIntf;
import hu.pridatra.webdp.util.annotation.CustomEJBLookup;

import java.util.Collection;
import java.util.List;

@CustomEJBLookup(ejbModule = "webdp-cache-ejb")
public interface WebdpCacheManagerRemote {

    <K, V> WebdpCache<K, V> getCache(String name);

    void clearAllCache();

    void clearStateMachineCaches();

    Collection<String> getCacheNames();

    void start();

    void stop();

    List<WebdpCacheStatisticsIntf> getStatistics();
}
