package hu.pridatra.webdp.cache;

/**
 * Interface for caching manipulation. If any of the interface implementors needs caching than
 * {@link #loadCaches()} method have to be invoked for initialization.
 */
public interface CachingManager {

    /**
     * Initialize caching or reload caches
     */
    void loadCaches();

}
