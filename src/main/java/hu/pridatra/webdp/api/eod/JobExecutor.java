package hu.pridatra.webdp.api.eod;

import hu.pridatra.webdp.api.batch.BatchManager;
import hu.pridatra.webdp.model.ModelUtils;
import hu.pridatra.webdp.model.batch.BatchExecutionLog;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.util.EJBHelper;

import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Executes end of day jobs.
 * This class contains the generic job execution logic.
 */
public class JobExecutor {

    private BatchManager batchManager;

    /**
     * Statuses of job executions; these are stored in the batch execution log.
     */
    enum JobStatus {

        /**
         * successfully completed.
         */
        COMPLETED,

        /**
         * just started.
         */
        STARTED,

        /**
         * execution was stopped because of an error.
         */
        FAILED;
    }

    public JobExecutor() {
        // The manager is looked up once, when the executor is created.
        batchManager = (BatchManager) EJBHelper.getInstance().getEjb(BatchManager.class);
    }

    /**
     * Main logic to execute end of day jobs.
     * Creates execution log and sets job status etc.
     * @param job The job implementation.
     * @param executionContext Context attributes.
     * @param <T> JobExecutionContext type used in the job.
     */
    public <T extends JobExecutionContext> void execute(EndOfDayJob<T> job, T executionContext) {

        // The log is saved as STARTED before the job runs, so a run that never returns still
        // leaves a STARTED record.
        BatchExecutionLog log = (BatchExecutionLog) ModelUtils.newInstance(BatchExecutionLog.class);
        log.setState(DefaultStateMachine.Status.CREATED.toString());
        log.setJobName(executionContext.getJobName());
        log.setStarted(new Date());
        log.setBatchDate(batchManager.getSystemDate());
        log.setStatus(JobStatus.STARTED.name());

        batchManager.save((BusinessEntityHolder) log, executionContext.getMethodExecutionContext());

        // Stays 0 when the job throws, so a failed run records an item count of 0.
        long processedItemCount = 0;
        try {
            processedItemCount = job.execute(executionContext);
        } catch (Throwable t) {
            // The stack trace is cut to its first 3000 characters; a 5000-character trace is
            // stored as its first 3000.
            log.setErrorDescription(StringUtils.left(ExceptionUtils.getStackTrace(t), 3000));
            log.setStatus(JobStatus.FAILED.name());
            // The exception leaves after the finally block has saved the FAILED log.
            rethrowRuntimeException(t);
        } finally {

            log.setFinished(new Date());
            // Only STARTED becomes COMPLETED, so a FAILED status set in the catch block is kept.
            if (log.getStatus().equals(JobStatus.STARTED.name())) {
               log.setStatus(JobStatus.COMPLETED.name());
            }
            log.setItemCount(BigDecimal.valueOf(processedItemCount));
            batchManager.save((BusinessEntityHolder) log, executionContext.getMethodExecutionContext());
        }
    }

    /**
     * Rethrow runtime exception.
     * Checked exceptions are wrapped into an UndeclaredThrowableException.
     * @param ex The exception that should be re-thrown
     */
    public static void rethrowRuntimeException(Throwable ex) {
        // Never returns normally. Unchecked exceptions and errors are thrown as they are; anything
        // else is wrapped so callers need no throws clause.
        if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
        }
        if (ex instanceof Error) {
            throw (Error) ex;
        }
        throw new UndeclaredThrowableException(ex);
    }
}
