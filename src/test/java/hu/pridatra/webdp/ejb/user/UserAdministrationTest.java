/*
 * Covers user administration through the remote user manager: a password change with hashing and
 * history, refusal of a wrong old password, one-time creation of an external user, deletion, and
 * the username field format. Users are made with TestUsers under a different login name in each
 * test.
 */
package hu.pridatra.webdp.ejb.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.exception.ValidationException;
import hu.pridatra.webdp.api.usernamefield.UsernameFieldManagerRemote;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.PasswordValidationUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Before;
import org.junit.Test;

public class UserAdministrationTest {

    private UserManagerRemote users;

    @Before
    public void setUp() throws Exception {
        WebdpContainer.initialized();
        users = WebdpContainer.remote("UserManagerBean");
    }

    @Test
    public void passwordChangeStoresTheNewHashAndKeepsTheOldInHistory() throws Exception {
        TestUsers.create("pw-change", "Old-12345", true);
        // The arguments are login, old password, new password and its confirmation, run under the
        // "modify" transition. A successful change returns null.
        assertNull(users.userPasswordChange("pw-change", "Old-12345", "New-12345", "New-12345", TestUsers.context("modify")));

        User user = users.findUserByLoginName("pw-change", false);
        assertTrue(PasswordValidationUtil.passwordMatches("New-12345", user.getPassword()));
        // The stored password matches "New-12345" yet differs from its plain SHA-256 hex, so the
        // stored form is not an unsalted sha256 digest.
        assertNotEquals(DigestUtils.sha256Hex("New-12345"), user.getPassword());
        // The old password must appear among the previous passwords; any one entry that matches is
        // enough.
        assertTrue(user.getPreviousPasswordsTreeMap().values().stream().anyMatch(p -> PasswordValidationUtil.passwordMatches("Old-12345", p)));
    }

    @Test
    public void wrongOldPasswordIsRefused() throws Exception {
        TestUsers.create("pw-wrong-old", "Old-12345", true);
        try {
            users.userPasswordChange("pw-wrong-old", "bad", "New-12345", "New-12345", TestUsers.context("modify"));
            fail();
        } catch (ValidationException e) {
            // The refusal comes as a ValidationException whose first message has the univ id
            // "wdp/oldPasswordIsInvalid".
            assertEquals("wdp/oldPasswordIsInvalid", e.getValidationMessages().get(0).getMessageUnivId());
        }
        // After the refusal, the stored hash still matches the old password.
        assertTrue(PasswordValidationUtil.passwordMatches("Old-12345", users.findUserByLoginName("pw-wrong-old", false).getPassword()));
    }

    @Test
    public void externalUserIsCreatedActiveOnce() throws Exception {
        User created = users.createUser("ext-user");
        assertEquals(Boolean.TRUE, created.getActive());
        // A second createUser with the same login returns the existing user, with the same id.
        assertEquals(created.getId(), users.createUser("ext-user").getId());
    }

    @Test
    public void deletedUserIsGone() throws Exception {
        User user = TestUsers.create("user-deleted", "Pw-12345", true);
        users.deleteUser(user, TestUsers.context("delete"));
        assertNull(users.findUserByLoginName("user-deleted", false));
        assertNull(users.findUserById(user.getId()));
    }

    @Test
    public void usernameFieldShowsNameAndLoginAndReadsTheLoginBack() throws Exception {
        UsernameFieldManagerRemote field = WebdpContainer.remote("UsernameFieldManagerBean");
        String value = field.getUsernameFieldValue("admin", "en");
        // The field shows the user's name followed by the login in parentheses.
        assertEquals("Admin User (admin)", value);
        assertEquals("admin", field.getLoginNameFromGeneratedValue(value));
        // Only the last parenthesised part is taken as the login, so "(HR)" inside the name is
        // skipped.
        assertEquals("kovacs", field.getLoginNameFromGeneratedValue("Kovacs (HR) (kovacs)"));
    }
}
