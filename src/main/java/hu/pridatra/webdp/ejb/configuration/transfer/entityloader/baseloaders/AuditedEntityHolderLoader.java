/*
 * Base for loaders whose entities hold a link to another audited entity of type ENTITY. For each
 * imported entity, doLoadEntities calls the subclass hook setAuditedEntity, which can resolve that
 * link through getAuditedEntity. Only after every entity has passed the hook does it save the
 * whole collection through saveEntities.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.configuration.transfer.ConfigImportResult;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationLoadContext;
import hu.pridatra.webdp.model.common.AuditedEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class AuditedEntityHolderLoader<T extends AuditedEntity, ENTITY extends AuditedEntity>
        extends BaseEntityLoader<T> {

    protected final Map<String, ENTITY> auditedEntityMap = new HashMap<>();

    @Override
    public void doLoadEntities(Collection<T> entities, MethodExecutionContext mec,
                                  ConfigurationLoadContext loadContext, ConfigImportResult importResult) {
        auditedEntityMap.clear();

        if (entities != null) {
            Collection<AuditedEntity<?>> auditedEntities = new ArrayList<>(entities.size());
            for (T entity : entities) {
                if (entity instanceof AuditedEntity) {
                    auditedEntities.add((AuditedEntity) entity);
                }
                setAuditedEntity(entity);
            }
            saveEntities(entities, mec, loadContext);
        }
    }

    /**
     * Returns a JPA reference for the id in the class given by getAuditedEntityClass. getReference
     * need not read the row, so a missing id may only surface when the reference is first used.
     */
    protected ENTITY getAuditedEntity(String id) {
        return crudManager.getEntityManager().getReference(getAuditedEntityClass(), id);
    }

    public abstract void setAuditedEntity(T entity);
    public abstract Class<ENTITY> getAuditedEntityClass();

}
