/*
 * Manages the menu tree. It loads MenuItem entities with one fetch-join query, filters them per
 * user by role assignments and entity authorization, and caches the result per login name in
 * separate desktop and mobile caches. An editing workflow keeps a working copy in the id-keyed
 * map: reloadMap fills it, addMenuItem, updateMenuItem and removeMenuItem change it and queue
 * deletions, and saveMenuItems persists roots, runs the queued deletes, clears the user's caches
 * and reloads. Menus of external systems are fetched over a web service, rebuilt into MenuItem
 * trees, and returned next to the internal menu with role assignments cleared on copies. Each
 * persisting path clears cache entries so the next getMenuStructure call rebuilds them.
 */
package hu.pridatra.webdp.ejb.menu;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import hu.pridatra.webdp.api.authorization.UserAuthorizationManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.cache.WebdpCache;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.menu.MenuManager;
import hu.pridatra.webdp.api.menu.MenuManagerRemote;
import hu.pridatra.webdp.api.suggestion.SearchInfo;
import hu.pridatra.webdp.api.suggestion.SearchUtils;
import hu.pridatra.webdp.api.suggestion.Suggestion;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.api.webservice.WebdpWebServiceManager;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.ejb.menu.exception.MenuItemHasChildException;
import hu.pridatra.webdp.ejb.menu.exception.MenuItemParentNotFoundException;
import hu.pridatra.webdp.ejb.webservice.WsResultCreator;
import hu.pridatra.webdp.model.MenuItem;
import hu.pridatra.webdp.model.authorization.BusinessEntityAccessAuthorizable;
import hu.pridatra.webdp.model.authorization.UserRole;
import hu.pridatra.webdp.model.authorization.UserRoleMenuAssignment;
import hu.pridatra.webdp.model.authorization.UserRoleMenuAssignmentType;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.webservice.WSResponse;
import hu.pridatra.webdp.model.webservice.WSResult;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.BeanUtils;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.ReflectionUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

/**
 * The editing fields below belong to the bean instance, so add, update and remove calls and the
 * saveMenuItems that follows them only see each other's changes when they run on the same
 * instance.
 */
@Stateless
@Local(MenuManager.class)
@Remote(MenuManagerRemote.class)
public class MenuManagerBean extends AbstractManager implements MenuManager {

    @EJB
    private UserAuthorizationManager userAuthorizationManager;

    @EJB
    private UserManager userManager;

    @EJB
    private WebdpCacheManager cacheManager;

    /**
     * Filtered desktop menu per login name, filled by getMenuStructure and emptied by the
     * clearMenuItemCache methods and deleteMenuItem.
     */
    private WebdpCache<String, List<MenuItem>> menuItemListCacheByUsername;

    /**
     * Mobile counterpart of the desktop cache; getMenuStructure picks one of the two by its
     * mobileMode flag.
     */
    private WebdpCache<String, List<MenuItem>> mobileMenuItemListCacheByUsername;

    /**
     * Assigns ids to items added through addMenuItem; saveMenuItems calls removeId on each root
     * just before saving it.
     */
    private final MenuItemIdManagerBean idManager = new MenuItemIdManagerBean();

    /**
     * Items removed by removeMenuItem that had a positive id; saveMenuItems deletes them from the
     * database and then empties this list.
     */
    private final List<MenuItem> deleted = new LinkedList<MenuItem>();

    /**
     * Working copy keyed by item id, in insertion order; it holds roots and children alike, so
     * addMenuItem can find any parent by id.
     */
    private final Map<Long, MenuItem> map = new LinkedHashMap<Long, MenuItem>();

    @PostConstruct
    public void init(){
        menuItemListCacheByUsername = cacheManager.getCache("Menu item list by username");
        mobileMenuItemListCacheByUsername = cacheManager.getCache("Mobile menu item list by username");
    }

    /**
     * Clearing first drops any unsaved edits; the map is then filled from the user's filtered
     * desktop menu, or from the full menu when user is null.
     */
    public void reloadMap(User user) {
        map.clear();
        for (MenuItem item : getMenuStructure(user, false)) {
            map.put(item.getId(), item);
        }
    }

