/*
 * Checks push messaging from end to end. Two device tokens are saved for one user through the
 * mobile API, a message is sent to that user, and the user's stored token map is read back. The
 * second test shows that sending to an unknown login returns null rather than a status message.
 */
package hu.pridatra.webdp.ejb.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.mobile.MobileApiManagerRemote;
import hu.pridatra.webdp.api.mobile.MobileNotificationManagerRemote;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.ejb.user.TestUsers;
import hu.pridatra.webdp.model.user.User;

import java.util.Collections;

import org.junit.Test;

/** Push messages through the push service, here the stand-in: it refuses a malformed token as FCM does. */
public class MobileNotificationTest {

    @Test
    public void messageGoesToEachDeviceAndRejectedTokensAreDropped() throws Exception {
        User user = TestUsers.create("push-user", "Pw-12345", true);
        MobileApiManagerRemote mobile = WebdpContainer.remote("MobileApiManagerBean");
        mobile.savePushToken("push-user", "d1", "good-token");
        // The space makes this token malformed, so the push service refuses it when the message is
        // sent.
        mobile.savePushToken("push-user", "d2", "malformed token");

        MobileNotificationManagerRemote push = WebdpContainer.remote("MobileNotificationManagerBean");
        // The reported device count is 1 because only d1 accepted the message.
        assertEquals("Message sent to user 'push-user' ({1} device)", push.sendMessageToUser("push-user", "Hello", "Body", null));

        UserManagerRemote users = WebdpContainer.remote("UserManagerBean");
        // Only d1 is left in the stored map, so sending also removed the token that was refused.
        assertEquals(Collections.singletonMap("d1", "good-token"), users.findUserDataByUser(user).getDeviceTokens());
    }

    @Test
    public void unknownUserGetsNoMessage() throws Exception {
        WebdpContainer.initialized();
        MobileNotificationManagerRemote push = WebdpContainer.remote("MobileNotificationManagerBean");
        // For a login with no user, the result is null instead of a status text.
        assertNull(push.sendMessageToUser("push-nobody", "Hello", "Body", null));
    }
}
