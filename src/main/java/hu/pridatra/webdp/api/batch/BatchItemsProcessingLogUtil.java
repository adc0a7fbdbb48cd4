package hu.pridatra.webdp.api.batch;

import hu.pridatra.webdp.api.batch.exception.BatchIllegalArgumentException;
import hu.pridatra.webdp.api.batch.exception.BatchMultipleValidationException;
import hu.pridatra.webdp.api.batch.exception.BatchValidationMessage;
import hu.pridatra.webdp.api.exception.ValidationException;
import hu.pridatra.webdp.model.ModelUtils;
import hu.pridatra.webdp.model.batch.BatchItemsProcessingLog;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BaseEntity;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.hibernate.LazyInitializationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Being abstract with a private constructor, this class can be neither instantiated nor
 * subclassed. All members are static.
 */
public abstract class BatchItemsProcessingLogUtil {

    private static final Logger logger = LoggerFactory.getLogger(BatchItemsProcessingLogUtil.class);

    /**
     * This must stay equal to BatchItemsProcessingLogManagerRemote.MAX_ERROR_MSG_LENGTH.
     */
    private static final int MAX_ERROR_MSG_LENGTH = 3000;


    // Static class, private constructor prevents instantiation.
    private BatchItemsProcessingLogUtil() {
    }

    /**
     * Builds an entry without saving it. itemContent may be a Long id, a BaseEntity, any other
     * object, or a List of AuditedEntity. A null itemContent leaves entity name, content and id
     * unset. exitCode must not be null, because getItemStatus is always called on it.
     */
    public static BatchItemsProcessingLog buildLogEntry(Object itemContent, BatchExecutionLogManagerRemote.BatchJobExitCode exitCode,
                                          String errorMessage, String errorCode, String entityName) {
        BatchItemsProcessingLog batchItemLog = ModelUtils.newInstance(BatchItemsProcessingLog.class);

        try {
            if (itemContent != null) {
                // Set entity name
                if (entityName == null) {
                    // List elements are cast to AuditedEntity unchecked. Another element type or a
                    // null element throws, and the outer catch absorbs it.
                    if (itemContent instanceof List<?>) {
                        StringBuffer sb = new StringBuffer();
                        for (AuditedEntity<?> entity : (List<AuditedEntity<?>>) itemContent) {
                            // For example, a list of two entities of class A gives "A A ", with a
                            // trailing space.
                            sb.append(entity.getClass().getSimpleName() + " ");
                        }
                        batchItemLog.setEntityName(sb.toString());
                    } else {
                        batchItemLog.setEntityName(itemContent.getClass().getSimpleName());
                    }
                } else {
                    batchItemLog.setEntityName(entityName);
                }

                // Entity content and id
                String itemIdAsString = "";
                String itemContentAsString;
                if (itemContent instanceof List<?>) {
                    StringBuffer sbItemContent = new StringBuffer();
                    StringBuffer sbItemId = new StringBuffer();

                    for (AuditedEntity<?> entity : (List<AuditedEntity<?>>) itemContent) {
                        sbItemContent.append(ToStringBuilder.reflectionToString(entity) + " ");

                        if (entity instanceof BaseEntity) {
                            sbItemId.append(Long.toString(((BaseEntity) entity).getId()) + " ");
                        }
                    }
                    itemContentAsString = sbItemContent.toString();
                    itemIdAsString = sbItemId.toString();
                } else {
                    try {
                        // Reflection may touch lazily loaded fields outside a session. In that
                        // case the content falls back to empty so the id and the error are still
                        // recorded. Other exceptions reach the outer catch.
                        itemContentAsString = ToStringBuilder.reflectionToString(itemContent);
                    } catch (LazyInitializationException e) {
                        logger.warn("Failed to build error log content", e);
                        itemContentAsString = "";
                    }
                    if (itemContent instanceof Long) {
                        itemIdAsString = Long.toString((Long) itemContent);
                    } else if (itemContent instanceof BaseEntity) {
                        itemIdAsString = Long.toString(((BaseEntity) itemContent).getId());
                    }
                }

                // Content and id are cut to 3000 characters.
                batchItemLog.setItemContent(StringUtils.left(itemContentAsString, MAX_ERROR_MSG_LENGTH));
                batchItemLog.setItemId(StringUtils.left(itemIdAsString, MAX_ERROR_MSG_LENGTH));
            }
        } catch (Exception e) {
            logger.error("Failed to build error log record", e);
        }

        // The job id is read from the MDC of the running execution. If the key is absent, the job
        // id is left unset. A non-numeric value makes parseLong throw here, outside the catch
        // above.
        String jobId = MDC.get(BatchMDCConstant.BATCH_EXECUTION_LOG_ID);
        if (jobId != null) {
            batchItemLog.setJobId(Long.parseLong(jobId));
        }

        // An explicit error code wins. Otherwise the exit code text is used, for example
        // "WRONG_PARAMETERS".
        if (errorCode != null) {
            batchItemLog.setErrorCode(errorCode);
        } else {
            batchItemLog.setErrorCode(exitCode.getExitCode());
        }

        // The untruncated message is kept only when the manager allows it. The bean is looked up
        // on every call.
        if (EJBHelper.getInstance().getEjb(BatchItemsProcessingLogManager.class).isFullErrorDescriptionAllowed()) {
            batchItemLog.setFullErrorDescription(errorMessage);
        }

        // A null message stays null, because StringUtils.left returns null for null input.
        batchItemLog.setErrorDescription(StringUtils.left(errorMessage,
                BatchItemsProcessingLogUtil.MAX_ERROR_MSG_LENGTH));
        // Exit codes that map to COMPLETED leave the status null.
        batchItemLog.setStatus(exitCode.getItemStatus());

        return batchItemLog;
    }

