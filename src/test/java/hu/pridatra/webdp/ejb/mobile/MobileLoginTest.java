/*
 * Tests mobile sign-in tokens, per-device info and push tokens, and the about data. The refresh
 * test signs in once, reads both tokens back with JWTUtils, then spends the refresh token and
 * checks it can't be used again while its replacement can. The device test stores info for one
 * device and push tokens for two, removes one, and reads the result from the user's stored data.
 */
package hu.pridatra.webdp.ejb.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.mobile.MobileApiManagerRemote;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.ejb.user.TestUsers;
import hu.pridatra.webdp.mobile.api.model.AboutDTO;
import hu.pridatra.webdp.mobile.api.model.UserDTO;
import hu.pridatra.webdp.model.page.DeviceType;
import hu.pridatra.webdp.model.page.OSType;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.JWTUtils;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** Mobile login, token refresh and device registration. */
public class MobileLoginTest {

    private MobileApiManagerRemote mobile;

    @Before
    public void setUp() throws Exception {
        WebdpContainer.initialized();
        mobile = WebdpContainer.remote("MobileApiManagerBean");
    }

    @Test
    public void refreshTokenWorksOnceAndIsReplaced() throws Exception {
        TestUsers.create("mob-login", "Pw-12345", true);
        UserDTO login = mobile.authenticate("mob-login", "Pw-12345", null, OSType.ANDROID, "d1");
        // The access token carries the login name as "name"; the refresh token carries the device
        // id given at sign-in.
        assertEquals("mob-login", JWTUtils.validateToken(login.getAccess_token()).get("name"));
        assertEquals("d1", JWTUtils.validateToken(login.getRefresh_token()).get("deviceId"));

        Thread.sleep(1100); // tokens are stamped to the second
        Map<String, String> refreshed = mobile.refreshToken(login.getRefresh_token());
        assertNotNull(refreshed.get("access_token"));
        // The first refresh token is spent, so using it again returns null; the refresh token
        // handed back with the new access token still works.
        assertNull(mobile.refreshToken(login.getRefresh_token()));
        assertNotNull(mobile.refreshToken(refreshed.get("refresh_token")));
    }

    @Test
    public void deviceInfoAndPushTokensAreStoredPerDevice() throws Exception {
        User user = TestUsers.create("mob-device", "Pw-12345", true);
        mobile.saveDeviceInfo("mob-device", DeviceType.MOBILE, "d1", "push-1", "ANDROID");
        mobile.savePushToken("mob-device", "d2", "push-2");
        // After d1's token is removed only d2's remains; the stored device info joins device type
        // and OS as "MOBILE/ANDROID".
        mobile.removePushToken("mob-device", "d1");

        UserManagerRemote users = WebdpContainer.remote("UserManagerBean");
        assertEquals("MOBILE/ANDROID", users.findUserDataByUser(user).getMobileDeviceInfo());
        assertEquals(java.util.Collections.singletonMap("d2", "push-2"), users.findUserDataByUser(user).getDeviceTokens());
    }

    @Test
    public void aboutDataComesFromTheSystemPropertiesTheModuleShips() throws Exception {
        AboutDTO about = mobile.getAboutData();
        // Each about value is compared with a fixed string, so changing the system properties that
        // supply them breaks this test.
        assertEquals("http://127.0.0.1:4204/webdp-ejb/", about.getServerURL());
        assertEquals("webdp@localhost", about.getEmail());
        assertEquals("light", about.getSystemTheme());
    }
}
