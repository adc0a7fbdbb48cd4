/*
 * Checks the batch logging beans: an item log is built, saved and counted for its job, and a
 * running execution is found by its exact job name. nanoTime values keep job ids and names apart
 * from other runs.
 */
package hu.pridatra.webdp.ejb.batch;

import static org.junit.Assert.assertEquals;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.batch.BatchExecutionLogManagerRemote;
import hu.pridatra.webdp.api.batch.BatchExecutionLogManagerRemote.BatchJobExitCode;
import hu.pridatra.webdp.api.batch.BatchItemsProcessingLogManagerRemote;
import hu.pridatra.webdp.model.batch.BatchExecutionLog;
import hu.pridatra.webdp.model.batch.BatchItemsProcessingLog;

import java.util.Date;
import java.util.List;

import org.junit.Test;

public class BatchItemsProcessingLogManagerTest {

    @Test
    public void anItemLogIsSavedAndCountedForItsJob() throws Exception {
        WebdpContainer.initialized();
        BatchItemsProcessingLogManagerRemote logs = WebdpContainer.remote("BatchItemsProcessingLogManagerBean");
        // A nanoTime job id keeps the count below limited to this entry.
        Long jobId = System.nanoTime();

        // buildLogEntry stores the numeric item id 42 as the string "42" and the exit code as its
        // constant name.
        BatchItemsProcessingLog entry = logs.buildLogEntry(42L, BatchJobExitCode.NON_CRITICAL_ERROR, "x", null, null);
        assertEquals("42", entry.getItemId());
        assertEquals("NON_CRITICAL_ERROR", entry.getErrorCode());
        entry.setJobId(jobId);
        logs.save(entry);

        // Exactly one item is logged under the job id.
        assertEquals(1, logs.countItemsForJobId(jobId));
    }

    @Test
    public void theRunningLogOfTheNamedJobIsFoundWhileAnotherJobLoggedLater() throws Exception {
        WebdpContainer.initialized();
        BatchExecutionLogManagerRemote logs = WebdpContainer.remote("BatchExecutionLogManagerBean");
        String jobName = "running-" + System.nanoTime();
        logs.save(startedLog(jobName));
        // The second job's name begins with the first one's. Finding only one execution shows the
        // lookup matches the whole name, not a prefix.
        logs.save(startedLog(jobName + "-other"));

        List<BatchExecutionLog> running = logs.findRunningBatchExecution(jobName);
        assertEquals(1, running.size());
        assertEquals(jobName, running.get(0).getJobName());
    }

    /**
     * Builds an execution log dated now with status STARTED, the state the running lookup finds.
     */
    private static BatchExecutionLog startedLog(String jobName) {
        BatchExecutionLog log = new BatchExecutionLog();
        log.setJobName(jobName);
        log.setStarted(new Date());
        log.setBatchDate(new Date());
        log.setStatus("STARTED");
        return log;
    }
}
