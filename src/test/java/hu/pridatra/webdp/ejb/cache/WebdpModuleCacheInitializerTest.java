/*
 * Checks that the module cache initializer refills the "Business Module By Name" cache. The test
 * empties the cache through the local cache manager, calls init on the remote initializer, and
 * expects the wdp module to be present again under its name.
 */
package hu.pridatra.webdp.ejb.cache;

import static org.junit.Assert.assertNotNull;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.cache.WebdpCache;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.cache.WebdpModuleCacheInitializerRemote;

import org.junit.Test;

public class WebdpModuleCacheInitializerTest {

    @Test
    public void initLoadsTheModuleCaches() throws Exception {
        WebdpContainer.initialized();
        WebdpCache<String, Object> modules = WebdpContainer.local("WebdpCacheManagerBean", WebdpCacheManager.class)
                .getCache("Business Module By Name");
        // Clearing first ensures the later get proves init reloaded the entry, rather than finding
        // one left by earlier lookups.
        modules.clear();

        WebdpContainer.<WebdpModuleCacheInitializerRemote> remote("WebdpModuleCacheInitializerBean").init();

        assertNotNull(modules.get("wdp"));
    }
}
