/*
 * Dynamic proxy handler that wraps a bean, answers the CacheContainer calls itself, and memoizes
 * the results of Cacheable methods in a concurrent map keyed by method and arguments. Other
 * methods go straight to the wrapped bean. Exceptions thrown by the bean are rethrown unwrapped.
 */
package hu.pridatra.webdp.util.ejb;

import com.google.common.collect.Maps;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachingInvocationHandler implements InvocationHandler, CacheContainer {

    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    private Object remoteEjb;
    private Map<CacheKey, Object> cache = Maps.newConcurrentMap();

    //ConcurrentMap-ben nem lehet null ertek, ezert kell ez a dummy.
    private static Object EMPTY_RESULT = new Object();


    /**
     * Equality compares the argument arrays deeply, so calls with equal arguments, including
     * nested arrays, share one entry. The args array is stored as passed, not copied.
     */
    public static class CacheKey {
        private final Method method;
        private final Object[] args;

        CacheKey(Method method, Object[] args) {
            this.method = method;
            this.args = args;
        }

        public Method getMethod() {
            return method;
        }

        public Object[] getArgs() {
            return args;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CacheKey)) return false;

            CacheKey cacheKey = (CacheKey) o;

            if (!Arrays.deepEquals(args, cacheKey.args)) return false;
            if (method != null ? !method.equals(cacheKey.method) : cacheKey.method != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = method != null ? method.hashCode() : 0;
            result = 31 * result + (args != null ? Arrays.deepHashCode(args) : 0);
            return result;
        }
    }

    public CachingInvocationHandler(Object remoteEjb) {
        this.remoteEjb = remoteEjb;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            // Dispatch is by method name alone, so a proxied interface method named clear or
            // getCache is served here and never reaches the bean.
            if ("clear".equals(method.getName())) {
                clear();
                return null;
            } else if ("getCache".equals(method.getName())) {
                return getCache();
            } else if ("remove".equals(method.getName())
                    && args != null
                    && args.length == 2
                    && (args[0] == null || args[0] instanceof String)
                    && (args[1] == null || args[1].getClass().equals(Class[].class))
                    ) {
                // remove is intercepted only for exactly two arguments, a String or null and a
                // Class array or null. Any other remove call falls through to the Cacheable check
                // or to plain forwarding.
                remove((String) args[0], (Class<?>[]) args[1]);
                return null;
            } else if (method.isAnnotationPresent(Cacheable.class)) {
                // A null args array, as for a no-argument method, is a valid key, because
                // deepEquals and deepHashCode treat null consistently.
                CacheKey cacheKey = new CacheKey(method, args);
                Object cachedResult = cache.get(cacheKey);
                // A null from the map means no entry, since a null result is stored as
                // EMPTY_RESULT.
                if (cachedResult == null) {
                    Object result = method.invoke(remoteEjb, args);
                    if (result == null) {
                        cache.put(cacheKey, EMPTY_RESULT);
                        return result;
                    } else {
                        cache.put(cacheKey, result);
                        return result;
                    }
                } else {
                    // Maps the sentinel back to null. E.g. a first call that returns null stores
                    // EMPTY_RESULT, and later identical calls return null without reaching the
                    // bean.
                    return cachedResult == EMPTY_RESULT ? null : cachedResult;
                }
            } else {
                return method.invoke(remoteEjb, args);
            }
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so callers see the bean's own exception, as if they
            // had called the bean directly.
            throw e.getCause();
        }
    }

    @Override
    public void clear() {
        cache.clear();
    }

    @Override
    public void remove(String methodName, Class<?>[] paramTypes) {
        // A null type array is treated as empty, so it matches no-argument methods.
        if (paramTypes == null) {
            paramTypes = new Class<?>[0];
        }
        // Matches on name and exact parameter types, and drops that method's entries for every
        // argument list. The concurrent map allows removal while its key set is being iterated.
        for (CacheKey key : cache.keySet()) {
            if (key.getMethod().getName().equals(methodName)
                    && java.util.Arrays.equals(key.getMethod().getParameterTypes(), paramTypes)) {
                cache.remove(key);
            }
        }
    }

    @Override
    public Map<CacheKey, Object> getCache() {
        return cache;
    }
}
