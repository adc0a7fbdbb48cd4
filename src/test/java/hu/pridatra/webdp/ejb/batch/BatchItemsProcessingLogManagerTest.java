package hu.pridatra.webdp.ejb.batch;

import static org.junit.Assert.assertEquals;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.batch.BatchExecutionLogManagerRemote.BatchJobExitCode;
import hu.pridatra.webdp.api.batch.BatchItemsProcessingLogManagerRemote;
import hu.pridatra.webdp.model.batch.BatchItemsProcessingLog;

import org.junit.Test;

public class BatchItemsProcessingLogManagerTest {

    @Test
    public void anItemLogIsSavedAndCountedForItsJob() throws Exception {
        WebdpContainer.initialized();
        BatchItemsProcessingLogManagerRemote logs = WebdpContainer.remote("BatchItemsProcessingLogManagerBean");
        Long jobId = System.nanoTime();

        BatchItemsProcessingLog entry = logs.buildLogEntry(42L, BatchJobExitCode.NON_CRITICAL_ERROR, "x", null, null);
        assertEquals("42", entry.getItemId());
        assertEquals("NON_CRITICAL_ERROR", entry.getErrorCode());
        entry.setJobId(jobId);
        logs.save(entry);

        assertEquals(1, logs.countItemsForJobId(jobId));
    }
}
