/*
 * Checks a login name and password against the user stored through UserManager. Each failed
 * password check raises the stored login-attempt counter, and a success resets it. Logout does
 * nothing here, and the activity check reads the user's own active flag.
 */
package hu.pridatra.webdp.ejb.authentication.impl;

import hu.pridatra.webdp.api.authentication.AuthenticationUtil;
import hu.pridatra.webdp.api.authentication.exception.AuthenticationException;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.ejb.authentication.UserAuthenticationHandler;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.PasswordValidationUtil;
import hu.pridatra.webdp.util.StringUtils;

import java.util.Map;

/**
 * DB Authentication Handler class which implements
 * {@link UserAuthenticationHandler} interface.
 */
public class DAOAuthenticationHandler implements UserAuthenticationHandler {

    private UserManager userManager = (UserManager) EJBHelper.getInstance().getEjb(UserManager.class);

    @Override
    public User authenticate(String userName, String password, Map<?, ?> parameters) throws AuthenticationException {
        if (userName == null) {
            throw new AuthenticationException("Invalid username,password or token!");
        }
        User usr = userManager.findUserByLoginName(userName, false);
        if (usr != null) {

            // A mismatch is any of three cases: no stored password but a non-empty one given, a
            // stored password but none given, or a stored password that does not match. A user
            // with no stored password therefore passes with a null or empty password.
            if ((usr.getPassword() == null && StringUtils.isNotEmpty(password))
                    || (usr.getPassword() != null && password == null)
                    || (usr.getPassword() != null && !PasswordValidationUtil.passwordMatches(password, usr.getPassword()))) {
                // Counts the failure under the name as typed, not the stored login name.
                userManager.raiseUserLoginAttempt(userName);
                throw new AuthenticationException("Invalid username,password or token!");
            }
            userManager.resetUserLoginAttempt(usr.getLoginName());
            // Zeroed on the loaded object as well, so the returned DTO agrees with the reset
            // counter.
            usr.setLoginAttempts(0);
            return AuthenticationUtil.createUserDTO(usr);
        } else {
            // Uses the same message as a wrong password, so the caller cannot tell an unknown user
            // from a bad password.
            throw new AuthenticationException("Invalid username,password or token!");
        }
    }

    @Override
    public void logout(User user) {
    }

    @Override
    public boolean isUserActive(User user) {
        Assert.notNull(user);
        return user.getActive();
    }
}
