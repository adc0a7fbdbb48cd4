/*
 * Tests the remote menu manager as seen by the admin user: saving items, reading a user's menu,
 * deleting, groups with children, an item belonging to another system, and role-based visibility.
 * setUp points system "webdp" at this installation's own SOAP endpoint before the container
 * starts, so the cross-system test calls back into the same server. Each test saves items with
 * their own texts and finds them again by text, and most delete them in finally so later tests and
 * the menu cache don't see them. The authorization test turns a system property on and clears the
 * menu cache before reading menus under it.
 */
package hu.pridatra.webdp.ejb.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.authorization.UserAuthorizationDataManagerRemote;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.menu.MenuManagerRemote;
import hu.pridatra.webdp.api.statemachine.TransitionExecutionContext;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.ejb.core.CrudManagerRemote;
import hu.pridatra.webdp.model.MenuItem;
import hu.pridatra.webdp.model.authorization.UserRole;
import hu.pridatra.webdp.model.authorization.UserRoleMenuAssignment;
import hu.pridatra.webdp.model.authorization.UserRoleMenuAssignmentType;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.user.User;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuManagerTest {

    private static MenuManagerRemote manager;
    private static User admin;
    /**
     * Every save and delete in these tests runs as the system user.
     */
    private final MethodExecutionContext ctx = new MethodExecutionContext(User.SYSTEM_USER);

    @BeforeClass
    public static void setUp() throws Exception {
        // system "webdp" is this installation, reached over its own SOAP endpoint
        System.setProperty("application_webdp_system_url_webdp",
                "http://127.0.0.1:" + System.getProperty("httpejbd.port", "4204") + "/webdp-ejb/");
        // The endpoint property is set before the container is initialized; the port falls back to
        // 4204 when httpejbd.port is not given.
        WebdpContainer.initialized();
        manager = WebdpContainer.remote("MenuManagerBean");
        admin = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin");
    }

    /**
     * Searches only the given list, not the children of its items, and returns the first item
     * whose text matches, or null.
     */
    private static MenuItem find(List<MenuItem> items, String text) {
        for (MenuItem item : items) {
            if (text.equals(item.getText())) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void savedExternalPageItemIsInTheUsersMenuUntilDeleted() {
        MenuItem item = new MenuItem();
        item.setText("wdp/menuentry");
        item.setCustomExternalPage("http://127.0.0.1/menu");
        item.setMobile(false);
        manager.saveMenuItems(Collections.singletonList(item), ctx);

        MenuItem saved = find(manager.getMenuStructure(admin, false), "wdp/menuentry");
        assertNotNull(saved);

        // Deletion is given the instance read back from the menu, which carries the saved item's
        // identity, rather than the local unsaved one.
        manager.deleteMenuItem(saved, ctx);
        assertNull(find(manager.getMenuStructure(admin, false), "wdp/menuentry"));
    }

    @Test
    public void aGroupSortedAfterItsItemIsInTheUsersMenu() {
        MenuItem group = new MenuItem();
        group.setText("wdp/menugroup");
        // The group's sort order (10) is higher than its child's (1); the test checks the group is
        // still present in the user's menu in that case.
        group.setSortOrder(10L);
        group.setMobile(false);
        MenuItem item = new MenuItem();
        item.setText("wdp/menugrouped");
        item.setCustomExternalPage("http://127.0.0.1/menugrouped");
        item.setSortOrder(1L);
        item.setMobile(false);
        item.setParent(group);
        // Both sides of the parent link are set and only the group is passed to saveMenuItems; the
        // child is later found and deleted as a saved item.
        group.getChildren().add(item);
        manager.saveMenuItems(Collections.singletonList(group), ctx);
        try {
            assertNotNull(find(manager.getMenuStructure(admin, false), "wdp/menugroup"));
        } finally {
            // The child is deleted before its group.
            manager.deleteMenuItem(find(manager.getAllMenuStructure(), "wdp/menugrouped"), ctx);
            manager.deleteMenuItem(find(manager.getAllMenuStructure(), "wdp/menugroup"), ctx);
        }
    }

    @Test
    public void anItemOfAnotherSystemBringsThatSystemsMenuOverSoap() {
        // The internal item gives the other system something to return for this user.
        MenuItem internal = new MenuItem();
        internal.setText("wdp/menuinternal");
        internal.setCustomExternalPage("http://127.0.0.1/menuinternal");
        internal.setMobile(false);
        MenuItem external = new MenuItem();
        external.setText("wdp/menuexternal");
        // The external system id "webdp" matches the endpoint property set in setUp, so fetching
        // it goes to this same server.
        external.setExternalSystemId("webdp");
        external.setMobile(false);
        manager.saveMenuItems(Arrays.asList(internal, external), ctx);
        try {
            // the other system answers with this user's internal items
            assertNotNull(manager.getInternalAndExternalMenuStructure(admin.getId(), false).getSecond().get("webdp"));
        } finally {
            manager.deleteMenuItem(find(manager.getAllMenuStructure(), "wdp/menuinternal"), ctx);
            manager.deleteMenuItem(find(manager.getAllMenuStructure(), "wdp/menuexternal"), ctx);
        }
    }

    @Test
    public void withAuthorizationOnAnItemIsShownOnlyToRolesAssignedToIt() throws Exception {
        UserRole role = new UserRole();
        role.setReferenceName("menurole");
        role.setDisplayNameUniv("wdp/menurole");
        role = WebdpContainer.<UserAuthorizationDataManagerRemote> remote("UserAuthorizationDataManagerBean").saveUserRole(role, ctx);

        User user = new User();
        // The user starts in CREATED state and is saved through the "create" transition, with
        // "menurole" given by its reference name.
        user.setState(DefaultStateMachine.Status.CREATED.toString());
        user.setName("Menu User");
        user.setLoginName("menuuser");
        user.setPassword("123");
        user.setPassword2("123");
        user.setActive(true);
        user.setLanguageCode("en");
        user.setBusinessEntityDescriptorId(user.getBusinessEntityDescriptorId());
        user.setUserRoles(new HashSet<>(Collections.singleton("menurole")));
        TransitionExecutionContext create = new TransitionExecutionContext(User.SYSTEM_USER);
        create.setTransitionId("create");
        user = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").saveUser(user, new MethodExecutionContext(User.SYSTEM_USER, create));

        MenuItem item = new MenuItem();
        item.setText("wdp/menusecured");
        item.setCustomExternalPage("http://127.0.0.1/menusecured");
        item.setMobile(false);
        manager.saveMenuItems(Collections.singletonList(item), ctx);
        UserRoleMenuAssignment assignment = new UserRoleMenuAssignment();
        // The assignment needs the persisted item, so it is looked up again from the full menu
        // structure.
        assignment.setMenuItem(find(manager.getAllMenuStructure(), "wdp/menusecured"));
        assignment.setUserRole(role);
        assignment.setAssignmentType(UserRoleMenuAssignmentType.DESKTOP);
        WebdpContainer.<CrudManagerRemote> remote("CrudManagerBean").save(assignment, ctx);

        // Authorization is turned on only after the assignment exists, and the cache is cleared so
        // the menus below are built with it on.
        System.setProperty("application_authorization_enabled", "true");
        manager.clearMenuItemCache();
        try {
            assertNotNull(find(manager.getMenuStructure(user, false), "wdp/menusecured"));
            // The admin is not given "menurole" here, and the test expects the secured item to be
            // hidden from the admin.
            assertNull(find(manager.getMenuStructure(admin, false), "wdp/menusecured"));
        } finally {
            System.clearProperty("application_authorization_enabled");
            manager.deleteMenuItem(find(manager.getAllMenuStructure(), "wdp/menusecured"), ctx);
        }
    }

    @Test
    public void theCachedMenuKeepsItsRoleAssignmentsAfterTheInternalAndExternalMenuIsFetched() throws Exception {
        UserRole role = new UserRole();
        role.setReferenceName("menukeptrole");
        role.setDisplayNameUniv("wdp/menukeptrole");
        role = WebdpContainer.<UserAuthorizationDataManagerRemote> remote("UserAuthorizationDataManagerBean").saveUserRole(role, ctx);
        MenuItem item = new MenuItem();
        item.setText("wdp/menukept");
        item.setCustomExternalPage("http://127.0.0.1/menukept");
        item.setMobile(false);
        manager.saveMenuItems(Collections.singletonList(item), ctx);
        UserRoleMenuAssignment assignment = new UserRoleMenuAssignment();
        assignment.setMenuItem(find(manager.getAllMenuStructure(), "wdp/menukept"));
        assignment.setUserRole(role);
        assignment.setAssignmentType(UserRoleMenuAssignmentType.DESKTOP);
        WebdpContainer.<CrudManagerRemote> remote("CrudManagerBean").save(assignment, ctx);
        // Clearing the cache makes the next read load the item together with its new assignment.
        manager.clearMenuItemCache();
        try {
            // The result is ignored; the call only has to happen before the check, which expects
            // the cached item to still hold exactly its one role assignment.
            manager.getInternalAndExternalMenuStructure(admin.getId(), false);
            assertEquals(1, find(manager.getMenuStructure(admin, false), "wdp/menukept").getUserRoleMenuAssignment().size());
        } finally {
            manager.deleteMenuItem(find(manager.getAllMenuStructure(), "wdp/menukept"), ctx);
        }
    }
}
