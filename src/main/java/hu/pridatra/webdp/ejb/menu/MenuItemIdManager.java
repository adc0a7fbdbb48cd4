package hu.pridatra.webdp.ejb.menu;

/**
 * Id-manager for menu items to set non-persisted, negative ID-s for MenuItem entities.
 * The IDs of this side are negative IDs, from 0 going down.
 */
public interface MenuItemIdManager extends MenuItemIdManagerRemote {
}
