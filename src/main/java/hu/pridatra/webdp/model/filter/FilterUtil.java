package hu.pridatra.webdp.model.filter;

import hu.pridatra.webdp.model.ConfigurationIdentifiable;
import hu.pridatra.webdp.model.common.DynamicItemHolder;
import hu.pridatra.webdp.util.EntityUtils;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.StringUtils;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads property values by reflective getter calls along dotted paths, and evaluates filters in
 * memory.
 */
public final class FilterUtil {

    /**
     * Caches getters per (class, property name) pair; a failed lookup is not cached.
     */
    private static Map<Pair<Class, String>, Method> methodCache = new ConcurrentHashMap<>();

    private FilterUtil() {
    }

    /**
     * Null-safe by default: a null anywhere along the path yields null instead of an exception.
     */
    public static <T> T getValue(Object entity, String propertyName) {
        return getValue(entity, propertyName, true);
    }

    /**
     * Returns the value for the specified <code>propertyName</code> in the
     * given  <code>entity</code> object. Protected properties are accessed by
     * their getter methods.
     *
     * @param entity     The entity object which contains the property
     * @param propertyName The full name of the property. You can access nested
     *                   entities using '.' in the propertyName (for example "user.name").
     * @param nullSafeNavigation is null safe property path navigation allowed
     * @return The value of the property
     * @throws IllegalArgumentException When no such method is found to get the
     *                                  value of the field with or the value cannot be accessed
     */
    public static <T> T getValue(Object entity, String propertyName, boolean nullSafeNavigation) throws NullValueNavigationException{
        if (entity == null) {
            if (!nullSafeNavigation) {
                throw new NullValueNavigationException(propertyName, null);
            }
            return null;
        } else if (entity instanceof ConfigurationIdentifiable && "referenceName".equals(propertyName)) {
            return (T) ((ConfigurationIdentifiable)entity).getReferenceName();
        }
        Class<?> propertyClass = entity.getClass();
        Object bean = entity;

        //Split to child entity function, get the method of the child entity, and invoke it with the child object
        String[] simplePropertyNames = propertyName.split("\\.");
        // String.split drops trailing empty parts, so "a." would split into just "a" without this
        // check. Empty inner parts such as "a..b" are caught per segment below.
        if (propertyName.endsWith(".") || 0 == simplePropertyNames.length) {
            throw new IllegalArgumentException("Invalid property name '" + propertyName + "'");
        }
        for (int i = 0; i < simplePropertyNames.length; i++) {
            final String simplePropertyName = simplePropertyNames[i].trim();
            if (simplePropertyName.length() <= 0) {
                throw new IllegalArgumentException("Empty or invalid property identifier in '" + propertyName + "'");
            }
            try {
                Method getter = getMethod(simplePropertyName, propertyClass);
                try {
                    bean = getter.invoke(bean);
                    if (bean == null) {
                        throwNullValueNavigationExceptionIfNeeded(bean, nullSafeNavigation, simplePropertyNames, i);
                        return null;
                    }
                } catch (NullValueNavigationException e) {
                    // Rethrown as is, so the catch below does not wrap it as an
                    // IllegalArgumentException.
                    throw e;
                } catch (Exception e) {
                    // Getting the value of the property failed
                    throw new IllegalArgumentException("Cannot invoke method '" + getter.getName() + "' in class " + propertyClass.getName(), e);
                }
                
                // The next getter is looked up on the model implementation of the declared return
                // type, not on the runtime class of the value.
                propertyClass = EntityUtils.getModelImplementation(getter.getReturnType());
            } catch (NoSuchMethodException e) {
                //if the property not found then it may be a dynamic field
                if (DynamicItemHolder.class.isAssignableFrom(propertyClass)) {
                    Object dynamicField = null;
                    // Dynamic fields are checked before virtual fields. From here on the runtime
                    // class of the field value drives lookups.
                    Map<String, Object> dynamicFields = ((DynamicItemHolder) bean).getDynamicFieldMap();
                    if (dynamicFields != null && dynamicFields.containsKey(simplePropertyName)) {
                        dynamicField = dynamicFields.get(simplePropertyName);
                        if (dynamicField == null) {
                            throwNullValueNavigationExceptionIfNeeded(dynamicField, nullSafeNavigation, simplePropertyNames, i);
                            return null;
                        }
                        bean = dynamicField;
                        propertyClass = bean.getClass();
                        continue;
                    }
                    //if the property not found then it may be a virtual field
                    Map<String, Object> virtualFields = ((DynamicItemHolder) bean).getVirtualFieldMap();
                    if (virtualFields != null && virtualFields.containsKey(simplePropertyName)) {
                        Object virtualField = virtualFields.get(simplePropertyName);
                        if (virtualField == null) {
                            throwNullValueNavigationExceptionIfNeeded(virtualField, nullSafeNavigation, simplePropertyNames, i);
                            return null;
                        }
                        bean = virtualField;
                        propertyClass = bean.getClass();
                        continue;
                    }
                    // An unknown name on a DynamicItemHolder yields null even when null-safe
                    // navigation is off.
                    return null;
                }
                throw new IllegalArgumentException("Property '" + simplePropertyName + "' not found in class " + propertyClass.getName(), e);
            }
        }
        return (T) bean;
    }

