/*
 * Gives delete operations a fixed sequence. doProcess runs beforeDelete, which may replace the
 * entity, then the abstract doDelete on the returned value, then afterDelete, and returns null.
 * Subclasses reach a BusinessEntityManager fetched when the instance is built and a CrudManager
 * fetched on first request.
 */
package hu.pridatra.webdp.ejb.businessmethod;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.util.EJBHelper;

/**
 * Delete business entity
 */
public abstract class BaseDeleteMethod<T extends BusinessEntityHolder<?>> extends WebdpOperationMethod<Void, T> {

    /**
     * Looked up eagerly, once per instance, when the operation is constructed.
     */
    private final BusinessEntityManager businessEntityManager = (BusinessEntityManager) EJBHelper.getInstance().getEjb(
            BusinessEntityManager.class);

    /**
     * Stays null until getCrudManager is first called.
     */
    private CrudManager crudManager;

    protected BaseDeleteMethod(String name) {
        super(name);
    }

    @Override
    protected Void doProcess(T baseEntity) {
        // Reassigning the parameter means doDelete receives whatever the hook returns, not
        // necessarily the original input.
        baseEntity = beforeDelete(baseEntity);
        doDelete(baseEntity);
        afterDelete();
        return null;
    }

    protected abstract void doDelete(T baseEntity);

    /**
     * The default hook passes the entity through unchanged.
     */
    protected T beforeDelete(T baseEntity) {
        return baseEntity;
    }

    /**
     * Runs after doDelete and gets no entity, so a subclass needing it must keep its own
     * reference.
     */
    protected void afterDelete() {

    }

    protected BusinessEntityManager getBusinessEntityManager() {
        return businessEntityManager;
    }

    protected CrudManager getCrudManager() {
        // The first call fetches the bean and caches it; later calls reuse the cached instance.
        if (crudManager == null) {
            crudManager = (CrudManager) EJBHelper.getInstance().getEjb(CrudManager.class);
        }
        return crudManager;
    }

}
