/*
 * Declares the delete and save operations offered for MenuItem entities. Each annotated factory
 * returns an anonymous operation object whose key matches its descriptor's methodKey. Both
 * operations look up their EJBs through EJBHelper only when they run, and pass the operation's
 * execution context to the manager they call.
 */
package hu.pridatra.webdp.ejb.menu;

import hu.pridatra.webdp.api.menu.MenuManager;
import hu.pridatra.webdp.ejb.businessmethod.BaseSaveMethod;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.MenuItem;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;

/**
 * The MenuItem business container.
 */
@BusinessMethodContainer(businessEntityClass = MenuItem.class)
public class MenuItemBusinessMethods implements Serializable {

    /**
     * Deletes the menu item.
     */
    @BusinessMethodDescriptor(methodKey = "deleteBusinessEntityMethod",
            type = BusinessMethodType.OPERATION, nameUniv = "wdp/80", confirmationRequired = true, confirmationMessageUniv = "wdp/areYouSureDelete")
    WebdpOperationMethod<Void, MenuItem> deleteBusinessEntity() {
        return new WebdpOperationMethod<Void, MenuItem>("deleteBusinessEntityMethod") {
            @Override
            protected Void doProcess(MenuItem menuItem) {
                // A null item makes delete a no-op that still returns null.
                if (menuItem != null) {
                    MenuManager menuManager = (MenuManager) EJBHelper.getInstance().getEjb(MenuManager.class);
                    menuManager.deleteMenuItem(menuItem, getExecutionContext());
                }
                return null;
            }

        };
    }

    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
    WebdpOperationMethod<MenuItem, MenuItem> saveBusinessEntity() {
        return new BaseSaveMethod<MenuItem, MenuItem> ("saveBusinessEntityMethod") {
            @Override
            protected MenuItem doSave(MenuItem businessEntity) {
                if (businessEntity != null) {
                    // The custom system page is kept only when the view config id is exactly
                    // "custom_sys_page"; any other id, including null, clears it, because calling
                    // equals on the literal is null-safe.
                    if (!"custom_sys_page".equals(businessEntity.getViewConfigId())) {
                        businessEntity.setCustomSystemPage(null);
                    }
                }
                MenuManager menuManager = (MenuManager) EJBHelper.getInstance().getEjb(MenuManager.class);
                // The menu item cache is cleared before the save runs, even when the entity is
                // null.
                menuManager.clearMenuItemCache();
                // Persisted through the generic CrudManager; the entity returned by save is cast
                // back and returned in place of the argument.
                return (MenuItem) ((CrudManager) EJBHelper.getInstance().getEjb(CrudManager.class))
                        .save((AuditedEntity) businessEntity, getExecutionContext());
            }
        };
    }
}
