/*
 * Exercises the cache manager bean of the shared test container in three ways: clearing every
 * cache, stopping and restarting the manager, and building the per-cache statistics list. Each
 * test calls WebdpContainer.initialized() first. The caches a test creates get a System.nanoTime()
 * suffix, so they never collide with caches that other tests left in the same container.
 */
package hu.pridatra.webdp.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.cache.WebdpCache;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.cache.WebdpCacheManagerRemote;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.cache.statistics.WebdpCacheStatistic;
import hu.pridatra.webdp.cache.statistics.WebdpCacheStatisticsIntf;

import java.util.List;

import org.junit.Test;

public class WebdpCacheManagerTest {

    @Test
    public void clearAllCacheEmptiesPlainCachesAndReloadsLoadedOnes() throws Exception {
        WebdpContainer.initialized();
        WebdpCacheManager manager = WebdpContainer.local("WebdpCacheManagerBean", WebdpCacheManager.class);
        // A name no other test has used makes getCache return a new, empty cache, so the single
        // put below is its only entry.
        WebdpCache<String, String> plain = manager.getCache("jobs-plain-" + System.nanoTime());
        plain.put("k", "v");

        manager.clearAllCache();

        // After clearAllCache the plain cache no longer holds the entry it had just been given.
        assertNull(plain.get("k"));
        // "Business Module By Name" is a loaded cache. A non-null value for "wdp" right after
        // clearing shows that clearAllCache refills such caches instead of leaving them empty.
        assertNotNull(manager.getCache("Business Module By Name").get("wdp"));
    }

    @Test
    public void cachesWorkAgainAfterStopAndStart() throws Exception {
        WebdpContainer.initialized();
        WebdpCacheManagerRemote remote = WebdpContainer.remote("WebdpCacheManagerBean");
        remote.stop();
        remote.start();

        // A user lookup after the restart goes through caches the manager had stopped, so a
        // non-null admin shows they serve requests again.
        assertNotNull(WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin"));
    }

    @Test
    public void getStatisticsReportsEachCache() throws Exception {
        WebdpContainer.initialized();
        WebdpCacheManager manager = WebdpContainer.local("WebdpCacheManagerBean", WebdpCacheManager.class);
        String name = "jobs-stat-" + System.nanoTime();
        WebdpCache<String, String> cache = manager.getCache(name);
        cache.put("k", "v");
        // One put followed by one get of the same key should record exactly one hit.
        cache.get("k");

        List<WebdpCacheStatisticsIntf> statistics = manager.getStatistics();

        // One statistic per cache name is expected.
        assertEquals(manager.getCacheNames().size(), statistics.size());
        // The cache created in this test is expected to be the last statistic in the list. The
        // cast gives access to getCacheName and getHits.
        WebdpCacheStatistic statistic = (WebdpCacheStatistic) statistics.get(statistics.size() - 1);
        assertEquals(name, statistic.getCacheName());
        assertEquals(Long.valueOf(1), statistic.getHits());
    }
}
