/*
 * Loader for entities that carry a business entity descriptor. doLoadEntities replaces each
 * entity's descriptor with a JPA reference looked up by the descriptor's id, so the saved entity
 * points at the stored descriptor. It then saves the collected entities in one saveEntities call.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.configuration.transfer.ConfigImportResult;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationLoadContext;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityDescriptorAware;
import hu.pridatra.webdp.model.component.ComponentConfigurationEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class BusinessEntityDescriptorAwareLoader<T extends BusinessEntityDescriptorAware>
        extends BaseEntityLoader<T> {

    protected final Map<String, BusinessEntityDescriptor> businessEntityDescriptorMap = new HashMap<>();

    @Override
    public void doLoadEntities(Collection<T> entities, MethodExecutionContext mec,
                                  ConfigurationLoadContext loadContext, ConfigImportResult importResult) {
        businessEntityDescriptorMap.clear();

        if (entities != null) {
            Collection<AuditedEntity<?>> auditedEntities = new ArrayList<>(entities.size());
            for (T entity : entities) {
                // Component configuration entities skip descriptor resolution and are saved
                // exactly as imported.
                if (entity instanceof ComponentConfigurationEntity) {
                    auditedEntities.add((AuditedEntity) entity);
                } else {
                    // Requires a non-null descriptor; a null one throws NullPointerException here.
                    String descriptorId = entity.getBusinessEntityDescriptor().getId();
                    entity.setBusinessEntityDescriptor(EntityLoaderUtil.getAuditedEntity(BusinessEntityDescriptor.class, descriptorId,
                            businessEntityDescriptorMap, crudManager));
                    // Entities that are not AuditedEntity instances get their descriptor resolved
                    // but are left out of the save.
                    if (entity instanceof AuditedEntity) {
                        auditedEntities.add((AuditedEntity) entity);
                    }
                }
            }
            saveEntities(auditedEntities, mec, loadContext);
        }
    }

    @Override
    public Class<T> getEntityClass() {
        return (Class<T>) BusinessEntityDescriptorAware.class;
    }

    @Override
    public int getPriority() {
        // Subclasses build on this value: ModuleSpecificEntityHolderLoader returns it minus 50.
        return 100;
    }
}
