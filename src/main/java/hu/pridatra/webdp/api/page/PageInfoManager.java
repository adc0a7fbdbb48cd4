/*
 * Local view of the page info manager, same contract as the remote one.
 */
package hu.pridatra.webdp.api.page;

public interface PageInfoManager extends PageInfoManagerRemote {

}
