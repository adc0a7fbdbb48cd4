package hu.pridatra.webdp.api.batch;

/**
 * Batch manager interface.
 *
 * @see BatchManagerRemote
 */
public interface BatchManager extends BatchManagerRemote {
}
