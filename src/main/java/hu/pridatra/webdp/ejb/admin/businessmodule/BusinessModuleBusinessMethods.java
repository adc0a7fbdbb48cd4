/*
 * Supplies the save and delete operations for business module entities as anonymous operation
 * objects created by two factory methods. Each call looks up the BusinessModuleManager through
 * EJBHelper and forwards the entity together with the operation's execution context. Save returns
 * whatever entity the manager returns, while delete returns null.
 */
package hu.pridatra.webdp.ejb.admin.businessmodule;

import hu.pridatra.webdp.api.businessmodule.BusinessModuleManager;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;

@BusinessMethodContainer(businessEntityClass = BusinessModuleEntity.class)
public class BusinessModuleBusinessMethods implements Serializable {

    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod",
            type = BusinessMethodType.OPERATION,
            nameUniv = "wdp/50")
    WebdpOperationMethod<BusinessModuleEntity, BusinessModuleEntity> saveBusinessModule() {
        return new WebdpOperationMethod<BusinessModuleEntity, BusinessModuleEntity>("saveBusinessEntityMethod") {
            @Override
            protected BusinessModuleEntity doProcess(BusinessModuleEntity input) {
                // The manager is looked up on every call instead of being held in a field, so this
                // Serializable class carries no state of its own.
                return ((BusinessModuleManager) EJBHelper.getInstance().getEjb(BusinessModuleManager.class)).
                        saveBusinessModule(input, getExecutionContext());
            }
        };
    }


    /**
     * The confirmation flag and message apply to delete only; the save descriptor above sets
     * neither.
     */
    @BusinessMethodDescriptor(methodKey = "deleteBusinessEntityMethod",
            type = BusinessMethodType.OPERATION,
            nameUniv = "wdp/50",
            confirmationRequired = true,
            confirmationMessageUniv = "wdp/areYouSureDelete")
    WebdpOperationMethod<Void, BusinessModuleEntity> deleteBusinessModule() {
        return new WebdpOperationMethod<Void, BusinessModuleEntity>("deleteBusinessEntityMethod") {
            @Override
            protected Void doProcess(BusinessModuleEntity input) {
                ((BusinessModuleManager) EJBHelper.getInstance().getEjb(BusinessModuleManager.class)).
                        deleteBusinessModule(input, getExecutionContext());
                // Delete yields no value, so Void is the result type and null the only possible
                // return.
                return null;
            }
        };
    }


}
