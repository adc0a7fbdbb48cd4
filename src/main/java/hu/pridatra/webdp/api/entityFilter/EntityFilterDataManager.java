/*
 * Local view of the entity filter data manager, adding nothing to the remote interface.
 */
package hu.pridatra.webdp.api.entityFilter;

public interface EntityFilterDataManager extends EntityFilterDataManagerRemote {
}
