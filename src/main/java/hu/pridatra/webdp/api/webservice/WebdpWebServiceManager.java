/*
 * Adds no methods; inherits the whole contract from WebdpWebServiceManagerRemote.
 */
package hu.pridatra.webdp.api.webservice;

public interface WebdpWebServiceManager extends WebdpWebServiceManagerRemote {
}
