package hu.pridatra.webdp.api.batch;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.model.batch.BatchExecutionLog;

import java.util.List;

/**
 * Batch execution log manager interface.
 *
 */
public interface BatchExecutionLogManagerRemote {

    /**
     * Find batch execution log based on the MDC context.
     *
     * @return The proper BatchExecutionLog entity
     */
    BatchExecutionLog findBatchExecutionLog();

    /**
     * Save the BatchExecutionLog.
     *
     * @param batchExecutionLog
     */
    void save(BatchExecutionLog batchExecutionLog);

    /**
     * Save a given batch execution log.
     * @param batchExecutionLog
     * @param methodExecutionContext
     */
    void save(BatchExecutionLog batchExecutionLog, MethodExecutionContext methodExecutionContext);

    /**
     * Update the related batch execution log stored in the MDC context.
     *
     * @param batchExecutionLog
     */
    void updateBatchExecutionLog(BatchExecutionLog batchExecutionLog);

    /**
     * Update the given batch execution log.
     *
     * @param batchExecutionLog
     * @param methodExecutionContext
     */
    void updateBatchExecutionLog(BatchExecutionLog batchExecutionLog, MethodExecutionContext methodExecutionContext);

    /**
     * Update the related BatchExecutionLog.
     *
     * @param EXIT_CODE one of the constants
     * @param ERROR_CODE extra text information
     * @param THROWABLE the originating exception
     * @param itemCount
     */
    void updateBatchExecutionLog(BatchJobExitCode EXIT_CODE, String ERROR_CODE, Exception THROWABLE, int itemCount);

    /**
     * Update the related BatchExecutionLog.
     *
     * @param EXIT_CODE one of the constants
     * @param ERROR_CODE extra text information
     * @param THROWABLE the originating exception
     */
    void updateBatchExecutionLog(BatchJobExitCode EXIT_CODE, String ERROR_CODE, Exception THROWABLE);

    /**
     * Returns with a list of batch executions that are currently running
     * for the batch job in question.
     *
     * @param batchJobName
     * @return list of running batch executions
     */
    List<BatchExecutionLog> findRunningBatchExecution(String batchJobName);

    /**
     * Exit code
     */
    enum BatchJobExitCode {

        /**
         * Each exit code's text equals its constant name. BatchItemsProcessingLogUtil stores this
         * text as the default error code of a log entry.
         */
        SUCCESS("SUCCESS"),
        WRONG_PARAMETERS("WRONG_PARAMETERS"),
        CRITICAL_PROCESSING_ERROR("CRITICAL_PROCESSING_ERROR"),
        /**
         * NON_CRITICAL_ERROR maps to COMPLETED in getStatus, so a run that only had non-critical
         * errors still counts as completed.
         */
        NON_CRITICAL_ERROR("NON_CRITICAL_ERROR");

        String exitCode;

        BatchJobExitCode(final String EXIT_CODE) {
            exitCode = EXIT_CODE;
        }

        /**
         * Get exit code of the batch job.
         *
         * @return exit code as text constant
         */
        public String getExitCode() {
            return exitCode;
        }

        /**
         * Returns with job status based on the exit code.
         *
         * @return batch job status
         */
        public String getStatus() {
            // SUCCESS and NON_CRITICAL_ERROR give COMPLETED, while WRONG_PARAMETERS and
            // CRITICAL_PROCESSING_ERROR give FAILED. A new constant added without a branch here
            // falls through to "UNKNOWN".
            if (SUCCESS.getExitCode().equals(exitCode)) {
                return BatchJobStatus.COMPLETED.getStatus();
            } else if (WRONG_PARAMETERS.getExitCode().equals(exitCode)) {
                return BatchJobStatus.FAILED.getStatus();
            } else if (CRITICAL_PROCESSING_ERROR.getExitCode().equals(exitCode)) {
                return BatchJobStatus.FAILED.getStatus();
            } else if (NON_CRITICAL_ERROR.getExitCode().equals(exitCode)) {
                return BatchJobStatus.COMPLETED.getStatus();
            } else {
                // "UNKNOWN" is not a BatchJobStatus value, so callers comparing against
                // BatchJobStatus texts will match neither.
                return "UNKNOWN";
            }
        }

        /**
         * Returns job item status based on the result (exit code); in case of a completed status
         * method returns with null, otherwise with the status.
         *
         * @return job item status
         */
        public String getItemStatus() {
            // getStatus never returns null, so calling equals on its result is always possible.
            String itemStatus = getStatus();
            if (itemStatus.equals(BatchJobStatus.COMPLETED.getStatus())) {
                // Items of completed runs get no status. For example, CRITICAL_PROCESSING_ERROR
                // yields "FAILED" and SUCCESS yields null.
                return null;
            } else {
                return getStatus();
            }
        }
    }

    /**
     * Status definitions of Batch executions.
     *
     * Use them to set/understand status of the batch job
     */
    enum BatchJobStatus {

        /**
         * Exit with success.
         */
        COMPLETED("COMPLETED"),

        /**
         * Exit with failure.
         */
        FAILED("FAILED");

        /**
         * The status text equals the constant name.
         */
        String status;
        BatchJobStatus(String status) {
            this.status = status;
        }

        /**
         * Returns with status code.
         *
         * @return status code
         */
        public String getStatus() {
            return status;
        }
    }
}
