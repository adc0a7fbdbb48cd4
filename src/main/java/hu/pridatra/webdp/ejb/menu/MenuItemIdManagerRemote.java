package hu.pridatra.webdp.ejb.menu;

import hu.pridatra.webdp.model.MenuItem;

/**
 * Id-manager for menu items to set non-persisted, negative ID-s for MenuItem entities.
 * The IDs of this side are negative IDs, from 0 going down.
 */
public interface MenuItemIdManagerRemote {

    /**
     * Sets an id for new entity.
     *
     * @param item the new entity
     */
    void setId(MenuItem item);

    /**
     * Removes id from menu item, or menu items.
     *
     * @param item top level menu item
     * @return a menu item where has been removed all non persisted ID (negative IDs)
     */
    public MenuItem removeId(MenuItem item);

}
