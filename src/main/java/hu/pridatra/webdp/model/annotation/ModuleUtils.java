/*
 * Static helpers that build slash-separated paths from the WebdpModule annotation on an entity
 * class, taking the class either directly or by loading it from a BusinessEntityDescriptor's Java
 * type name. Each path starts with the module value, followed by the class simple name or the
 * descriptor's reference name, and then optionally a method name. A missing annotation or an
 * unloadable class raises the unchecked BaseException. The field lookup helper walks up the class
 * hierarchy, and the id helper takes the text after the last slash.
 */
package hu.pridatra.webdp.model.annotation;

import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BaseEntity;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.ReflectionUtils;

import java.lang.reflect.Field;

public final class ModuleUtils {

    private ModuleUtils() {
    }

    public static String getModulNameForEntity(Class<?> clazz) {
        WebdpModule module = getModuleAnnotation(clazz);
        return module.value();
    }

    /**
     * For example, a module value of "sales" on a class named Order gives "sales/Order".
     */
    public static String getModulAndEntityUrlForEntity(Class<?> clazz) {
        WebdpModule module = getModuleAnnotation(clazz);
        return module.value() + "/" + clazz.getSimpleName();
    }

    /**
     * Every path builder goes through this method, which throws instead of returning null, so
     * callers can read value() directly.
     */
    private static WebdpModule getModuleAnnotation(Class<?> clazz) {
        WebdpModule webdpModule = clazz.getAnnotation(WebdpModule.class);
        if (webdpModule == null) {
            throw new BaseException("The class " + clazz + " must have a " + WebdpModule.class + " annotation");
        }
        return webdpModule;
    }

    public static String getFullUrlForEntity(Class<?> clazz, String methodName) {
        return getModuleAnnotation(clazz).value() + "/" + clazz.getSimpleName() + "/" + methodName;
    }

    public static String getModulNameForBusinessEntity(BusinessEntityDescriptor businessEntityDescriptor) {
        return getModulNameForEntity(getBusinessEntityJavaClass(businessEntityDescriptor));
    }

    public static String getModulAndEntityUrlForBusinessEntity(BusinessEntityDescriptor businessEntityDescriptor) {
        // Unlike the class-based variant, the second segment is the descriptor's reference name,
        // which may differ from the Java simple name.
        return getModulNameForBusinessEntity(businessEntityDescriptor) + "/" + businessEntityDescriptor.getReferenceName();
    }

    public static String getFullUrlForBusinessEntity(BusinessEntityDescriptor businessEntityDescriptor, String methodName) {
        return getModulNameForBusinessEntity(businessEntityDescriptor) + "/" + businessEntityDescriptor.getReferenceName() + "/" + methodName;
    }

    /**
     * Loads and initializes the class named by getJavaType via Class.forName, and rethrows
     * ClassNotFoundException as an unchecked BaseException.
     */
    public static Class<?> getBusinessEntityJavaClass(BusinessEntityDescriptor businessEntityDescriptor) {
        try {
            return Class.forName(businessEntityDescriptor.getJavaType());
        } catch (ClassNotFoundException e) {
            throw new BaseException("Class " + businessEntityDescriptor.getJavaType() + " does not exists");
        }
    }

    /**
     * Returns the first matching declared field, searching from the given class upward, so a
     * subclass field hides a superclass field of the same name; the search stops before BaseEntity
     * or AuditedEntity, and returns null when there is no match.
     */
    public static Field getFieldFromClass(String fieldName, Class<?> superClass) {
        Field field = null;

        while (superClass != null && !superClass.equals(BaseEntity.class) && !superClass.equals(AuditedEntity.class) && field == null) {
            for (Field f : ReflectionUtils.getDeclaredFields(superClass) ) {
                if (f.getName().equals(fieldName)) {
                    return f;
                }
            }
            superClass = superClass.getSuperclass();
        }
        return field;
    }

    /**
     * For example, "mod/Order/ref" yields "ref", an id without a slash yields null, a trailing
     * slash yields an empty string, and a null id fails the assertion.
     */
    public static String getReferenceNameFromId(String id) {
        Assert.notNull(id, "id must be not null!");
        String refName = null;
        int idx = id.lastIndexOf("/");
        if (idx != -1) {
            refName = id.substring(idx + 1);
        }
        return refName;
    }
}