    public static void makeLogEntry(Object itemContent, BatchExecutionLogManagerRemote.BatchJobExitCode exitCode,
                             String errorMessage, String errorCode, String entityName) {
        // This goes through save, not saveLogInNewTransaction.
        EJBHelper.getInstance().getEjb(BatchItemsProcessingLogManager.class)
                .save(buildLogEntry(itemContent, exitCode, errorMessage, errorCode, entityName));
    }

    public static void makeLogEntry(Object itemContent, BatchExecutionLogManagerRemote.BatchJobExitCode exitCode,
                             String errorMessage) {
        // With no code and no entity name, the error code falls back to the exit code text and the
        // entity name to the item's class name.
        makeLogEntry(itemContent, exitCode, errorMessage, null, null);
    }

    public static void makeLogEntry(Object itemContent, BatchExecutionLogManagerRemote.BatchJobExitCode exitCode,
                             Throwable t, String entityName) {
        // The error code comes from the first BatchIllegalArgumentException in the chain.
        // Otherwise it is null and falls back to the exit code text.
        makeLogEntry(itemContent, exitCode,
                extractErrorFromException(t), extractErrorCodeFromException(t),
                entityName);
    }

    /**
     * This is a generic wrapper method which determines the appropriate message for a given exception type,
     * and calls the appropriate {@link #makeLogEntry} with the final results.
     *
     * In case the exception is chained, the method carries out a "deep examination".
     *
     * @param itemContent   item content
     * @param exitCode      exit code will decide the status of the log (error, etc.)
     * @param t             exception of the log item
     */
    public static void makeLogEntry(Object itemContent, BatchExecutionLogManagerRemote.BatchJobExitCode exitCode,
                             Throwable t) {

        Object loggedItem = itemContent;

        // This is the first BatchIllegalArgumentException, BatchMultipleValidationException or
        // ValidationException anywhere in the cause chain, or t itself if there is none.
        Throwable exc = extractCauseFromException(t);

        if (exc instanceof BatchIllegalArgumentException) {
            // this is a known error message
            if (exc != null && ((BatchIllegalArgumentException) exc).getItem() != null) {
                // An item carried by the exception replaces the caller's item.
                loggedItem = ((BatchIllegalArgumentException) exc).getItem();
            }
            // The description starts at the found exception, not at the outer wrapper t.
            makeLogEntry(loggedItem, exitCode,
                    extractErrorFromException(exc),
                    extractErrorCodeFromException(exc),
                    null);

        } else if (exc instanceof BatchMultipleValidationException) {
            // this is a known error message that consists of many validation messages
            // handle it with a dedicated code and print each validation messages separately
            for (BatchValidationMessage validationMessage : ((BatchMultipleValidationException) exc).getValidationMessages()) {
                // Each validation message gets its own entry with its own item and code, all
                // sharing exitCode. An empty message list writes no entry.
                makeLogEntry(validationMessage.getItem(), exitCode, validationMessage.getErrorMessage(),
                        validationMessage.getErrorCode(), null);
            }

        } else {
            // general exception
            makeLogEntry(itemContent, exitCode, extractErrorFromException(exc),
                    BatchExecutionLogManagerRemote.BatchJobExitCode.NON_CRITICAL_ERROR.getExitCode(), null);
        }
    }

