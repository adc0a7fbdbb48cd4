/*
 * Operations a caching proxy exposes: clear every cached result, drop one method's entries, or
 * read the cache map directly.
 */
package hu.pridatra.webdp.util.ejb;

import java.util.Map;

public interface CacheContainer {

    public void clear();

    public void remove(String methodName, Class<?>[] paramTypes);

    public Map<CachingInvocationHandler.CacheKey, Object> getCache();

}