    /**
     * Returns the map values sorted with the same rule that orders children lists: roots first,
     * then children grouped by parent.
     */
    public List<MenuItem> getCachedList() {
        List<MenuItem> result = new ArrayList<MenuItem>();
        for (Map.Entry<Long, MenuItem> item : map.entrySet()) {
            result.add(item.getValue());
        }
        sort(result);
        return result;
    }

    /**
     * The parent is looked up in the working map by id rather than taken from the item, so the
     * parent must have been loaded or added before its child, else MenuItemParentNotFoundException
     * is thrown.
     */
    public MenuItem addMenuItem(MenuItem item) {
        idManager.setId(item);
        if (!map.containsKey(item.getId())) {
            map.put(item.getId(), item);
        }
        if (item.getParent() != null) {
            MenuItem parent = map.get(item.getParent().getId());
            if (parent == null) throw new MenuItemParentNotFoundException();
            parent.getChildren().add(item);
            // Re-sorting after each append keeps the parent's children ordered by sortOrder.
            sort(parent.getChildren());
        }
        return item;
    }

    /**
     * Roots come before non-roots; items with the same parent, or two roots, go by ascending
     * sortOrder; items with different parents go by descending parent id, e.g. a child of parent 7
     * sorts before a child of parent 3.
     */
    private void sort(List<MenuItem> list) {
        Collections.sort(list, new Comparator<MenuItem>() {
            @Override
            public int compare(MenuItem item0, MenuItem item1) {
                final boolean parent0IsNull = item0.getParent() == null;
                final boolean parent1IsNull = item1.getParent() == null;
                if (parent1IsNull && !parent0IsNull) return 1;
                if (parent0IsNull && !parent1IsNull) return -1;
                if ((parent0IsNull && parent1IsNull)
                        || Objects.equals(item0.getParent().getId(), item1.getParent().getId())) {
                    return (int) (item0.getSortOrder() - item1.getSortOrder());
                }
                return (int) (item1.getParent().getId() - item0.getParent().getId());
            }
        });
    }

    /**
     * Only one level is refreshed: the old item's direct children leave the map and the new item's
     * direct children enter it, while deeper descendants keep their entries.
     */
    public MenuItem updateMenuItem(MenuItem newItem) {
        final MenuItem old = map.get(newItem.getId());
        Assert.isTrue(null != old, "Menu item not found!");
        for (MenuItem child : old.getChildren()) {
            // removes children from map
            map.remove(child.getId());
        }
        map.put(newItem.getId(), newItem);
        for (MenuItem child : newItem.getChildren()) {
            // add children to map
            map.put(child.getId(), child);
        }
        // Scans for the first parent that holds the old item and swaps in the new one; the
        // labelled break leaves both loops right after the list is changed, so that list is never
        // iterated again after the remove.
        entries:
        for (Map.Entry<Long, MenuItem> entry : map.entrySet()) {
            for (MenuItem child : entry.getValue().getChildren()) {
                // replace old item with new one
                if (child.getId().equals(old.getId())) {
                    entry.getValue().getChildren().remove(child);
                    // The replacement is appended at the end of the parent's children and is not
                    // re-sorted here.
                    entry.getValue().getChildren().add(newItem);
                    break entries;
                }
            }
        }
        return newItem;
    }

    /**
     * Only leaf items can be removed; an id not in the map is ignored without error, and a found
     * item that still has children raises MenuItemHasChildException.
     */
    public void removeMenuItem(MenuItem item) {
        // collect delete items
        final MenuItem found = map.get(item.getId());
        if (null != found) {
            if(!found.getChildren().isEmpty()){
                throw new MenuItemHasChildException();
            }
            map.remove(found.getId());
            for (Map.Entry<Long, MenuItem> entry : map.entrySet()) {
                // Checks every remaining entry, so the item is taken out of each children list
                // that holds it; contains and remove rely on MenuItem equality.
                if (entry.getValue().getChildren().contains(found)) {
                    entry.getValue().getChildren().remove(found);
                }
            }
            // add found element to the delete list
            if(null != item.getId() && item.getId() > 0){
                deleted.add(found);
            }
        }
    }

