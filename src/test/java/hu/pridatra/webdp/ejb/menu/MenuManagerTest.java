package hu.pridatra.webdp.ejb.menu;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.menu.MenuManagerRemote;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.model.MenuItem;
import hu.pridatra.webdp.model.user.User;

import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuManagerTest {

    private static MenuManagerRemote manager;
    private static User admin;
    private final MethodExecutionContext ctx = new MethodExecutionContext(User.SYSTEM_USER);

    @BeforeClass
    public static void setUp() throws Exception {
        WebdpContainer.initialized();
        manager = WebdpContainer.remote("MenuManagerBean");
        admin = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin");
    }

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
        item.setText("wdp/j19menu");
        item.setCustomExternalPage("http://127.0.0.1/j19");
        item.setMobile(false);
        manager.saveMenuItems(Collections.singletonList(item), ctx);

        MenuItem saved = find(manager.getMenuStructure(admin, false), "wdp/j19menu");
        assertNotNull(saved);

        manager.deleteMenuItem(saved, ctx);
        assertNull(find(manager.getMenuStructure(admin, false), "wdp/j19menu"));
    }
}
