/*
 * CustomAccess right for the audit log cleaner button, keyed to the AuditLog entity's id, with its
 * own fixed description id in place of the right-type one.
 */
package hu.pridatra.webdp.model.authorization;

import hu.pridatra.webdp.model.AuditLog;
import hu.pridatra.webdp.model.annotation.WebdpModule;

public class AuditLogCleanerAccessAuthorizable extends AbstractAuthorizable {

    @Override
    public RightType getRightType() {
        return RightType.CustomAccess;
    }

    @Override
    public String getAuthorizationElementId() {
        // AuditLog must carry @WebdpModule; otherwise getAnnotation returns null and this line
        // throws. E.g. module "m" yields "m/AuditLog".
        String moduleName = AuditLog.class.getAnnotation(WebdpModule.class).value();
        String auditLogEntityId = moduleName + "/" + AuditLog.class.getSimpleName();
        return auditLogEntityId;
    }

    @Override
    public String getDescriptonUnivId() {
        return "wdp/auditLogCleanerButtonAccess";
    }
}
