/*
 * MDC key names shared by batch code.
 */
package hu.pridatra.webdp.api.batch;

public class BatchMDCConstant {

    public static final String DATE_PARAM = "date";
    public static final String SEQ_PARAM = "daySeq";
    public static final String BATCH_JOB_NAME = "batchJobName";
    /**
     * Its MDC value is parsed as a long job ID.
     */
    public static final String BATCH_EXECUTION_LOG_ID = "batchExecutionLogID";
}
