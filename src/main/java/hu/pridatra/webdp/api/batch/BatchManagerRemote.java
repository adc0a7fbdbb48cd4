package hu.pridatra.webdp.api.batch;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.model.batch.BatchItemsProcessingLog;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BaseEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;

import java.util.Date;
import java.util.List;

/**
 * Remote contract for batch jobs. It covers entity lookup and persistence, stage table truncation,
 * working-day calculation, the system date and per-job processing flags. Methods that take a
 * MethodExecutionContext act with the JAAS subject it holds, and getMethodExecutionContext
 * supplies one. The findBusinessData variants return a list that is never null but may be empty.
 * handleError takes a numeric exit code, unlike the text-valued BatchJobExitCode used by the log
 * managers. TOO_MANY_ERRORS_ERR_CODE is one such numeric code, reported when a job fails from too
 * many errors.
 */
public interface BatchManagerRemote {

    /**
     * Fault code used when the batch job fails by too many errors.
     */
    static final int TOO_MANY_ERRORS_ERR_CODE = 20132;

    /**
     * Returns the MethodExecutionContext.
     *
     * @return the actual method execution context using JAAS subject.
     */
    MethodExecutionContext getMethodExecutionContext();

    /**
     * Finds all instances of type T that was created within the range specified.
     *
     * @param type  target entity type.
     * @param start the beginning of the timestamp range
     * @param end   the end of the timestamp range
     * @param <T>   entity type.
     * @return the list of found entities, not null.
     */
    <T extends AuditedEntity<?>> List<T> findBusinessData(Class<T> type, Date start, Date end);

    /**
     * Finds all instances of type T. It doesn't filter business data.
     *
     * @param type Target entity type.
     * @param <T>  entity type.
     * @return the list of found entities, not null.
     */
    <T extends AuditedEntity<?>> List<T> findBusinessData(Class<T> type);

    /**
     * Finds all instances of type T using the WHERE clause specified.
     *
     * @param type  target entity type.
     * @param where the WHERE query clause
     * @param <T>   entity type.
     * @return the list of found entities, not null .
     */
    <T extends AuditedEntity<?>> List<T> findBusinessData(Class<T> type, String where);


    /**
     * Saves the given entity.
     *
     * @param entity                  The entity to be saved
     * @param methodExecutionContext  Hold JAAS subject.
     * @param <E>                     Entity type.
     * @return the saved entity
     */
    <E extends AuditedEntity<?>> E saveEntity(E entity, MethodExecutionContext methodExecutionContext);

    /**
     * Retrieve the entity of class with the given unique identifier.
     *
     *
     * @param entity
     * @param cluId the unique identifier (column name: clu_id)
     *
     * @return the entity
     */
    <E extends AuditedEntity<?>> E getEntityByClassAndCluId(E entity, Object cluId);

    /**
     * Retrieve the entity of class with the given unique identifier.
     *
     *
     * @param clazz
     * @param cluId the unique identifier (column name: clu_id)
     *
     * @return the entity
     */
    <E extends AuditedEntity<?>> E getEntityByClassAndCluId(Class<E> clazz, Object cluId);

    /**
     * Delete the entity of the class with the given unique identifier.
     *
     *
     * @param entity
     * @param cluId The unique identifier (column name: clu_id) of the entity to delete
     */
    <E extends AuditedEntity<?>> void deleteEntityByClassAndCluId(E entity, Object cluId);


    /**
     * Performs the deletion of an Audited entity.
     *
     * @param  entity Entity to be deleted
     * @param  methodExecutionContext Hold JAAS subject.
     */
    <E extends AuditedEntity<?>> void delete(E entity, MethodExecutionContext methodExecutionContext);

    <E extends AuditedEntity<?>> List<E> findAllNotDeleted(Class<E> ownerClass);

    /**
     * Truncates stage table.
     *
     * @param stgTableName Table to truncate.
     */
    void truncateStageTable(String stgTableName);

    /**
     * Make multiple log entries at once.
     *
     * @param batchItemLogs The list of logs to persist.
     */
    void logBatchItemLogList(List<BatchItemsProcessingLog> batchItemLogs);

    /**
     * Get previous working day if holiday.
     *
     * @param inputDate
     * @param minBackwardDate
     * @return previous working day
     */
    Date getPreviousWorkingDayIfHoliday(Date inputDate, Date minBackwardDate);

    /**
     * Get next working day if holiday.
     *
     * @param inputDate
     * @param maxForwardDate
     * @return next working day
     */
    Date getNextWorkingDayIfHoliday(Date inputDate, Date maxForwardDate);

    /**
     * Clear all processing flags.
     *
     * @return exit code of the task
     */
    BatchExecutionLogManagerRemote.BatchJobExitCode doClearAllProcessingFlagsTask();

    /**
     * Get current system date.
     *
     * @return Current date
     */
    Date getSystemDate();

    /**
     * Set system date.
     *
     * @param systemDate
     */
    void setSystemDate(Date systemDate);

    /**
     * Get current system sysdate with time.
     *
     * @return Date with time
     */
    Date getSysdateWithTime();

    /**
     * Prepare message and issue for error.
     *
     * @throws Exception thrown Exception.
     * @param throwable exception for error handling.
     * @param log which log do we use.
     * @param exitCode exit code
     * @param errorMessage error message
     * @param item the failed item
     */
    void handleError(Exception throwable, String log, int exitCode, String errorMessage, Object item) throws Exception;

    /**
     *
     * Add the param ISProcessingFlag entity to the actual entity records processing flag collection.
     *
     * @param jobName
     * @param entity
     */
    void addProcessingFlag(String jobName, BaseEntity entity);


    /**
     *
     * Check whether the entity has the jobName in its Processing Flags.
     *
     * @param jobName
     * @param entity
     */
    boolean hasProcessingFlag(String jobName, BaseEntity entity);

    <T extends BusinessEntityHolder> T getImplementation(T interfaceObject);

    /**
     * Save a batch of data.
     *
     * @param data                  data to be saved.
     * @param context               MethodExecutionContext
     * @param <E>                   Data type.
     * @return                      Saved data.
     */
    <E extends BusinessEntityHolder> Iterable<E> saveBatch(Iterable<E> data, MethodExecutionContext context);

    /**
     * Save a single data.
     *
     * @param data                  data to be saved.
     * @param <E>                   Data type.
     * @return                      Saved data.
     */
    <E extends BusinessEntityHolder<?>> E save(E data, MethodExecutionContext context);
}
