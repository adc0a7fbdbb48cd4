/*
 * Local interface for the business method manager that adds nothing to its remote contract.
 */
package hu.pridatra.webdp.api.webdpbusinessmethod;

public interface WebdpBusinessMethodManager extends WebdpBusinessMethodManagerRemote {

}
