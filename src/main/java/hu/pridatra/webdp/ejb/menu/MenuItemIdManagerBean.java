package hu.pridatra.webdp.ejb.menu;

import hu.pridatra.webdp.model.MenuItem;

import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

/**
 * Id-manager for menu items to set non-persisted, negative ID-s for MenuItem entities.
 * The IDs of this side are negative IDs, from 0 going down.
 */
@Stateless
@Local(MenuItemIdManager.class)
@Remote(MenuItemIdManagerRemote.class)
public class MenuItemIdManagerBean {

    /**
     * ID, from 0 going down.
     */
    private static long next = 0;

    /**
     * The counter is decremented before it is returned, so the first id is -1 and 0 is never
     * issued.
     */
    private long next() {
        synchronized (MenuItemIdManagerBean.class) {
            next--;
            return next;
        }
    }

    /**
     * Sets an id for new entity.
     *
     * @param item the new entity
     */
    public void setId(MenuItem item) {
        // Only items without an id get one; an existing id is kept.
        if (item.getId() == null) {
            item.setId(next());
        }
    }

    /**
     * Removes id from menu item, or menu items.
     *
     * @param item top level menu item
     * @return a menu item where has been removed all non persisted ID (negative IDs)
     */
    public MenuItem removeId(MenuItem item) {
        // Negative ids are temporary and are cleared. Positive ids are persisted ones and are
        // kept.
        if (item.getId() != null && item.getId() < 0) {
            item.setId(null);
        }

        for (MenuItem child : item.getChildren()) {
            removeId(child);
        }

        return item;
    }

}
