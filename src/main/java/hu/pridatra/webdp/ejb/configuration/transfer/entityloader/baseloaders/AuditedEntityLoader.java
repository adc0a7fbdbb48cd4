/*
 * Generic loader for audited entities that need no link resolution. The entity class is fixed at
 * construction, and doLoadEntities hands the collection straight to saveEntities after
 * loadEntities has already merged it with stored rows.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.configuration.transfer.ConfigImportResult;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationLoadContext;
import hu.pridatra.webdp.model.common.AuditedEntity;

import java.util.Collection;

public class AuditedEntityLoader<T extends AuditedEntity>
        extends BaseEntityLoader<T> {

    private Class<T> entityClass;

    public AuditedEntityLoader(Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    @Override
    public void doLoadEntities(Collection<T> entities, MethodExecutionContext mec,
                                  ConfigurationLoadContext loadContext, ConfigImportResult importResult) {
        saveEntities(entities, mec, loadContext);
    }

    @Override
    public Class<T> getEntityClass() {
        return entityClass;
    }

    @Override
    public int getPriority() {
        // Priority 0, whereas BusinessEntityDescriptorAwareLoader uses 100 and
        // ModuleSpecificEntityHolderLoader 50.
        return 0;
    }

}