    private void removeChildrensFromMap(MenuItem item){
        if(item.getChildren().isEmpty()){
            return;
        }
        for(MenuItem child : item.getChildren()){
            map.remove(child.getId());
            removeChildrensFromMap(child);
        }
    }

    /**
     * Builds the user's device-filtered internal menu and, for each distinct external system id
     * found on its items, that system's menu filtered the same way.
     */
    public Pair<List<MenuItem>, Map<String, List<MenuItem>>> getInternalAndExternalMenuStructure(final Long userId, final boolean mobileMode) {
        Assert.notNull(userId, "userId must be not null!");
        User user = userManager.findUserById(userId);
        Assert.notNull(user, "user not found!");

        Map<String, List<MenuItem>> externalMenuItems = Maps.newHashMap();
        List<MenuItem> internalMenuItems = getFilteredMenuByDeviceMode(getMenuStructure(user, mobileMode), mobileMode);
        if (CollectionUtils.isNotEmpty(internalMenuItems)) {
            for (MenuItem internalMenuItem : internalMenuItems) {
                String externalSystemId = internalMenuItem.getExternalSystemId();

                // The containsKey check makes each external system be queried once even when
                // several items point to it.
                if (StringUtils.isNotEmpty(externalSystemId) && !externalMenuItems.containsKey(externalSystemId)) {
                    try {
                        List<MenuItem> menuItemsFromExternalSystem = getExternalMenuItems(externalSystemId, user.getLoginName(), user.getLanguageCode(), mobileMode);
                        externalMenuItems.put(externalSystemId, clearUserRoleMenuAssignments(getFilteredMenuByDeviceMode(menuItemsFromExternalSystem, mobileMode)));
                    } catch (Exception e) {
                        //ignore
                    }
                }
            }
        }
        // Both parts are returned as cleared copies, so the cached internal lists keep their
        // assignments.
        return new Pair(clearUserRoleMenuAssignments(internalMenuItems), externalMenuItems);
    }

    private List<MenuItem> clearUserRoleMenuAssignments(List<MenuItem> menuItems){
        // The items may be the cached ones, so the assignments are cleared on copies.
        List<MenuItem> copies = BeanUtils.deepCloneBean(Lists.newArrayList(menuItems));
        // Every copied list element gets its assignment set emptied.
        for(MenuItem menuItem : copies){
            menuItem.getUserRoleMenuAssignment().clear();
        }
        return copies;
    }

