/*
 * Maps model types to implementation classes listed in the classpath file
 * integration-model-mapping.properties, where each key and each value is a fully qualified class
 * name. getModelImplementationMappings reads the file on first use under the class lock and caches
 * the result in a static field, and every other method goes through it. getModelImplementation
 * looks up type to implementation, getModelInterface looks up implementation to type, and both
 * switchToModelInterface and newInstance fall back to the class they were given when no entry
 * matches.
 */
package hu.pridatra.webdp.model;

import com.google.common.base.Objects;
import com.google.common.collect.Maps;

import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.BeanUtils;
import hu.pridatra.webdp.util.EntityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Util class for common methods usage
 * 
 */
public final class IntegrationModelUtils {

    public static final String MODEL_MAPPING_PROPERTIES = "integration-model-mapping.properties";

    private IntegrationModelUtils() {
    }

    /**
     * An unknown name is wrapped in BaseException, so one bad line in the file stops the load and
     * leaves the cache null, and the next call tries again.
     */
    private static Class<?> getClassFromClassName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new BaseException(e);
        }
    }

    private static Map<Class, Class> modelImplementationMapping;

    public static synchronized Map<Class, Class> getModelImplementationMappings() {
        if (modelImplementationMapping == null) {
            try {
                InputStream resource = EntityUtils.class.getClassLoader().getResourceAsStream(MODEL_MAPPING_PROPERTIES);
                if (resource != null) {
                    Properties props = new Properties();
                    try {
                        props.load(resource);
                    } finally {
                        // The stream is closed in finally, so it is also closed when load throws.
                        resource.close();
                    }
                    Map<Class, Class> mapping = Maps.newHashMap();
                    for (Map.Entry<Object, Object> propEntry : props.entrySet()) {
                        mapping.put(
                                    getClassFromClassName((String) propEntry.getKey()),
                                    getClassFromClassName((String) propEntry.getValue())
                        );
                    }
                    // The field is set only after every entry has been resolved, so callers never
                    // see a half-built map.
                    modelImplementationMapping = mapping;
                } else {
                    // A missing file gives an empty map, so every lookup returns its argument
                    // unchanged.
                    modelImplementationMapping = Maps.newHashMap();
                }
            } catch (IOException e) {
                throw new BaseException(e);
            }
        }

        return modelImplementationMapping;
    }

    @SuppressWarnings("unchecked")
    public static Class<?> getModelImplementation(Class<?> modelClass) {
        Assert.notNull(modelClass, "modelIntf must be not null");
        Class<?> modelClassImpl = getModelImplementationMappings().get(modelClass);
        if (modelClassImpl != null) {
            return modelClassImpl;
        }

        return modelClass;
    }

    @SuppressWarnings("unchecked")
    public static Class<?> getModelInterface(Class<?> modelClass) {
        Assert.notNull(modelClass, "modelIntf must be not null");

        // Reverse lookup by linear scan; if two keys share one implementation, whichever entry the
        // HashMap yields first is returned.
        for (Map.Entry<Class, Class> entry : getModelImplementationMappings().entrySet()) {
            if (Objects.equal(modelClass, entry.getValue())) {
                return (Class<?>) entry.getKey();
            }
        }

        return null;
    }

    public static Class<?> switchToModelInterface(Class<?> modelClass) {
        Class<?> modelInterface = getModelInterface(modelClass);
        if (modelInterface != null) {
            return modelInterface;
        }

        return modelClass;
    }

    /**
     * With an entry A=B, newInstance(A) builds a B; with no entry it builds the given class
     * itself.
     */
    public static Object newInstance(Class<?> clazz) {
        return BeanUtils.instantiate(getModelImplementation(clazz));
    }

}
