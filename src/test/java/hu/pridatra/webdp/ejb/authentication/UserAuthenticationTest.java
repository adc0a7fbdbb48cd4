package hu.pridatra.webdp.ejb.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.authentication.UserAuthenticationManagerRemote;
import hu.pridatra.webdp.api.authentication.exception.AuthenticationException;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.ejb.user.TestUsers;
import hu.pridatra.webdp.model.user.User;

import org.junit.Test;

public class UserAuthenticationTest {

    @Test
    public void adminSignsInWithItsPassword() throws Exception {
        WebdpContainer.initialized();
        UserAuthenticationManagerRemote auth = WebdpContainer.remote("UserAuthenticationManagerBean");
        assertEquals("admin", auth.authenticate("admin", "123", null).getLoginName());
    }

    @Test
    public void wrongPasswordIsCountedAndTheLastAllowedAttemptDeactivates() throws Exception {
        TestUsers.create("auth-wrong", "Pw-12345", true);
        UserAuthenticationManagerRemote auth = WebdpContainer.remote("UserAuthenticationManagerBean");
        UserManagerRemote users = WebdpContainer.remote("UserManagerBean");
        System.setProperty("application_password_maximum_login_attempt", "2");
        try {
            refused(auth, "auth-wrong", "nope");
            assertEquals(Integer.valueOf(1), users.findUserByLoginName("auth-wrong", false).getLoginAttempts());
            auth.authenticate("auth-wrong", "Pw-12345", null);
            assertEquals(Integer.valueOf(0), users.findUserByLoginName("auth-wrong", false).getLoginAttempts());
            refused(auth, "auth-wrong", "nope");
            refused(auth, "auth-wrong", "nope");
            refused(auth, "auth-wrong", "Pw-12345");
        } finally {
            System.clearProperty("application_password_maximum_login_attempt");
        }
    }

    private static void refused(UserAuthenticationManagerRemote auth, String login, String password) {
        try {
            auth.authenticate(login, password, null);
            fail();
        } catch (AuthenticationException expected) {
        }
    }

    @Test(expected = AuthenticationException.class)
    public void inactiveUserIsRefused() throws Exception {
        TestUsers.create("auth-inactive", "Pw-12345", false);
        UserAuthenticationManagerRemote auth = WebdpContainer.remote("UserAuthenticationManagerBean");
        auth.authenticate("auth-inactive", "Pw-12345", null);
    }
}
