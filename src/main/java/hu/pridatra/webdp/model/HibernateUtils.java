/*
 * Static null-tolerant helpers for inspecting Hibernate and JPA loading state: whether an entity
 * or attribute is loaded, whether an Envers collection proxy can be read, and what a Hibernate
 * proxy's implementation, id, persistent class and entity name are. Each proxy accessor returns
 * null for a null proxy.
 */
package hu.pridatra.webdp.model;

import java.io.Serializable;

import javax.persistence.Persistence;
import javax.persistence.PersistenceUtil;

import org.hibernate.SessionException;
import org.hibernate.envers.internal.entities.mapper.relation.lazy.proxy.CollectionProxy;
import org.hibernate.proxy.HibernateProxy;

public final class HibernateUtils {
    private HibernateUtils() {
    }

    /**
     * Null is reported as not loaded. Otherwise the answer comes from the JPA PersistenceUtil,
     * which is looked up on each call.
     */
    public static boolean isLoaded(Object entity) {
        if (entity == null)
            return false;

        PersistenceUtil persistenceUtil = Persistence.getPersistenceUtil();
        return persistenceUtil.isLoaded(entity);
    }

    /**
     * Same as the single-argument overload, but checks one named attribute. Null again gives
     * false.
     */
    public static boolean isLoaded(Object entity, String attributeName) {
        if (entity == null) {
            return false;
        }
        PersistenceUtil persistenceUtil = Persistence.getPersistenceUtil();
        return persistenceUtil.isLoaded(entity, attributeName);
    }

    /**
     * Probes an Envers CollectionProxy by calling size(), which triggers loading when possible. A
     * NullPointerException or SessionException during that call is taken to mean the collection
     * cannot be initialized. Any other object, null included, gives false.
     */
    public static boolean isEnversCollectionProxyUninitialized(Object o) {
        if (o instanceof CollectionProxy) {
            try {
                ((CollectionProxy) o).size();
                return false;
            } catch (NullPointerException e) {
                return true;
            } catch (SessionException e) {
                return true;
            }
        }
        return false;
    }

    /**
     * The lazy initializer's getImplementation initializes the proxy if it is not loaded yet, so
     * it needs a usable session at that point.
     */
    public static Object getImplementationFromHibernateProxy(HibernateProxy proxy) {
        if (proxy != null) {
            return proxy.getHibernateLazyInitializer().getImplementation();
        }
        return null;

    }

    /**
     * The id is read from the lazy initializer, which holds it even while the proxy is still
     * uninitialized.
     */
    public static Serializable getIdFromHibernateProxy(HibernateProxy proxy) {
        if (proxy != null) {
            return proxy.getHibernateLazyInitializer().getIdentifier();
        }
        return null;

    }

    /**
     * Returns the mapped entity class rather than the proxy's generated subclass.
     */
    public static Class<?> getPersistentClassFromHibernateProxy(HibernateProxy proxy) {
        if (proxy != null) {
            return proxy.getHibernateLazyInitializer().getPersistentClass();
        }
        return null;
    }

    /**
     * Returns the Hibernate entity name recorded in the proxy's lazy initializer.
     */
    public static String getEntityNameFromHibernateProxy(HibernateProxy proxy) {
        if (proxy != null) {
            return proxy.getHibernateLazyInitializer().getEntityName();
        }
        return null;
    }
}
