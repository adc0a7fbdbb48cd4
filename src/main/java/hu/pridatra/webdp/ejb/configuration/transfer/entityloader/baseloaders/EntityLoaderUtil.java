/*
 * Static helpers for turning an id into an audited entity. getAuditedEntity returns a JPA
 * reference from the CrudManager's entity manager, while the private helper looks the row up with
 * CrudManager.find instead.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders;

import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.common.AuditedEntity;

import java.util.Map;

public final class EntityLoaderUtil {

    private EntityLoaderUtil() {
    }

    public static <T extends AuditedEntity> T getAuditedEntity(Class<T> clazz, String id, Map<String, T> cache,
                                                               CrudManager crudManager) {
        return crudManager.getEntityManager().getReference(clazz, id);
    }

    private static <T extends AuditedEntity> T findAuditedEntityEntity(Class<T> clazz, String id,
                                                                      CrudManager crudManager) {
        return crudManager.find(clazz, id);
    }

}
