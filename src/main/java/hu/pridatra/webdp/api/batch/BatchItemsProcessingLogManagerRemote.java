package hu.pridatra.webdp.api.batch;

import hu.pridatra.webdp.model.batch.BatchItemsProcessingLog;

/**
 * Contract for building and storing per-item batch log entries. BatchItemsProcessingLogUtil offers
 * static methods with the same signatures, which look up the local bean to save entries.
 */
public interface BatchItemsProcessingLogManagerRemote {

    /**
     * Upper bound in characters for stored error, content and id text. BatchItemsProcessingLogUtil
     * keeps its own private constant with the same value, so both must change together.
     */
    static final int MAX_ERROR_MSG_LENGTH = 3000;

    /**
     * Constructs a new error log for batch job.
     *
     * @param itemContent   item content (the item, not just ID, so the error and the data can be compared)
     * @param exitCode      exit code will decide the status of the log (error, etc.)
     * @param errorMessage  text (short) describing the error
     * @param errorCode     the error code
     * @param entityName    entity name for the specified itemIDs
     * @return batch item log entry
     */
    BatchItemsProcessingLog buildLogEntry(Object itemContent, BatchExecutionLogManagerRemote.BatchJobExitCode exitCode,
                                          String errorMessage, String errorCode, String entityName);

    /**
     * Constructs a new error log for batch job.
     *
     * @param itemContent   item content (the item, not just ID, so the error and the data can be compared)
     * @param exitCode      exit code will decide the status of the log (error, etc.)
     * @param errorMessage  text (short) describing the error
     * @param errorCode     the error code
     * @param entityName    entity name for the specified itemIDs
     */
    void makeLogEntry(Object itemContent, BatchExecutionLogManagerRemote.BatchJobExitCode exitCode,
                      String errorMessage, String errorCode, String entityName);

    /**
     * Constructs a new error log for batch job.
     *
     * @param itemContent   item content (the item, not just ID, so the error and the data can be compared)
     * @param exitCode      exit code will decide the status of the log (error, etc.)
     * @param errorMessage  text (short) describing the error
     */
    void makeLogEntry(Object itemContent, BatchExecutionLogManagerRemote.BatchJobExitCode exitCode,
                      String errorMessage);

    /**
     * Creates an error log from an exception.
     *
     * @param itemContent   item content (the item, not just ID, so the error and the data can be compared)
     * @param exitCode      exit code will decide the status of the log (error, etc.)
     * @param t             the offending exception
     * @param entityName    entity name for the specified itemIDs
     */
    void makeLogEntry(Object itemContent, BatchExecutionLogManagerRemote.BatchJobExitCode exitCode,
                      Throwable t, String entityName);

    /**
     * Creates an error log from an exception.
     *
     * @param itemContent   item content (the item, not just ID, so the error and the data can be compared)
     * @param exitCode      exit code will decide the status of the log (error, etc.)
     * @param t             the offending exception
     */
    void makeLogEntry(Object itemContent, BatchExecutionLogManagerRemote.BatchJobExitCode exitCode,
                      Throwable t);

    /**
     * Saves the error log entry in the model. NOTE: error log itself may not necessary be related to an exception.
     *
     * @param batchItemLog Log to be saved.
     */
    void save(BatchItemsProcessingLog batchItemLog);

    /**
     * Saves the error log entry in the model with a new transaction.
     *
     * @param batchItemLog Log to be saved.
     * @return saved log item.
     */
    BatchItemsProcessingLog saveLogInNewTransaction(BatchItemsProcessingLog batchItemLog);

    /**
     * Counts the number of errors for the specified jobId.
     *
     * @param jobId ID of the job.
     * @return number of errors logged for the job.
     */
    long countItemsForJobId(Long jobId);

    /**
     * Extracts a valid error description text (max. length: 3000 chars) from the given exception.
     *
     * @param THROWABLE exception
     * @return valid error description from exception
     */
    String extractErrorFromException(Throwable THROWABLE);


    /**
     * Allow saving full error description?
     * @return the full error description saving is allowed. True or false.
     */
    boolean isFullErrorDescriptionAllowed();

    /**
     * There are two persistence routes for log entries, named EJB and STORED_PROCEDURE.
     */
    enum SaveMode {
        EJB, STORED_PROCEDURE
    }
}
