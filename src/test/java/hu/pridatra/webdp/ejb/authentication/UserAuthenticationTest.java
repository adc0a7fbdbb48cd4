/*
 * Exercises authenticate on UserAuthenticationManagerBean. It covers password sign-in, counting of
 * failed attempts and deactivation, salted and older unsalted hashes, sign-in by an access token
 * passed in the parameters map, directory sign-in, and refusal of inactive users. Password users
 * come from TestUsers.create. refused asserts that a call fails with AuthenticationException.
 */
package hu.pridatra.webdp.ejb.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.github.scribejava.core.model.OAuth2AccessToken;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.authentication.FacebookConstants;
import hu.pridatra.webdp.api.authentication.UserAuthenticationManagerRemote;
import hu.pridatra.webdp.api.authentication.exception.AuthenticationException;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.ejb.core.CrudManagerRemote;
import hu.pridatra.webdp.ejb.user.TestUsers;
import hu.pridatra.webdp.model.user.User;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

public class UserAuthenticationTest {

    @Test
    public void adminSignsInWithItsPassword() throws Exception {
        WebdpContainer.initialized();
        UserAuthenticationManagerRemote auth = WebdpContainer.remote("UserAuthenticationManagerBean");
        // A null third argument means no extra sign-in parameters.
        assertEquals("admin", auth.authenticate("admin", "123", null).getLoginName());
    }

    @Test
    public void wrongPasswordIsCountedAndTheLastAllowedAttemptDeactivates() throws Exception {
        TestUsers.create("auth-wrong", "Pw-12345", true);
        UserAuthenticationManagerRemote auth = WebdpContainer.remote("UserAuthenticationManagerBean");
        UserManagerRemote users = WebdpContainer.remote("UserManagerBean");
        // Allows two failed attempts. The property is cleared in finally so other tests keep the
        // configured default.
        System.setProperty("application_password_maximum_login_attempt", "2");
        try {
            refused(auth, "auth-wrong", "nope", null);
            // The first wrong password raises the counter to 1.
            assertEquals(Integer.valueOf(1), users.findUserByLoginName("auth-wrong", false).getLoginAttempts());
            auth.authenticate("auth-wrong", "Pw-12345", null);
            // A successful sign-in resets the counter to 0.
            assertEquals(Integer.valueOf(0), users.findUserByLoginName("auth-wrong", false).getLoginAttempts());
            refused(auth, "auth-wrong", "nope", null);
            refused(auth, "auth-wrong", "nope", null);
            // The two failures just before reach the limit of 2 and deactivate the user, so even
            // the correct password is refused now.
            refused(auth, "auth-wrong", "Pw-12345", null);
        } finally {
            System.clearProperty("application_password_maximum_login_attempt");
        }
    }

    /** Two users with one password are stored differently; a stored unsalted SHA-256 hex still signs in. */
    @Test
    public void storedPasswordIsSaltedAndAnOldUnsaltedHashStillSignsIn() throws Exception {
        String first = TestUsers.create("auth-salted", "Pw-12345", true).getPassword();
        // The stored value differs from the plain SHA-256 hex of the password. Two users with the
        // same password also get different stored values, which shows a per-user salt.
        assertNotEquals(DigestUtils.sha256Hex("Pw-12345"), first);
        assertNotEquals(first, TestUsers.create("auth-unsalted", "Pw-12345", true).getPassword());
        UserAuthenticationManagerRemote auth = WebdpContainer.remote("UserAuthenticationManagerBean");
        assertEquals("auth-salted", auth.authenticate("auth-salted", "Pw-12345", null).getLoginName());
        // A JPQL update writes the bare SHA-256 hex straight into the row, without going through a
        // save.
        WebdpContainer.<CrudManagerRemote> remote("CrudManagerBean").executeUpdate(
                "update User u set u.password = ?1 where u.loginName = ?2", DigestUtils.sha256Hex("Pw-12345"), "auth-unsalted");
        assertEquals("auth-unsalted", auth.authenticate("auth-unsalted", "Pw-12345", null).getLoginName());
        // A wrong password is still refused against the unsalted hash.
        refused(auth, "auth-unsalted", "Pw-54321", null);
    }

    /**
     * Passes only if authenticate throws AuthenticationException. fail() throws AssertionError,
     * which this catch does not swallow, so an accepted sign-in still fails the test.
     */
    private static void refused(UserAuthenticationManagerRemote auth, String login, String password, Map<?, ?> parameters) {
        try {
            auth.authenticate(login, password, parameters);
            fail();
        } catch (AuthenticationException expected) {
        }
    }

    /** The stand-in answers the Facebook token (stubs/services/facebook-tokens.properties). */
    @Test
    public void facebookTokenSignsInItsPersonAsAUserAndAnUnknownTokenIsRefused() throws Exception {
        WebdpContainer.initialized();
        UserAuthenticationManagerRemote auth = WebdpContainer.remote("UserAuthenticationManagerBean");
        // Login and password are null; the access token under FacebookConstants.ACCESS_TOKEN is
        // the only credential, and the returned user carries the token owner's login and name.
        User user = auth.authenticate(null, null, Collections.singletonMap(FacebookConstants.ACCESS_TOKEN, new OAuth2AccessToken("fb-token-bela")));
        assertEquals("bela.fb@example.org", user.getLoginName());
        assertEquals("Bela Nagy", user.getName());
        // A token unknown to the provider is refused.
        refused(auth, null, null, Collections.singletonMap(FacebookConstants.ACCESS_TOKEN, new OAuth2AccessToken("fb-token-nobody")));
    }

    /** The stand-in's directory (stubs/services/directory.ldif) answers the LDAP sign-in. */
    @Test
    public void directoryPasswordSignsInItsPersonAsAUserAndAWrongOneIsRefused() throws Exception {
        WebdpContainer.initialized();
        UserAuthenticationManagerRemote auth = WebdpContainer.remote("UserAuthenticationManagerBean");
        User user = auth.authenticate("anna", "anna-secret", null);
        assertEquals("Anna Kovacs", user.getName());
        // Signing in again returns the same id, so the directory person is mapped to one stored
        // user rather than a new one each time.
        assertEquals(user.getId(), auth.authenticate("anna", "anna-secret", null).getId());
        refused(auth, "bela", "not-bela-secret", null);
    }

    /**
     * An inactive user is refused even with the right password.
     */
    @Test(expected = AuthenticationException.class)
    public void inactiveUserIsRefused() throws Exception {
        TestUsers.create("auth-inactive", "Pw-12345", false);
        UserAuthenticationManagerRemote auth = WebdpContainer.remote("UserAuthenticationManagerBean");
        auth.authenticate("auth-inactive", "Pw-12345", null);
    }
}
