package hu.pridatra.webdp.api.batch;

/**
 * Interface for the batch handling error logging management.
 * @see BatchItemsProcessingLogManagerRemote
 */
public interface BatchItemsProcessingLogManager extends BatchItemsProcessingLogManagerRemote {
}
