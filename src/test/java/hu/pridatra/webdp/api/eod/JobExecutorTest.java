/*
 * Checks that JobExecutor records each job run as a BatchExecutionLog row. A job that returns is
 * logged as COMPLETED with the returned item count. A job that throws is logged as FAILED with the
 * message in the error description, and the exception still reaches the caller. Each test names
 * its job with System.nanoTime, so the lookup by job name finds only that test's row in the shared
 * database.
 */
package hu.pridatra.webdp.api.eod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.ejb.core.CrudManagerRemote;
import hu.pridatra.webdp.model.batch.BatchExecutionLog;

import java.math.BigDecimal;

import org.junit.BeforeClass;
import org.junit.Test;

public class JobExecutorTest {

    @BeforeClass
    public static void systemDate() throws Exception {
        // Boots the shared container and loads the base metadata, at most once per JVM.
        WebdpContainer.initialized();
    }

    private static BatchExecutionLog log(String jobName) throws Exception {
        return WebdpContainer.<CrudManagerRemote> remote("CrudManagerBean").runJPQLQueryWithSingleResult(
                "select l from BatchExecutionLog l where l.jobName = ?1", BatchExecutionLog.class, jobName);
    }

    private static JobExecutionContext context(String jobName) {
        JobExecutionContext context = new JobExecutionContext();
        context.setJobName(jobName);
        return context;
    }

    @Test
    public void aJobThatReturnsIsLoggedCompletedWithItsItemCount() throws Exception {
        String jobName = "eodTest-" + System.nanoTime();
        // The job lambda returns 10, which the executor is expected to store as the item count.
        new JobExecutor().execute(context -> 10, context(jobName));

        BatchExecutionLog log = log(jobName);
        assertEquals("COMPLETED", log.getStatus());
        // compareTo ignores BigDecimal scale, so a stored 10.00 still equals TEN, whereas equals
        // would fail.
        assertEquals(0, BigDecimal.TEN.compareTo(log.getItemCount()));
    }

    @Test
    public void aJobThatThrowsIsLoggedFailedAndTheExceptionPassesOn() throws Exception {
        String jobName = "eodTest-" + System.nanoTime();
        try {
            new JobExecutor().execute(context -> {
                throw new IllegalStateException("broken job");
            }, context(jobName));
            // This line is reached only if execute swallowed the job's exception.
            fail();
        } catch (IllegalStateException expected) {
        }

        BatchExecutionLog log = log(jobName);
        assertEquals("FAILED", log.getStatus());
        // The check asserts only that the thrown message appears in the description, not the exact
        // text.
        assertTrue(log.getErrorDescription().contains("broken job"));
    }
}
