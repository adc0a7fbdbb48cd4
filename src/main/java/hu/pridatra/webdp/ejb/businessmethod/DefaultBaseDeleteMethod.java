/*
 * Deletes the given entity through the CrudManager, passing the current execution context, and
 * does nothing when the entity is null.
 */
package hu.pridatra.webdp.ejb.businessmethod;

import hu.pridatra.webdp.model.common.AuditedEntity;

/**
 *  Deletes the passed entity.
 */
public class DefaultBaseDeleteMethod<T extends AuditedEntity<?>> extends BaseDeleteMethod<T> {

    public DefaultBaseDeleteMethod(String name) {
        super(name);
    }

    @Override
    protected void doDelete(T businessEntity) {
        if (businessEntity != null) {
            getCrudManager().delete(businessEntity, getExecutionContext());
        }
    }

}
