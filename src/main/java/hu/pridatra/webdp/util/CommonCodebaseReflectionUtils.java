/*
 * Calls a named setter reflectively on an object, and falls back to a setter whose parameter is a
 * mapped model interface when no setter takes the value's class exactly. The fallback uses
 * getValueClassAndInterfaceClass to climb the value class's superclass chain to the first class
 * that EntityUtils maps to a model interface. The private getSetterByFieldNameWithParentValueClass
 * then tries "set" plus the capitalized field name with that interface, and keeps climbing if that
 * setter is not found. Lookup and invocation failures in the public methods, past the empty-name
 * check, surface as a BaseException naming the field.
 */
package hu.pridatra.webdp.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CommonCodebaseReflectionUtils {

    private static final Logger LOG = LoggerFactory.getLogger(CommonCodebaseReflectionUtils.class);

    private CommonCodebaseReflectionUtils() { }

    /**
     * Invokes a setter method, if exists, for the given field name. If no setter accepts the value class, the setter
     * taking the mapped model interface of the value class (or of one of its superclasses) is used.
     *
     * @param instance (can be instance of model)
     * @param valueClass -- SuperClass.class or SubClass.class
     * @param value -- setter method's argument with ValueClass type
     */
    public static Object invokeSetterByFieldNameWithParentValueClass(String fieldName, Object instance,
            Class<?> valueClass, Object value) {
        // An empty field name is logged and yields null instead of an exception.
        if (StringUtils.isEmpty(fieldName)) {
            LOG.error("method invokeSetterByFieldNameWithParentValueClass: fieldName must be not null!");
            return null;
        }
        try {
            Method method = ReflectionUtils.getSetterByFieldNameWithParentValueClass(fieldName, instance, valueClass);
            // The returned value is whatever the setter returns, so a void setter gives null.
            return method.invoke(instance, value);
        } catch (NoSuchMethodException e) {
            // Fallback example: if the value class is SubImpl extending BaseImpl and only BaseImpl
            // is mapped to interface Base, the pair is (BaseImpl, Base) and setX(Base) is tried
            // next.
            Pair<Class<?>, Class<?>> result = getValueClassAndInterfaceClass(valueClass);
            if (result != null) {
                try {
                    Method method = getSetterByFieldNameWithParentValueClass(fieldName, instance, result.getFirst(),
                            result.getSecond());
                    return method.invoke(instance, value);
                } catch (Exception ee) {
                    throw new BaseException("Invocation of method failed: " + fieldName, ee);
                }
            }
            // Reached when no class in the value's hierarchy has a mapped interface; the original
            // lookup failure is kept as the cause.
            throw new BaseException("Invocation of method failed: " + fieldName, e);
        } catch (InvocationTargetException e) {
            throw new BaseException("Invocation of method failed: " + fieldName, e);
        } catch (IllegalAccessException e) {
            throw new BaseException("Invocation of method failed: " + fieldName, e);
        }
    }

    /**
     * Invokes a setter method, if exists, for the given field name.
     *
     * @param valueClass -- SuperClass.class or SubClass.class
     * @param value -- setter method's argument with ValueClass type
     */
    public static Object invokeSetterByFieldName(String fieldName, Object instance, Class<?> valueClass, Object value) {
        try {
            // getMethod needs the exact parameter type, so a setter declared with an interface or
            // supertype of valueClass is not found here; that case goes to the fallback below.
            Method method = instance.getClass()
                    .getMethod("set" + StringUtils.firstLetterUpper(fieldName), valueClass);
            return method.invoke(instance, value);
        } catch (NoSuchMethodException e) {
            Pair<Class<?>, Class<?>> result = getValueClassAndInterfaceClass(valueClass);
            if (result != null) {
                try {
                    Method method = getSetterByFieldNameWithParentValueClass(fieldName, instance, result.getFirst(),
                            result.getSecond());
                    return method.invoke(instance, value);
                } catch (Exception ee) {
                    throw new BaseException("Invocation of method failed: " + fieldName, ee);
                }
            }
            throw new BaseException("Invocation of method failed: " + fieldName, e);
        } catch (Exception e) {
            throw new BaseException("Invocation of method failed: " + fieldName, e);
        }
    }

    private static Pair<Class<?>, Class<?>> getValueClassAndInterfaceClass(Class<?> valueClass) {
        Class<?> interfaceClass = null;

        // Stops at the first class with a mapped interface, or when the chain runs past Object and
        // getSuperclass returns null; a null start returns null at once.
        while (valueClass != null && interfaceClass == null) {
            interfaceClass = EntityUtils.getModelInterface(valueClass);
            if (interfaceClass == null) {
                valueClass = valueClass.getSuperclass();
            }
        }

        // The first element is the class that matched, which may be a superclass of the argument,
        // so the caller can resume the climb from its parent.
        return interfaceClass == null ? null : new Pair<Class<?>, Class<?>>(valueClass, interfaceClass);
    }

    private static Method getSetterByFieldNameWithParentValueClass(String fieldName, Object instance,
            Class<?> valueClass, Class<?> interfaceClass) throws NoSuchMethodException {

        try {
            return instance.getClass().getMethod("set" + StringUtils.firstLetterUpper(fieldName), interfaceClass);
        } catch (NoSuchMethodException e) {
            // Resumes the search one level above the class whose interface setter was missing, so
            // each mapped ancestor is tried in turn, from most to least specific.
            Pair<Class<?>, Class<?>> result = getValueClassAndInterfaceClass(valueClass.getSuperclass());
            if (result != null) {
                return getSetterByFieldNameWithParentValueClass(fieldName, instance, result.getFirst(),
                        result.getSecond());
            }
            // This message-less exception is caught by the public methods and wrapped into a
            // BaseException.
            throw new NoSuchMethodException();
        }
    }

}