    @Override
    public List<MenuItem> getMenuStructure(final User user, boolean mobileMode) {

        // A null user gets the full, unfiltered menu without touching either cache.
        if (user == null) {
            return getAllMenuStructure();
        }

        List<MenuItem> validMenuItems = menuItemListCacheByUsername.get(user.getLoginName());

        // The mobile cache replaces the desktop lookup when mobileMode is set, so the two modes
        // never share an entry.
        if (mobileMode) {
            validMenuItems = mobileMenuItemListCacheByUsername.get(user.getLoginName());
        }

        // An empty cached list counts as a miss, so a user with no visible items has the list
        // rebuilt on each call.
        if (CollectionUtils.isEmpty(validMenuItems)) {
            List<MenuItem> menuItems = getAllMenuStructure();
            validMenuItems = Lists.newArrayList();
            Set<Long> validMenuGroups = Sets.newHashSet();

            Set<UserRole> userRoles = userManager.getUserRoles(user.getId());

            // Deeper items are processed first, so a group is checked after its children.
            List<MenuItem> orderedMenuItems = Lists.newArrayList(menuItems);
            // Sorting by descending depth puts e.g. a depth-2 leaf before its depth-1 group and
            // that group before its root.
            Collections.sort(orderedMenuItems, (item0, item1) -> Integer.compare(depth(item1), depth(item0)));

            for (MenuItem menuItem : orderedMenuItems) {

                // An item failing the role check is also removed from its parent's children list,
                // which changes the loaded entity graph that is then cached.
                if (!isMenuItemAssignedWithUser(userRoles, menuItem, mobileMode)) {
                    if (menuItem.getParent() != null) {
                        menuItem.getParent().getChildren().removeIf(item -> item.getId().equals(menuItem.getId()));
                    }
                    continue;
                }

                // Entity-view items and groups not yet marked valid go through the checks below; a
                // group already marked by one of its children skips to the bottom and is kept.
                if ((menuItem.getBusinessEntityKey() != null && menuItem.getViewConfigId() != null)
                        || !validMenuGroups.contains(menuItem.getId())) {

                    // An entity-view item is kept when authorize returns a non-null result for the
                    // module name joined by a slash to the entity key; otherwise it still falls
                    // through to the page and external system checks.
                    if (menuItem.getBusinessEntityKey() != null && menuItem.getViewConfigId() != null
                            && null != userAuthorizationManager.authorize(
                                    user.getId(),
                                    new BusinessEntityAccessAuthorizable(
                                            menuItem.getBusinessModuleName() + "/" + menuItem.getBusinessEntityKey()
                                    )
                            )) {
                        if (menuItem.getParent() != null) {
                            // Marking the parent lets validity climb: a valid leaf marks its
                            // group, the group is kept and marks the root, and so on up the tree.
                            validMenuGroups.add(menuItem.getParent().getId());
                        }
                        validMenuItems.add(menuItem);
                        continue;
                    }
                    if (!StringUtils.isEmpty(menuItem.getCustomExternalPage())) {
                        if (menuItem.getParent() != null) {
                            validMenuGroups.add(menuItem.getParent().getId());
                        }
                        validMenuItems.add(menuItem);
                        continue;
                    }
                    if (!StringUtils.isEmpty(menuItem.getExternalSystemId())) {

                        if (menuItem.getParent() != null) {
                            validMenuGroups.add(menuItem.getParent().getId());
                        }
                        validMenuItems.add(menuItem);
                    }
                    // An item that is neither an authorized entity view, nor a custom external
                    // page, nor an external system link, and whose group mark was never set, is
                    // dropped.
                    continue;
                }

                // menu group that already contains a valid item
                if (menuItem.getParent() != null) {
                    validMenuGroups.add(menuItem.getParent().getId());
                }
                validMenuItems.add(menuItem);
            }
            // Restores the query order, which is descending sortOrder, since the depth sort
            // rearranged the items.
            validMenuItems.sort(Comparator.comparingInt(menuItems::indexOf));

            if(mobileMode){
                mobileMenuItemListCacheByUsername.put(user.getLoginName(), validMenuItems);
            }else {
                menuItemListCacheByUsername.put(user.getLoginName(), validMenuItems);
            }
        }
        return validMenuItems;
    }

    private boolean isMenuItemAssignedWithUser(Set<UserRole> userRoles, MenuItem menuItem, boolean mobileMode) {
        // The role check runs only when the authorization_enabled property reads true; missing or
        // any other value lets every item through.
        if (!Boolean.parseBoolean(ApplicationProperties.getProperty("authorization_enabled", "false"))) {
            return true;
        }
        Set<UserRoleMenuAssignment> userRoleMenuAssignment = menuItem.getUserRoleMenuAssignment();
        for (UserRoleMenuAssignment assignment : userRoleMenuAssignment) {
            // A matching assignment needs one of the user's roles and the type of the current
            // mode, DESKTOP or MOBILE; the parent is then checked the same way, so an item is
            // shown only if all its ancestors match too.
            if (userRoles.contains(assignment.getUserRole())
                    && (assignment.getAssignmentType() == (mobileMode ? UserRoleMenuAssignmentType.MOBILE : UserRoleMenuAssignmentType.DESKTOP))) {
                return menuItem.getParent() == null || isMenuItemAssignedWithUser(userRoles, menuItem.getParent(), mobileMode);
            }
        }
        return false;
    }


    /**
     * Counts parent links up to the root, so a root has depth 0 and its grandchild depth 2.
     */
    private static int depth(MenuItem item) {
        int depth = 0;
        for (MenuItem parent = item.getParent(); parent != null; parent = parent.getParent()) {
            depth++;
        }
        return depth;
    }