    /**
     * Extracts a valid error description text (max. length: 3000 chars) from the given exception.
     *
     * @param THROWABLE exception
     * @return valid error description from exception
     */
    public static String extractErrorFromException(Throwable THROWABLE) {

        // only the first lines of each stack trace in the chain are kept
        final int STACK_TRACE_LINES = 4;

        // This is the throwable followed by its causes. A null throwable gives an empty list and
        // so an empty result.
        List<Throwable> throwables = ExceptionUtils.getThrowableList(THROWABLE);

        StringBuffer sb = new StringBuffer();

        for (Throwable throwable : throwables) {
            StringWriter writer = new StringWriter();
            // A printed stack trace also contains its "Caused by" sections, but only the first
            // lines are kept. Causes are covered by their own pass through the loop.
            throwable.printStackTrace(new PrintWriter(writer));

            // Where the line separator is "\r\n", each kept line still ends with "\r".
            String[] lines = writer.toString().split("\n");
            // For example, a chain of three exceptions yields at most 12 lines, and the
            // 3000-character cut then applies.
            int maxIndex = Math.min(lines.length, STACK_TRACE_LINES);
            StringBuilder actualStackTrack = new StringBuilder();
            for (int i = 0; i < maxIndex; i++) {
                actualStackTrack.append(lines[i]).append("\n");
            }
            sb.append(actualStackTrack.toString());
        }

        return org.apache.commons.lang3.StringUtils.left(sb.toString(), MAX_ERROR_MSG_LENGTH);
    }

    /**
     * Finds the first batch or validation exception within the exception chain.
     * If there is none, the given exception is returned.
     *
     * @param t the exception
     * @return the found exception or the given one
     */
    private static Throwable extractCauseFromException(Throwable t) {
        // A null t gives an empty list, so null is returned.
        List<Throwable> throwables = ExceptionUtils.getThrowableList(t);
        for (Throwable throwable : throwables) {
           if (throwable instanceof BatchIllegalArgumentException
                   || throwable instanceof BatchMultipleValidationException
                   || throwable instanceof ValidationException) {
               return throwable;
           }
        }
        // When no known type is in the chain, the original exception comes back unchanged.
        return t;
    }

    /**
     * Extracts an error code, if any, from an exception chain.
     * It is determined based on the exception found by {@link #extractCauseFromException(Throwable)}.
     *
     * @param t the exception
     * @return the error code or null
     */
    private static String extractErrorCodeFromException(Throwable t) {
        Throwable exc = extractCauseFromException(t);
        if (exc != null && exc instanceof BatchIllegalArgumentException) {
            return ((BatchIllegalArgumentException) exc).getErrorCode();
        }
        // default behavior: no error code specified
        return null;
    }

}
