/*
 * Tests the remote batch manager bean inside the embedded container. It covers three behaviours:
 * storing and reading back the system date, moving a weekend day to a working day in either
 * direction, and matching processing flags on an audit log entity. The container is started once
 * before all tests, and each test looks up the bean by name.
 */
package hu.pridatra.webdp.ejb.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.batch.BatchManagerRemote;
import hu.pridatra.webdp.model.AuditLog;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

public class BatchManagerTest {

    /**
     * Parses in the JVM default time zone and gives midnight of that day, which is the value the
     * assertions compare with what the bean returns.
     */
    private static Date day(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    @BeforeClass
    public static void initialized() throws Exception {
        WebdpContainer.initialized();
    }

    @Test
    public void theSystemDateIsStoredAndReadBack() throws Exception {
        BatchManagerRemote batch = WebdpContainer.remote("BatchManagerBean");
        batch.setSystemDate(day("2024-01-31"));
        try {
            assertEquals(day("2024-01-31"), batch.getSystemDate());
        } finally {
            // Resetting to null in finally means other tests in the same container never run
            // against the fixed date, even when the assertion fails.
            batch.setSystemDate(null);
        }
    }

    @Test
    public void aWeekendDayMovesToTheNextMonday() throws Exception {
        BatchManagerRemote batch = WebdpContainer.remote("BatchManagerBean");
        // 2024-02-03 is a Saturday, so the next working day is Monday 2024-02-05. Sunday
        // 2024-02-04 goes back to Friday 2024-02-02.
        assertEquals(day("2024-02-05"), batch.getNextWorkingDayIfHoliday(day("2024-02-03"), day("2024-02-01")));
        assertEquals(day("2024-02-02"), batch.getPreviousWorkingDayIfHoliday(day("2024-02-04"), day("2024-02-01")));
    }

    @Test
    public void aFlagIsNotTakenForALongerFlagItBegins() throws Exception {
        BatchManagerRemote batch = WebdpContainer.remote("BatchManagerBean");
        AuditLog entity = new AuditLog();
        // The flag list starts with a comma. "EXPORT" is a prefix of "EXPORT_ALL" but must not
        // match, so the lookup has to compare whole flags rather than substrings.
        entity.setProcessingFlags(",EXPORT_ALL");
        assertFalse(batch.hasProcessingFlag("EXPORT", entity));
        assertTrue(batch.hasProcessingFlag("EXPORT_ALL", entity));
    }
}
