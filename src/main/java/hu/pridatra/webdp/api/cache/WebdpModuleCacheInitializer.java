/*
 * Local variant of the module cache initializer contract, adding nothing.
 */
package hu.pridatra.webdp.api.cache;

public interface WebdpModuleCacheInitializer extends WebdpModuleCacheInitializerRemote {

}
