/*
 * Remote contract of the menu manager. It covers adding, updating, removing and deleting menu
 * items, building menu structures per user and per device mode, saving item collections and
 * clearing their cache. It also fetches menu items from an external URL using a login name and
 * password, and it inherits the Suggester contract.
 */
package hu.pridatra.webdp.api.menu;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.suggestion.Suggester;
import hu.pridatra.webdp.model.MenuItem;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.ejb.Cacheable;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface MenuManagerRemote extends Suggester {

	void reloadMap(User user);

	MenuItem addMenuItem(MenuItem menuItem);

	MenuItem updateMenuItem(MenuItem menuItem);

	void removeMenuItem(MenuItem menuItem);

	/**
	 * Returns the internal items as a list and the external ones as a map of item lists keyed by
	 * string; like getMenuStructure, it is marked Cacheable.
	 */
	@Cacheable
	Pair<List<MenuItem>, Map<String, List<MenuItem>>> getInternalAndExternalMenuStructure(Long userId,
			boolean mobileDevice);

	@Cacheable
	List<MenuItem> getMenuStructure(User user, boolean select);

	/**
	 * Filters a list the caller already holds by device mode, instead of building the structure
	 * itself.
	 */
	List<MenuItem> getFilteredMenuByDeviceMode(List<MenuItem> list, boolean mobileDevice);

	List<MenuItem> getAllMenuStructure();

	void saveMenuItems(User user, MethodExecutionContext methodExecutionContext);

	List<MenuItem> getCachedList();

	/**
	 * Overload that saves an explicit collection instead of working from a user.
	 */
	void saveMenuItems(Collection<MenuItem> list, MethodExecutionContext methodExecutionContext);

	void userAuthenticate(String username);

	void deleteMenuItem(MenuItem menuItem, MethodExecutionContext mec);

	void clearMenuItemCache();

	void clearMenuItemCache(String menuItemName);

	void deleteMenuItemsByDescriptor(BusinessEntityDescriptor beDes, MethodExecutionContext mec);

	/**
	 * Credentials are passed on every call rather than kept by the manager.
	 */
	List<MenuItem> getExternalMenuItems(String url, String loginName, String password, boolean selectedPage);
}
