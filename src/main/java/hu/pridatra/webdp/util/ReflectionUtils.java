package hu.pridatra.webdp.util;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class, contains reflection related methods.
 *
 *
 */
public final class ReflectionUtils {

    private static Logger LOG = LoggerFactory.getLogger(ReflectionUtils.class);

    private static ReflectionUtils INSTANCE = new ReflectionUtils();

    // cache of the declared fields per class
    private static Map<Class<?>, Field[]> fieldCache = Maps.newConcurrentMap();

    private static Map<Class<?>, Set<Field>> fieldsInClassHierarchyCache = Maps.newConcurrentMap();

    // cache for ReflectionUtils.getField
    private static Map<Pair<Class, String>, Field> fieldCacheByClassAndName = Maps
            .newConcurrentMap();

    private static Map<Field, Boolean> annotationPresentOnFieldCache = Maps.newConcurrentMap();

    private ReflectionUtils() {
    }

    /**
     * Gets the value of the given field name by invoking the getter method of the given object.
     *
     * @param fieldName given field name
     * @param instance given object
     * @return the value of the given field name
     * @exception BaseException wrapped caused
     * @see BaseException
     */
    public static Object invokeGetterByFieldName(String fieldName, Object instance) {
        // Only a public no-argument "get" method is looked up, inherited ones included. Boolean
        // "is" getters are not found.
        String classPrefix = instance.getClass().getSimpleName() + ".";
        String getterMethodName = "get" + StringUtils.firstLetterUpper(fieldName);

        try {
            Method method = getGetterMethod(instance.getClass(), fieldName);

            if (method == null) {
                // NoSuchMethodError is an Error, not an Exception, so it is not caught below and
                // reaches the caller unwrapped.
                throw new NoSuchMethodError(classPrefix + getterMethodName + "() is not found");
            }

            // An exception thrown by the getter itself arrives as InvocationTargetException and is
            // wrapped in BaseException.
            return method.invoke(instance);
        } catch (Exception e) {
            throw new BaseException("Invocation of " + classPrefix + getterMethodName
                    + "() has failed", e);
        }
    }

