/*
 * Local view of the page manager; it adds nothing to the remote contract.
 */
package hu.pridatra.webdp.ejb.pagemanagment;

public interface PageManager extends PageManagerRemote{
}