    @Override
    public List<MenuItem> getAllMenuStructure() {
        // The fetch joins load parents, children, role assignments and their roles, module roles
        // and modules in one query; distinct collapses the duplicate rows these joins produce.
        String jpql = "select distinct menuItem from MenuItem menuItem " +
                "LEFT JOIN FETCH menuItem.parent parent " +
                "LEFT JOIN FETCH menuItem.children child " +
                "LEFT JOIN FETCH menuItem.userRoleMenuAssignment urma " +
                "LEFT JOIN FETCH urma.userRole ur " +
                "LEFT JOIN FETCH ur.roleAssignments ra " +
                "LEFT JOIN FETCH ra.moduleRole mr " +
                "LEFT JOIN FETCH mr.roleAssignments " +
                "LEFT JOIN FETCH mr.module " +
                "ORDER BY menuItem.sortOrder desc";

        return runJPQLQuery(jpql, MenuItem.class);
    }

    /**
     * Queued deletes run before roots are saved, and the user must be non-null because its login
     * name is used to clear the cache before the map is reloaded.
     */
    public void saveMenuItems(User user, MethodExecutionContext executionContext) {
        for (MenuItem item : deleted) {
            delete(item, executionContext);
        }
        for (MenuItem item : map.values()) {
            // Only roots are saved directly; children are reached through them.
            if (item.getParent() == null) {
                idManager.removeId(item);
                save(item, executionContext);
            }
        }
        deleted.clear();
        clearMenuItemCache(user.getLoginName());
        reloadMap(user);
    }

    /**
     * Saves the given items as they are and clears both caches for all users, since any user's
     * filtered menu may include them.
     */
    public void saveMenuItems(Collection<MenuItem> menuItemList, MethodExecutionContext executionContext) {
        for (MenuItem item : menuItemList) {
            super.save(item, executionContext);
        }
        clearMenuItemCache();
    }

    /**
     * Dropping the user's cached menus at login makes role changes since the last build take
     * effect.
     */
    public void userAuthenticate(String loginName) {
        clearMenuItemCache(loginName);
    }

    @Override
    public void deleteMenuItem(MenuItem menuItem, MethodExecutionContext executionContext) {

        // The item is reloaded by id, so the argument only needs to carry the id.
        MenuItem item = find(MenuItem.class, menuItem.getId());

        if (item.getParent() != null && item.getParent().getChildren() != null) {
            item.getParent().getChildren().remove(item);
        }

        // Each assignment is removed from its role's own set and the role saved before the item
        // itself is deleted.
        for (UserRoleMenuAssignment assignment : item.getUserRoleMenuAssignment()) {
            UserRole userRole = assignment.getUserRole();
            userRole.getUserRoleMenuAssignment().remove(assignment);
            save(userRole, executionContext);
        }

        delete(item, executionContext);

        // Only the cache of the deleted item's mode is cleared, for all users.
        if(item.getMobile()){
            mobileMenuItemListCacheByUsername.clear();
        }else {
            menuItemListCacheByUsername.clear();
        }
    }

    @Override
    public void clearMenuItemCache(){
        menuItemListCacheByUsername.clear();
        mobileMenuItemListCacheByUsername.clear();
    }

    @Override
    public void clearMenuItemCache(String loginName){
        menuItemListCacheByUsername.remove(loginName);
        mobileMenuItemListCacheByUsername.remove(loginName);
    }

    @Override
    public void deleteMenuItemsByDescriptor(BusinessEntityDescriptor descriptor, MethodExecutionContext executionContext) {
        // Menu items are matched by comparing their businessEntityKey with the descriptor's
        // reference name.
        List<MenuItem> menuItems = runJPQLQuery("select m from MenuItem m where m.businessEntityKey = ?", MenuItem.class, descriptor.getReferenceName());

        for (MenuItem menuItem : menuItems) {
            deleteMenuItem(menuItem, executionContext);
        }
        clearMenuItemCache();
    }

