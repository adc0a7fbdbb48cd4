/*
 * Local interface for the business method executor that adds nothing to its remote contract.
 */
package hu.pridatra.webdp.api.webdpbusinessmethod;

public interface WebdpBusinessMethodExecutor extends WebdpBusinessMethodExecutorRemote {

}