    /**
     * Returns the public getter method of the given field, or null if there is none.
     */
    public static Method getGetterMethod(Class cls, String fieldName) {
        try {
            return cls.getMethod("get" + StringUtils.firstLetterUpper(fieldName));
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Sets the value of the given field name by invoking the setter method of the given object.
     *
     * @param fieldName given field name
     * @param instance given object
     * @param valueClass given class of the value
     * @param value given value
     * @return invoke result
     * @exception BaseException wrapped caused
     * @see BaseException
     */
    public static Object invokeSetterByFieldName(String fieldName, Object instance,
            Class<?> valueClass, Object value) {
        String setterMethodName = "set" + StringUtils.firstLetterUpper(fieldName);

        try {
            // Requires an exact parameter type match. A setter declared for a supertype of
            // valueClass is not found here; getSetterByFieldNameWithParentValueClass searches for
            // it.
            Method method = instance.getClass().getMethod(setterMethodName, valueClass);

            return method.invoke(instance, value);
        } catch (Exception e) {
            String classPrefix = instance.getClass().getSimpleName() + ".";
            throw new BaseException("Invocation of " + classPrefix + setterMethodName + "("
                    + valueClass.getSimpleName() + ") has failed", e);
        }
    }

    public static Object invokeSetterByFieldNameWithParentValueClass(String fieldName,
            Object instance,
            Class<?> valueClass, Object value) {
        String classPrefix = instance.getClass().getSimpleName() + ".";
        String setterMethod = "set" + StringUtils.firstLetterUpper(fieldName) + "("
                + valueClass.getSimpleName() + ")";
        try {
            Method method = getSetterByFieldNameWithParentValueClass(fieldName, instance,
                    valueClass);

            return method.invoke(instance, value);
        } catch (NoSuchMethodException e) {
            throw new BaseException(classPrefix + setterMethod + " is not found", e);
        } catch (InvocationTargetException e) {
            throw new BaseException("Invocation of " + classPrefix + setterMethod + " has failed", e);
        } catch (IllegalAccessException e) {
            throw new BaseException(classPrefix + setterMethod + " cannot be accessed", e);
        }
    }

    public static Method getSetterByFieldNameWithParentValueClass(String fieldName, Object instance,
            Class<?> valueClass) throws NoSuchMethodException {
        String setterMethodName = "set" + StringUtils.firstLetterUpper(fieldName);

        try {
            // Search order: the exact value class, then the interface returned by
            // EntityUtils.getModelInterface, then each superclass in turn. Recursion stops when
            // getSuperclass returns null.
            return instance.getClass().getMethod(setterMethodName, valueClass);
        } catch (NoSuchMethodException e) {
            Class commonModelInterface = EntityUtils.getModelInterface(valueClass);
            if (commonModelInterface != null) {
                try {
                    /**
                     * Call with the CommonModel interface
                     */
                    return getSetterByFieldNameWithParentValueClass(fieldName,
                            instance, commonModelInterface);
                } catch (NoSuchMethodException nmex) {
                    String classPrefix = instance.getClass().getSimpleName() + ".";
                    LOG.trace(classPrefix + setterMethodName + "("
                            + commonModelInterface.getSimpleName() + ") is not found");
                }
            }

            Class<?> superValueClass = valueClass.getSuperclass();
            if (superValueClass != null) {
                try {
                    return getSetterByFieldNameWithParentValueClass(fieldName, instance,
                            superValueClass);
                } catch (NoSuchMethodException nmex) {
                    String classPrefix = instance.getClass().getSimpleName() + ".";
                    LOG.trace(classPrefix + setterMethodName + "("
                            + superValueClass.getSimpleName() + ") is not found");
                }
            }
            String classPrefix = instance.getClass().getSimpleName() + ".";
            // The message names the class the caller asked for, not the last class tried.
            throw new NoSuchMethodException(classPrefix + setterMethodName + "("
                    + valueClass.getSimpleName() + ") is not found");
        }
    }

    /**
     * Returns a getter method for a field with name fieldName in object instance where return value
     * is assignable from returnValueClass and tries to search superclasses of the return type if
     * there's no getter method.
     *
     * @param fieldName field name
     * @param instance the object
     * @param returnValueClass the return value type
     *
     * @return The found getter method, null if its return type is not assignable to returnValueClass.
     */
    public static Method getGetterByFieldNameWithParentValueClass(String fieldName, Object instance,
            Class<?> returnValueClass) throws NoSuchMethodException {
        String getterMethodName = "get" + StringUtils.firstLetterUpper(fieldName);

        try {
            Method getterMethod = instance.getClass().getMethod(getterMethodName);

            // A null returnValueClass accepts any return type. A getter with a non-assignable
            // return type gives null without any parent search.
            if (returnValueClass == null || returnValueClass
                    .isAssignableFrom(getterMethod.getReturnType())) {
                return getterMethod;
            } else {
                return null;
            }
        } catch (NoSuchMethodException e) {
            if (returnValueClass == null) {
                throw e;
            }
            Class commonModelInterface = EntityUtils.getModelInterface(returnValueClass);
            if (commonModelInterface != null) {
                try {
                    /**
                     * Call with the CommonModel interface
                     */
                    return getGetterByFieldNameWithParentValueClass(fieldName, instance,
                            commonModelInterface);
                } catch (NoSuchMethodException nmex) {
                    String classPrefix = instance.getClass().getSimpleName() + ".";
                    LOG.trace(classPrefix + getterMethodName + "("
                            + commonModelInterface.getSimpleName() + ") is not found");
                }
            }

            Class<?> superValueClass = returnValueClass.getSuperclass();
            if (superValueClass != null) {
                try {
                    return getGetterByFieldNameWithParentValueClass(fieldName, instance,
                            superValueClass);
                } catch (NoSuchMethodException nmex) {
                    String classPrefix = instance.getClass().getSimpleName() + ".";
                    LOG.trace(classPrefix + getterMethodName + "("
                            + superValueClass.getSimpleName() + ") is not found");
                }
            }
            // Reached once every candidate in the return type's hierarchy has failed.
            String classPrefix = instance.getClass().getSimpleName() + ".";
            throw new NoSuchMethodException(classPrefix + getterMethodName + "("
                    + returnValueClass.getSimpleName() + ") is not found");
        }
    }

    /**
     * Invokes the given method.
     *
     * @param method given method
     * @param instance given object
     * @param value given value
     * @return invoke result
     * @exception BaseException wrapped caused
     * @see BaseException
     */
    public static Object invokeMethod(Method method, Object instance, Object... value) {
        try {
            // The varargs array is passed as the argument list of the call.
            return method.invoke(instance, value);
        } catch (Exception e) {
            String className = instance.getClass().getSimpleName();
            throw new BaseException("Invocation of method on class " + className + " has failed: "
                    + method, e);
        }
    }

    /**
     * Returns a Field by class and name even inherited ones.
     */
    public static Field getField(Class<?> clazz, String name) {
        Pair<Class, String> key = new Pair<>(clazz, name);
        // Only hits are cached, so a missing field repeats the lookup on every call.
        Field field = fieldCacheByClassAndName.get(key);

        if (field == null) {
            // Searches the class, its superclasses and interfaces, and includes non-public fields.
            field = FieldUtils.getField(clazz, name, true);

            if (field != null) {
                fieldCacheByClassAndName.put(key, field);
            }
        }

        return field;
    }

    /**
     * Copy source fields values to target.
     *
     * @param source the source object
     * @param target the target object
     *
     * @see IllegalAccessException
     * @see IllegalArgumentException
     */
    public static void copyFields(Object source, Object target) {
        Class<?> obj = source.getClass();

        // Walks the source's hierarchy up to, but not including, Object. Values are copied by
        // reference.
        while (!obj.equals(Object.class)) {

            final Field[] fields = getDeclaredFields(obj);

            for (int i = 0; i < fields.length; i++) {
                // The Field objects come from the shared cache, so accessibility stays enabled for
                // every later user of them.
                fields[i].setAccessible(true);

                try {
                    // Fails and is skipped when target is not an instance of the field's declaring
                    // class, so only fields of classes both objects share are copied.
                    fields[i].set(target, fields[i].get(source));
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    // ignored
                }
            }
            obj = obj.getSuperclass();
        }
    }

    public static Field[] getDeclaredFields(Class<?> clazz) {
        Field[] fields = fieldCache.get(clazz);

        // Concurrent first calls may both compute and store the array; the last put wins.
        if (fields == null) {
            // The cached array is handed to every caller, so callers must not modify it.
            fields = clazz.getDeclaredFields();
            fieldCache.put(clazz, fields);
        }

        return fields;
    }

    /**
     * Collects every declared field of the class and all its superclasses, private and static ones
     * included. A shadowed field appears once per declaring class. The cached set is shared.
     */
    public static Set<Field> getFieldsInHierarchy(Class<?> clazz) {
        Set<Field> fields = fieldsInClassHierarchyCache.get(clazz);

        if (fields == null) {
            fields = new HashSet<>();
            Class currClass = clazz;

            while (currClass != null) {
                fields.addAll(Sets.newHashSet(currClass.getDeclaredFields()));
                currClass = currClass.getSuperclass();
            }
            fieldsInClassHierarchyCache.put(clazz, fields);
        }
        return fields;
    }

    public static boolean containsField(Class<?> clazz, String name) {
        return getField(clazz, name) != null;
    }
}
