/*
 * Publishes a save operation for AuditLog entities to the business-method framework. The anonymous
 * method forwards its parameter and its own execution context to the AuditLogManager EJB, so that
 * manager's enablement checks and validation decide whether anything is stored.
 */
package hu.pridatra.webdp.ejb.auditlog;

import hu.pridatra.webdp.api.auditlog.AuditLogManager;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.AuditLog;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;

@BusinessMethodContainer(businessEntityClass = AuditLog.class)
public class AuditLogBusinessMethods implements Serializable {

    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
    WebdpOperationMethod<AuditLog, AuditLog> saveAuditLog() {
        return new WebdpOperationMethod<AuditLog, AuditLog>("saveBusinessEntityMethod") {
            @Override
            protected AuditLog doProcess(AuditLog param) {
                // The result is whatever save returns, which is null when audit logging is off for
                // this entry.
                return ((AuditLogManager)EJBHelper.getInstance().getEjb(AuditLogManager.class)).save(param, getExecutionContext());
            }
        };
    }
}
