/*
 * Maps business-entity model types to implementation classes listed in the classpath file
 * model-mapping.properties, loading the file once under the class lock and caching the map in a
 * static field. getModelImplementation and newInstance use it to go from a type to the class to
 * build, and getModelInterface and switchToModelInterface go back from an implementation to its
 * type. When no entry matches, the class that was passed in is used.
 */
package hu.pridatra.webdp.model;

import com.google.common.base.Objects;
import com.google.common.collect.Maps;

import hu.pridatra.webdp.model.common.BusinessEntityHolder;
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
public final class ModelUtils {

    public static final String MODEL_MAPPING_PROPERTIES = "model-mapping.properties";

    private ModelUtils() {
    }

    private static Class getClassFromClassName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new BaseException(e);
        }
    }

    /**
     * Null until the first successful load; a failed load leaves it null, so the next call tries
     * again.
     */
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
                        resource.close();
                    }
                    Map<Class, Class> mapping = Maps.newHashMap();
                    for (Map.Entry<Object, Object> propEntry : props.entrySet()) {
                        mapping.put(
                                    getClassFromClassName((String) propEntry.getKey()),
                                    getClassFromClassName((String) propEntry.getValue())
                        );
                    }
                    modelImplementationMapping = mapping;
                } else {
                    // A missing file is not an error; it gives an empty map, so every type is its
                    // own implementation.
                    modelImplementationMapping = Maps.newHashMap();
                }
            } catch (IOException e) {
                throw new BaseException(e);
            }
        }

        return modelImplementationMapping;
    }

    /**
     * The cast to Class<T> is unchecked: nothing here checks that the mapped class really extends
     * modelClass.
     */
    @SuppressWarnings("unchecked")
    public static <F extends BusinessEntityHolder<?>, T extends F> Class<T> getModelImplementation(Class<F> modelClass) {
        Assert.notNull(modelClass, "modelIntf must be not null");
        Class<T> modelClassImpl = getModelImplementationMappings().get(modelClass);
        if (modelClassImpl != null) {
            return modelClassImpl;
        }

        return (Class<T>) (Class) modelClass;
    }

    @SuppressWarnings("unchecked")
    public static Class getModelInterface(Class modelClass) {
        Assert.notNull(modelClass, "modelIntf must be not null");

        // Scans values in HashMap order and returns the first key whose value equals modelClass;
        // with no match it returns null.
        for (Map.Entry<Class, Class> entry : getModelImplementationMappings().entrySet()) {
            if (Objects.equal(modelClass, entry.getValue())) {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Returns the type for a known implementation, and otherwise the argument unchanged.
     */
    public static Class switchToModelInterface(Class modelClass) {
        Class<?> modelInterface = getModelInterface(modelClass);
        if (modelInterface != null) {
            return modelInterface;
        }

        return modelClass;
    }

    /**
     * Resolves the implementation first, so a type listed in the file is built as its mapped
     * class; the result cast to T is unchecked.
     */
    public static <F extends BusinessEntityHolder<?>, T extends F> T newInstance(Class<F> clazz) {
        return (T) BeanUtils.instantiate(getModelImplementation(clazz));
    }

}
