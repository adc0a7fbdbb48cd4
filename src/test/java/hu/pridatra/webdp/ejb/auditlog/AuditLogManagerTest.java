/*
 * Checks that logLoginEvent stores exactly one LOGIN audit record for the admin user, finding it
 * again by a workstation address unique to the run.
 */
package hu.pridatra.webdp.ejb.auditlog;

import static org.junit.Assert.assertEquals;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.auditlog.AuditLogManagerRemote;
import hu.pridatra.webdp.api.auditlog.AuditLogParametersImpl;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.ejb.core.CrudManagerRemote;
import hu.pridatra.webdp.model.AuditLog;
import hu.pridatra.webdp.model.common.AuditLogEventType;

import java.util.List;

import org.junit.Test;

public class AuditLogManagerTest {

    @Test
    public void aLoginIsLoggedWhenTheAuditLogIsEnabled() throws Exception {
        WebdpContainer.initialized();
        // The admin's id becomes the user of the audit parameters.
        Long admin = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin").getId();
        AuditLogParametersImpl parameters = new AuditLogParametersImpl(admin);
        // A nanoTime suffix keeps other runs' records out of the query below.
        parameters.setWorkstationIpAddress("auditLogTest-" + System.nanoTime());

        // the audit log is switched on for the tests' container (WebdpContainer)
        WebdpContainer.<AuditLogManagerRemote> remote("AuditLogManagerBean").logLoginEvent(parameters);

        List<AuditLog> logs = WebdpContainer.<CrudManagerRemote> remote("CrudManagerBean").runJPQLQuery(
                "select a from AuditLog a where a.workstationIpAddress = ?1", AuditLog.class, parameters.getWorkstationIpAddress());
        // A single match shows the call stored exactly one record.
        assertEquals(1, logs.size());
        assertEquals(AuditLogEventType.LOGIN, logs.get(0).getEventType());
    }
}
