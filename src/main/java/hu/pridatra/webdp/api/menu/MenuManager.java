package hu.pridatra.webdp.api.menu;

/**
 * This is the local interface of the menu manager.
 */
public interface MenuManager extends MenuManagerRemote {

}
