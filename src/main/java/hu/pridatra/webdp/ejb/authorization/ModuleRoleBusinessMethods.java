/*
 * Registers two operations on module roles, a save and a delete, through descriptor annotations
 * keyed by the method keys named in each operation. Each factory method returns an anonymous
 * operation. Its doProcess looks up the authorization data manager bean and hands it the role with
 * the current execution context, so all persistence and cache work happens in that manager.
 */
package hu.pridatra.webdp.ejb.authorization;

import hu.pridatra.webdp.api.authorization.UserAuthorizationDataManager;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.authorization.ModuleRole;
import hu.pridatra.webdp.model.authorization.Right;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;

@BusinessMethodContainer(businessEntityClass = ModuleRole.class)
public class ModuleRoleBusinessMethods implements Serializable {

    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/17901")
    WebdpOperationMethod<ModuleRole, ModuleRole> saveBusinessEntity() {
        return new WebdpOperationMethod<ModuleRole, ModuleRole>("saveBusinessEntityMethod") {
            @Override
            protected ModuleRole doProcess(ModuleRole moduleRole) {

                // On copy the rights must reference the module role they were copied into
                String transitionId = getExecutionContext().getTransitionExecutionContext().getTransitionId();
                // Only the copyComponent transition relinks the rights; on any other transition
                // they are passed on untouched.
                if ("copyComponent".equals(transitionId)) {
                    for (Right right : moduleRole.getRights()) {
                        right.setModuleRole(moduleRole);
                    }
                }

                UserAuthorizationDataManager manager = (UserAuthorizationDataManager) EJBHelper.getInstance().getEjb(UserAuthorizationDataManager.class);
                // The manager also deletes stored rights that are no longer in the role's rights
                // set, so that set decides which rights survive the save.
                return manager.saveModuleRole(moduleRole, getExecutionContext());
            }
        };
    }

    @BusinessMethodDescriptor(methodKey = "deleteBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/80")
    WebdpOperationMethod<Void, ModuleRole> deleteModuleRole() {
        return new WebdpOperationMethod<Void, ModuleRole>("deleteBusinessEntityMethod") {
            @Override
            protected Void doProcess(ModuleRole input) {
                UserAuthorizationDataManager manager = (UserAuthorizationDataManager)EJBHelper.getInstance().getEjb(UserAuthorizationDataManager.class);
                manager.deleteModuleRole(input, getExecutionContext());
                // Returns null because the result type is Void; the manager deletes the role's
                // rights before the role itself.
                return null;
            }
        };
    }
}
