package hu.pridatra.webdp.api.init;

/**
 * Web-datapower initializáló API függvények távoli hívásokhoz.
 * 
 */
public interface WebdpInitializerRemote {
    
    /**
     * Webdp adatainak beállítása induláskor.
     */
    void init();
    
}
