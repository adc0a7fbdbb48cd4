/*
 * Supplies save and delete operations for EntityFilterEntity objects. Each one delegates to
 * EntityFilterDataManager, looked up through EJBHelper on every run, together with the current
 * execution context. Neither operation inspects or changes the input itself; all the work happens
 * in the manager.
 */
package hu.pridatra.webdp.ejb.admin;

import hu.pridatra.webdp.api.entityFilter.EntityFilterDataManager;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.EntityFilterEntity;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;

@BusinessMethodContainer(businessEntityClass = EntityFilterEntity.class)
public class EntityFilterEntityBusinessMethods implements Serializable {

    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/16101")
    WebdpOperationMethod<EntityFilterEntity, EntityFilterEntity> saveEntityFilter() {
        return new WebdpOperationMethod<EntityFilterEntity, EntityFilterEntity>("saveBusinessEntityMethod") {
            @Override
            protected EntityFilterEntity doProcess(EntityFilterEntity input) {
                // The entity returned by the manager, not the input, becomes the operation result.
                return ((EntityFilterDataManager) EJBHelper.getInstance().getEjb(EntityFilterDataManager.class)).saveEntityFilter(input, getExecutionContext());

            }
        };
    }

    @BusinessMethodDescriptor(methodKey = "deleteBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/80", confirmationRequired = true, confirmationMessageUniv = "wdp/areYouSureDelete")
    @SuppressWarnings("UnusedDeclaration")
    WebdpOperationMethod<Void, EntityFilterEntity> deleteEntityFilter() {
        // Unlike the descriptor containers, this delete passes its input to deleteEntityFilter
        // without a null check and always returns null.
        return new WebdpOperationMethod<Void, EntityFilterEntity>("deleteBusinessEntityMethod") {
            @Override
            protected Void doProcess(EntityFilterEntity input) {
                ((EntityFilterDataManager) EJBHelper.getInstance().getEjb(EntityFilterDataManager.class)).deleteEntityFilter(input, getExecutionContext());
                return null;
            }
        };
    }
}