    /**
     * Every failure, including a non-success response, is wrapped into a BaseException, and the
     * items are rebuilt from a list of maps whose keys name MenuItem fields.
     */
    public List<MenuItem> getExternalMenuItems(final String externalSystemId, final String loginName, final String languageCode, boolean mobileMode) {

        Assert.hasText(externalSystemId);
        Assert.hasText(loginName);
        Assert.hasText(languageCode);

        List<MenuItem> result = Lists.newArrayList();

        try {
            WebdpWebServiceManager webServiceManager = EJBHelper.getInstance().getEjb(WebdpWebServiceManager.class);
            WSResponse wsResponse = webServiceManager.sendGetUserMenuItemsRequest(externalSystemId, loginName, languageCode, mobileMode);
            if (!wsResponse.isSuccess()) {
                throw new BaseException(String.format("Failed to query external menu items! Error code: %s, error message: %s", wsResponse.getErrorCode(), wsResponse.getErrorMessage()));
            }

            WSResult<List> listWSResult = WsResultCreator.toWSResult(wsResponse, List.class);
            List responseList = listWSResult.getResponse();

            if (CollectionUtils.isNotEmpty(responseList)) {
                Map<String, Long> parentIds = Maps.newHashMap();
                for (Object item : responseList) {

                    MenuItem newMenu = new MenuItem();
                    newMenu.setUserRoleMenuAssignment(Sets.<UserRoleMenuAssignment>newHashSet());
                    if (item instanceof Map) {

                        for (Object entry : ((Map) item).entrySet()) {
                            if (entry instanceof Map.Entry) {
                                String key = (String) ((Map.Entry) entry).getKey();
                                Object value = ((Map.Entry) entry).getValue();
                                // id and sortOrder become Long whatever type arrives, e.g. the
                                // string or integer 12 becomes 12L.
                                if ("id".equals(key) || "sortOrder".equals(key)) {
                                    if (!(value instanceof Long)) {
                                        value = Long.parseLong(value.toString());
                                    }
                                } else if ("parentId".equals(key)) {
                                    // A non-empty parentId is recorded against the item's id
                                    // string and not set yet, because the parent may appear later
                                    // in the list.
                                    if (value != null && StringUtils.isNotEmpty(value.toString())) {
                                        Long parentId = Long.parseLong(value.toString());
                                        parentIds.put(((Map)item).get("id").toString(), parentId);
                                        continue;
                                    }
                                }

                                if (value != null) {
                                    // Other keys are set through the setter named by the key,
                                    // using the value's runtime class; null values are skipped.
                                    ReflectionUtils.invokeSetterByFieldName(key, newMenu, value.getClass(), value);
                                }
                            }
                        }
                    }
                    result.add(newMenu);
                }
                // A second pass links each item to its parent; if no item carries that parent id,
                // Iterables.find throws and the outer catch wraps it.
                for (final MenuItem menuItem : result) {
                    final Long parentId = parentIds.get(menuItem.getId().toString());
                    if (parentId != null) {
                        MenuItem parentMenuItem = Iterables.find(
                                result,
                                new Predicate<MenuItem>() {
                                    @Override
                                    public boolean apply(MenuItem input) {
                                        return parentId.equals(input.getId());
                                    }
                                }
                        );
                        menuItem.setParent(parentMenuItem);
                    }
                }
            }

        } catch (Exception e) {
            throw new BaseException("Failed to query external menu items!", e);
        }

        return result;
    }

    @Override
    public Iterable<Suggestion> suggest(SearchInfo info) {
        // Suggestions are built from the full menu, not the per-user filtered one.
        return SearchUtils.convertBusinessEntitiesToSuggestions(getAllMenuStructure(), info);
    }

    /**
     * Keeps only mobile items in mobile mode and only desktop items otherwise; null or empty input
     * gives a new empty list, and the result is always a new list.
     */
    public List<MenuItem> getFilteredMenuByDeviceMode(List<MenuItem> originalMenu, final boolean mobileMode) {
        if(CollectionUtils.isEmpty(originalMenu)){
            return Lists.newArrayList();
        }

        Iterable<MenuItem> result = Iterables.filter(
                originalMenu,
                new Predicate<MenuItem>() {
                    @Override
                    public boolean apply(MenuItem item) {
                        return mobileMode ? item.getMobile() : !item.getMobile();
                    }
                }
        );
        return Lists.newArrayList(result);
    }
}
