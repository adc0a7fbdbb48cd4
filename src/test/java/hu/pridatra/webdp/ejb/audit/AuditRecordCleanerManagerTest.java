/*
 * Saves audit logs and audited entities through the CRUD bean and ages some of them with native
 * SQL. It then runs deleteOldAuditRecords and checks which records survive. The names and
 * addresses carry a nanoTime suffix, so the queries see only this test's rows.
 */
package hu.pridatra.webdp.ejb.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.audit.AuditRecordCleanerManagerRemote;
import hu.pridatra.webdp.api.audit.HistoryManagerRemote;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.ejb.core.CrudManagerRemote;
import hu.pridatra.webdp.model.AuditLog;
import hu.pridatra.webdp.model.common.AuditLogEventType;
import hu.pridatra.webdp.model.streamline.StreamlineWatcher;
import hu.pridatra.webdp.model.user.User;

import org.junit.Test;

public class AuditRecordCleanerManagerTest {

    /**
     * The single positional parameter is a workstation address that each test makes unique.
     */
    private static final String QUERY = "select a from AuditLog a where a.workstationIpAddress = ?1";

    @Test
    public void auditLogsOlderThanTheRetentionAreDeletedAndEveryTableIsCleaned() throws Exception {
        WebdpContainer.initialized();
        CrudManagerRemote crud = WebdpContainer.remote("CrudManagerBean");
        String old = "auditCleanerOld-" + System.nanoTime();
        String recent = "auditCleanerNew-" + System.nanoTime();
        // Both logs are saved the same way; only the native update below makes one of them old.
        for (String address : new String[] {old, recent}) {
            AuditLog log = new AuditLog();
            log.setEventType(AuditLogEventType.LOGIN);
            log.setState("CREATED");
            log.setWorkstationIpAddress(address);
            crud.save(log, new MethodExecutionContext(User.SYSTEM_USER));
        }
        // Moves the old log's creation time 31 days back so that it falls beyond the retention.
        // The recent log keeps its current timestamp.
        crud.executeNativeSql("update WDP_AUDITLOG set create_time = DATEADD('DAY', -31, CURRENT_TIMESTAMP) where workstationIpAddress = '" + old + "'");

        // The cleaner's returned list is expected to be empty after a run that cleans every table.
        assertTrue(WebdpContainer.<AuditRecordCleanerManagerRemote> remote("AuditRecordCleanerManagerBean").deleteOldAuditRecords().isEmpty());

        assertEquals(0, crud.runJPQLQuery(QUERY, AuditLog.class, old).size());
        assertEquals(1, crud.runJPQLQuery(QUERY, AuditLog.class, recent).size());
    }

    @Test
    public void oldRevisionsAreDeletedButTheNewestOfTheTableIsKept() throws Exception {
        WebdpContainer.initialized();
        CrudManagerRemote crud = WebdpContainer.remote("CrudManagerBean");
        HistoryManagerRemote history = WebdpContainer.remote("HistoryManagerBean");
        User admin = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin");
        MethodExecutionContext context = new MethodExecutionContext(User.SYSTEM_USER);

        StreamlineWatcher old = crud.save(new StreamlineWatcher(admin, "auditCleaner1", "wdp/User"), context);
        Long oldRevision = history.getMostRecentRevisionForEntity(old);
        // A TIMESTAMP of 0 dates the first revision at the epoch, far older than any retention.
        crud.executeNativeSql("update WDP_REVINFO set TIMESTAMP = 0 where id = " + oldRevision);
        // This save adds a newer revision, which must survive as the newest one of the table.
        StreamlineWatcher recent = crud.save(new StreamlineWatcher(admin, "auditCleaner2", "wdp/User"), context);
        Long recentRevision = history.getMostRecentRevisionForEntity(recent);

        assertTrue(WebdpContainer.<AuditRecordCleanerManagerRemote> remote("AuditRecordCleanerManagerBean").deleteOldAuditRecords().isEmpty());

        // The raw Class cast satisfies the generic signature. A null result means the old
        // revision's entity state was deleted.
        assertNull(history.getEntityByRevisionNumber((Class) StreamlineWatcher.class, old.getId(), oldRevision));
        assertNotNull(history.getEntityByRevisionNumber((Class) StreamlineWatcher.class, recent.getId(), recentRevision));
    }
}