    /**
     * A null is an error only before the last segment, since a null final value is a legitimate
     * result. For "a.b.c" with a.b null (index 1), propertyId is "a.b.c" and the null-safe part is
     * "a"; at index 0 the part is null.
     */
    private static void throwNullValueNavigationExceptionIfNeeded(Object bean, boolean nullSafeNavigation, String[] propertyNames, int propertyNameIndex) throws NullValueNavigationException {
        if (bean == null && !nullSafeNavigation && propertyNameIndex < propertyNames.length - 1) {
            throw new NullValueNavigationException(StringUtils.collectionToDelimitedString(Arrays.asList(propertyNames), "."), (propertyNameIndex == 0 ? null : StringUtils.collectionToDelimitedString(Arrays.asList(Arrays.copyOf(propertyNames, propertyNameIndex)), ".")));
        }
    }

    public static class NullValueNavigationException extends RuntimeException {

        private final String propertyId;
        private final String nullSafePropertyIdPart;

        public NullValueNavigationException(String propertyId, String nullSafePropertyIdPart) {
            super(String.format("Null value found when resolving value of property id '%s'. The null safe property part is '%s'.", propertyId, nullSafePropertyIdPart));
            this.propertyId = propertyId;
            this.nullSafePropertyIdPart = nullSafePropertyIdPart;
        }

        public String getPropertyId() {
            return propertyId;
        }

        public String getNullSafePropertyIdPart() {
            return nullSafePropertyIdPart;
        }
    }


    public interface MultiselectionChangeListener extends Serializable {
        void multiselectionChanged(Object itemId);

    }

    public interface FilterCloseListenerAccepter {
        void setFilterCloseListener(FilterCloseListener filterCloseListener);
    }

    public interface FilterCloseListener extends Serializable {
        /**
         * Called when a filter is closed
         */
        void filterClosed();
    }

    public interface FilterChipsGenerator {
        /**
         * Generate list of filter chip captions.
         */
        List<String> generateFilterChipsText();

        /**
         * Clear filter value.
         * @param property The property for which filter we want to clear the value 
         */
        void clearFilterValue(String property);
    }

    /**
     * Only public methods, including inherited ones, are found. "getX" is tried first, then "isX".
     * The NoSuchMethodException from the "isX" attempt reaches the caller.
     */
    public static Method getMethod(String propertyName, Class<?> propertyClass) throws SecurityException, NoSuchMethodException {
        Pair<Class, String> key = new Pair(propertyClass, propertyName);
        Method method = methodCache.get(key);
        if (method == null) {
            String methodNamePostfix = StringUtils.firstLetterUpper(propertyName);
            try {
                method = propertyClass.getMethod("get" + (methodNamePostfix));
            } catch (NoSuchMethodException e) {
                // Falls back to getter functions prefixed by 'is' (Boolean properties)
                method = propertyClass.getMethod("is" + (methodNamePostfix));
            }
            methodCache.put(key, method);
        }
        return method;
    }


    /**
     * All filters must pass; a null or empty collection passes. Evaluation stops at the first
     * failing filter.
     */
    public static boolean passesFilters(Collection<? extends Filter> filters, Object entity) {
        if (filters != null) {
            for (Filter filter : filters) {
                if (!filter.passesFilter(entity)) {
                    return false;
                }
            }
        }
        return true;
    }

}
