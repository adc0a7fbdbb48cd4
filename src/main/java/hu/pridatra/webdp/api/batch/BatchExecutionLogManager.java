package hu.pridatra.webdp.api.batch;

/**
 * Batch execution log manager interface.
 *
 * @see BatchExecutionLogManagerRemote
 *
 */
public interface BatchExecutionLogManager extends BatchExecutionLogManagerRemote {
}
