/*
 * Local variant of the cache manager contract, adding no methods of its own.
 */
package hu.pridatra.webdp.api.cache;

import hu.pridatra.webdp.util.annotation.CustomEJBLookup;

@CustomEJBLookup(ejbModule = "webdp-cache-ejb")
public interface WebdpCacheManager extends WebdpCacheManagerRemote {

}
