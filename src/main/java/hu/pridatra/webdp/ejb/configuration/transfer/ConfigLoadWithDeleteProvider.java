package hu.pridatra.webdp.ejb.configuration.transfer;

import hu.pridatra.webdp.api.configuration.transfer.ConfigLoadWithDelete;
import hu.pridatra.webdp.api.configuration.transfer.ConfigLoadWithDeleteFactory;
import hu.pridatra.webdp.api.configuration.transfer.ConfigLoadWithDeleteFactorySupport;
import hu.pridatra.webdp.api.configuration.transfer.ConfigLoadWithDeleteSupport;
import hu.pridatra.webdp.util.BeanUtils;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.ScannerUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the delete-before-load handler of a configuration entity class. Handlers marked with
 * {@link ConfigLoadWithDeleteSupport} and those returned by factories marked with
 * {@link ConfigLoadWithDeleteFactorySupport} come first; other classes get a
 * {@link WebdpConfigLoadWithDelete} when it supports them.
 */
public final class ConfigLoadWithDeleteProvider {

    /**
     * Scanned handlers by entity class, built on first use.
     */
    private static Map<Class<?>, ConfigLoadWithDelete> scannedHandlers;

    private ConfigLoadWithDeleteProvider() {
    }

    /**
     * @return the handler of the entity class, or null when no handler deletes it
     */
    public static ConfigLoadWithDelete getConfigLoadWithDelete(Class<?> entityClass) {
        ConfigLoadWithDelete handler = getScannedHandlers().get(entityClass);
        if (handler == null) {
            try {
                handler = new WebdpConfigLoadWithDelete(entityClass);
            } catch (WebdpConfigLoadWithDelete.UnsupportedEntityClassException e) {
                return null;
            }
        }
        return handler;
    }

    private static synchronized Map<Class<?>, ConfigLoadWithDelete> getScannedHandlers() {
        if (scannedHandlers == null) {
            Map<Class<?>, ConfigLoadWithDelete> handlers = new HashMap<>();
            ClassLoader classLoader = ConfigLoadWithDeleteProvider.class.getClassLoader();
            for (Class<?> clazz : ScannerUtils.getClassesWithAnnotation(ConfigLoadWithDeleteSupport.class, classLoader)) {
                handlers.put(clazz.getAnnotation(ConfigLoadWithDeleteSupport.class).configEntity(),
                        (ConfigLoadWithDelete) BeanUtils.instantiate(clazz));
            }
            for (Class<?> clazz : ScannerUtils.getClassesWithAnnotation(ConfigLoadWithDeleteFactorySupport.class, classLoader)) {
                ConfigLoadWithDeleteFactory factory = (ConfigLoadWithDeleteFactory) BeanUtils.instantiate(clazz);
                for (Pair<Class<?>, ConfigLoadWithDelete> pair : factory.getConfigLoadWithDeleteInstances()) {
                    handlers.put(pair.getFirst(), pair.getSecond());
                }
            }
            scannedHandlers = handlers;
        }
        return scannedHandlers;
    }
}
