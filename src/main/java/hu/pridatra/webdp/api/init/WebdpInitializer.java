package hu.pridatra.webdp.api.init;

/**
 * Webdp inicializálási API.
 * 
 */
public interface WebdpInitializer extends WebdpInitializerRemote {
}
