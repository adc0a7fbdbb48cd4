/*
 * Tests the per-user session counter and stored per-user settings through the remote user manager.
 * Each increment adds a session and each decrement removes one, and a user counts as online while
 * it has at least one. isOnline accepts either a login name or a user id. Page lengths and filter
 * settings are saved under one user and read back for that user only.
 */
package hu.pridatra.webdp.ejb.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.model.user.User;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

public class UserSessionTest {

    private UserManagerRemote users;

    @Before
    public void setUp() throws Exception {
        WebdpContainer.initialized();
        users = WebdpContainer.remote("UserManagerBean");
    }

    @Test
    public void userIsOnlineWhileItHasSessions() throws Exception {
        User user = TestUsers.create("sess-online", "Pw-12345", true);
        // A newly created user has no sessions yet.
        assertFalse(users.isOnline("sess-online"));

        users.incrementSessionCounter("sess-online");
        users.incrementSessionCounter("sess-online");
        users.decrementSessionCounter("sess-online");
        // Two increments and one decrement leave one session, so the user is still online, checked
        // here by id.
        assertTrue(users.isOnline(user.getId()));
        assertTrue(users.getOnlineUsers().stream().anyMatch(u -> "sess-online".equals(u.getLoginName())));

        users.decrementSessionCounter("sess-online");
        // The last decrement brings the count to zero, and the user is offline again.
        assertFalse(users.isOnline("sess-online"));
    }

    @Test
    public void resetTakesAllSessionsOfTheUser() throws Exception {
        TestUsers.create("sess-reset", "Pw-12345", true);
        users.incrementSessionCounter("sess-reset");
        users.incrementSessionCounter("sess-reset");
        // The reset drops both sessions at once, where a decrement would leave one.
        users.resetNodeSessionCounter("sess-reset");
        assertFalse(users.isOnline("sess-reset"));
    }

    @Test
    public void pageLengthAndFilterSettingsAreKeptPerUser() throws Exception {
        User user = TestUsers.create("sess-settings", "Pw-12345", true);
        // Nothing is stored before the save, so the lookup by page, list and index 0 gives null.
        assertNull(users.getPageLength("sess-settings", "page1", "list1", 0));
        users.savePageLength("sess-settings", "page1", "list1", 0, 25, TestUsers.context(null));
        assertEquals(Integer.valueOf(25), users.getPageLength("sess-settings", "page1", "list1", 0));
        // The length saved for sess-settings is not seen by admin under the same page, list and
        // index.
        assertNull(users.getPageLength("admin", "page1", "list1", 0));

        users.saveFilterComponentSettings("sess-settings", Collections.<String, Object> singletonMap("f", "v"), TestUsers.context(null));
        // The filter map is stored as XML in the user's data record.
        assertNotNull(users.findUserDataByUser(user).getFilterCompSettingsXml());
    }
}
