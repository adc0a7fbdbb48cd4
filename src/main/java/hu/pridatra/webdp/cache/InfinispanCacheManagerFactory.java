package hu.pridatra.webdp.cache;

import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.BaseException;

import java.io.IOException;

import org.infinispan.manager.DefaultCacheManager;

public class InfinispanCacheManagerFactory {
    // The cache container.
    DefaultCacheManager cacheManager;
    // An instance.
    private static InfinispanCacheManagerFactory INSTANCE =
            new InfinispanCacheManagerFactory();

    private static final String INFINISPAN_CONFIG_FILE = "infinispan_config_file";

    /**
     * The private constructor.
     */
    private InfinispanCacheManagerFactory() {
        // The manager is built when the class initializes. A missing config file therefore fails
        // class initialization, not the first getInstance call.
        createNewCacheManager();
    }

    /**
     * Gets the instance.
     */
    public static final InfinispanCacheManagerFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Gets (or even creates the cache manager) the cache manager. It reads the path of the ispn config file from the
     * ApplicationProperties class. If the config file location can not found in the property it uses infinispan.xml for
     * initialize the cache manager.
     *
     * @return initialized instance of the cache manager.
     */
    public synchronized DefaultCacheManager getCacheManager() {
        // After destroyCacheManager, the next call builds a fresh manager from the config file.
        if (cacheManager == null) {
            createNewCacheManager();
        }
        return cacheManager;
    }

    /**
     * Creates new chache manager instance.
     */
    private void createNewCacheManager() {
        // Falls back to infinispan.xml when the property is not set.
        final String infinispanConfigFile =
                ApplicationProperties.getProperty(INFINISPAN_CONFIG_FILE, "infinispan.xml");
        try {
            cacheManager = new DefaultCacheManager(infinispanConfigFile);
        } catch (IOException e) {
            // The IOException is wrapped so callers need no throws clause.
            throw new BaseException("Couldn't find " + infinispanConfigFile, e);
        }
    }

    /**
     * Stops the cache manager and remove it so it will reinitialized with the next getCacheManager() call.
     */
    public synchronized void destroyCacheManager() {
        if (cacheManager != null) {
            // Stopped before being cleared, so no running manager is left unreachable.
            cacheManager.stop();
            cacheManager = null;
        }
    }
}
