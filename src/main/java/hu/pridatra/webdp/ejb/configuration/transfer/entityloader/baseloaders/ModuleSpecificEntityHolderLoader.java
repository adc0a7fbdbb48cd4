/*
 * Extends the descriptor-aware loader for entities that also point at a module-specific entity of
 * type ENTITY. For every entity, doLoadEntities resolves the descriptor by id and collects the
 * entity if it is audited. It then calls the subclass hook setModuleSpecificEntity, which can use
 * getModuleSpecificEntity to obtain a reference by id. After the loop, the collected entities are
 * saved together; unlike the parent, component configuration entities get no special case here.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.configuration.transfer.ConfigImportResult;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationLoadContext;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityDescriptorAware;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class ModuleSpecificEntityHolderLoader<T extends BusinessEntityDescriptorAware, ENTITY extends ModuleSpecificEntity>
        extends BusinessEntityDescriptorAwareLoader<T> {

    protected final Map<String, ENTITY> moduleSpecificEntityMap = new HashMap<>();

    @Override
    @SuppressWarnings("Duplicates")
    public void doLoadEntities(Collection<T> entities, MethodExecutionContext mec,
                                  ConfigurationLoadContext loadContext, ConfigImportResult importResult) {
        moduleSpecificEntityMap.clear();
        businessEntityDescriptorMap.clear();

        if (entities != null) {
            Collection<AuditedEntity<?>> auditedEntities = new ArrayList<>(entities.size());
            for (T entity : entities) {
                String descriptorId = entity.getBusinessEntityDescriptor().getId();
                entity.setBusinessEntityDescriptor(EntityLoaderUtil.getAuditedEntity(BusinessEntityDescriptor.class, descriptorId,
                        businessEntityDescriptorMap, crudManager));
                if (entity instanceof AuditedEntity) {
                    auditedEntities.add((AuditedEntity) entity);
                }
                // Called for each entity, audited or not, after its descriptor is replaced and
                // before anything is saved.
                setModuleSpecificEntity(entity);
            }
            saveEntities(auditedEntities, mec, loadContext);
        }
    }

    @Override
    public int getPriority() {
        // The parent returns 100, so this gives 50.
        return super.getPriority() - 50;
    }

    /**
     * JPA reference for the id in getModuleSpecificEntityClass, not necessarily loaded at this
     * point.
     */
    protected ENTITY getModuleSpecificEntity(String id) {
        return EntityLoaderUtil.getAuditedEntity(getModuleSpecificEntityClass(), id, moduleSpecificEntityMap, crudManager);
    }

    public abstract void setModuleSpecificEntity(T entity);
    public abstract Class<ENTITY> getModuleSpecificEntityClass();
}
