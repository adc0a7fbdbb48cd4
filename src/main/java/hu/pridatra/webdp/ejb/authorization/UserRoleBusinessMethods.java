/*
 * Registers save and delete operations for UserRole as annotated business methods. Each factory
 * method returns an anonymous WebdpOperationMethod whose doProcess looks up the needed EJB through
 * EJBHelper at call time and passes along the current execution context.
 */
package hu.pridatra.webdp.ejb.authorization;

import hu.pridatra.webdp.api.authorization.UserAuthorizationDataManager;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.authorization.UserRole;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;

/**
 * Business methods for user role entity 
 *
 */
@BusinessMethodContainer(businessEntityClass = UserRole.class)
public class UserRoleBusinessMethods implements Serializable {

    @SuppressWarnings("hiding")
    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/80")
    WebdpOperationMethod<UserRole, UserRole> saveUserRole() {
        return new WebdpOperationMethod<UserRole, UserRole>("saveBusinessEntityMethod") {
            @Override
            protected UserRole doProcess(final UserRole userRole) {
                // The saved role returned by the data manager is the result of the operation.
                return EJBHelper.getInstance().getEjb(UserAuthorizationDataManager.class).saveUserRole(userRole, getExecutionContext());
            }
        };
    }

    @SuppressWarnings("hiding")
    @BusinessMethodDescriptor(methodKey = "deleteBusinessEntityMethod",
            type = BusinessMethodType.OPERATION, nameUniv = "wdp/15501",
            confirmationRequired = true,
            confirmationMessageUniv = "wdp/areYouSureDelete")
    WebdpOperationMethod<Void, UserRole> deleteUserRole() {
        return new WebdpOperationMethod<Void, UserRole>("deleteBusinessEntityMethod") {
            @Override
            protected Void doProcess(final UserRole userRole) {
                String warningUnivId = "wdp/confirmUserRoleDelete";
                // A role that is still assigned to users can be deleted only after the user has
                // accepted the "wdp/confirmUserRoleDelete" warning. Until then, no deletion
                // happens; instead, a ValidationException carrying that id is built and its
                // throwThis is called.
                if(EJBHelper.getInstance().getEjb(UserManager.class).isUserRoleAssigned(userRole) &&
                        !getExecutionContext().isWarningAccepted(warningUnivId)){
                    new ValidationException(
                            new ValidationResult(warningUnivId, true, new Object[0])).throwThis();
                } else {
                    EJBHelper.getInstance().getEjb(UserAuthorizationDataManager.class).deleteUserRole(userRole, getExecutionContext());
                }
                // Void operation, so null is the only possible result.
                return null;
            }
        };
    }
}
