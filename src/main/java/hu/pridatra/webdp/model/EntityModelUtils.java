/*
 * Static helpers that read an entity's id, its real class, or its underlying implementation while
 * looking through Hibernate proxies. Each helper checks for a HibernateProxy and delegates to
 * HibernateUtils; other objects are handled directly.
 */
package hu.pridatra.webdp.model;

import java.io.Serializable;

import org.hibernate.proxy.HibernateProxy;

public final class EntityModelUtils {
    private EntityModelUtils() {
    }

    /**
     * For a proxy the id comes from its lazy initializer; otherwise the object must implement
     * Identifiable. Any other non-null object throws UnsupportedOperationException, and null
     * returns null. T is unchecked, so a wrong type surfaces later as a ClassCastException at the
     * caller.
     */
    public static <T extends Serializable> T getIdFromEntity(Object entity) {
        if (entity != null) {
            if (entity instanceof HibernateProxy) {
                return (T) HibernateUtils.getIdFromHibernateProxy((HibernateProxy) entity);
            } else if (entity instanceof Identifiable) {
                return (T) ((Identifiable) entity).getId();
            }
            throw new UnsupportedOperationException("Cannot retrieve id from an instance of class " + entity.getClass().getName());
        }
        return null;
    }

    /**
     * A proxy's own getClass would be a generated subclass, so the persistent class is read from
     * the initializer instead. Null input returns null.
     */
    public static Class<?> getClassFromEntity(Object entity) {
        if (entity != null) {
            if (entity instanceof HibernateProxy) {
                return HibernateUtils.getPersistentClassFromHibernateProxy((HibernateProxy) entity);
            }
            return entity.getClass();
        }
        return null;
    }

    /**
     * Unwraps a proxy to the real object; non-proxies are returned as is, and null stays null.
     */
    public static Object getEntityImplementation(Object entity) {
        if (entity instanceof HibernateProxy) {
            HibernateProxy hibernateProxy = (HibernateProxy) entity;
            return HibernateUtils.getImplementationFromHibernateProxy(hibernateProxy);
        }
        else {
            return entity;
        }
    }
}
