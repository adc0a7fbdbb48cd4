/*
 * Saves the entity through CrudManager.save with the execution context, then flushes the entity
 * manager before BaseSaveMethod merges and validates the returned entity.
 */
package hu.pridatra.webdp.ejb.businessmethod;

import hu.pridatra.webdp.model.common.AuditedEntity;

public class DefaultBaseSaveMethod<R extends AuditedEntity<?>, T extends AuditedEntity<?>>  extends BaseSaveMethod<R, T> {

    public DefaultBaseSaveMethod(String name) {
        super(name);
    }

    @Override
    protected R doSave(T entity) {
        R savedEntity = (R) getCrudManager().save(entity, getExecutionContext());
        getCrudManager().getEntityManager().flush();
        return savedEntity;
    }
}
