/*
 * Local view of the edit page component manager, same remote contract.
 */
package hu.pridatra.webdp.api.pagecomponent;

public interface EditPageComponentManager extends EditPageComponentManagerRemote {
}
