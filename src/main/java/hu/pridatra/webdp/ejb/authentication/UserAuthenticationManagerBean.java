/*
 * Builds an ordered list of authentication handlers once, in the constructor, from a
 * comma-separated list of class names, and sends each login, logout and activity check through
 * that list. A login tries the handlers in order and stops at the first one that succeeds. Logout
 * reaches every handler. The activity check stops at the first handler that reports the user as
 * active.
 */
package hu.pridatra.webdp.ejb.authentication;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.authentication.UserAuthenticationManager;
import hu.pridatra.webdp.api.authentication.UserAuthenticationManagerRemote;
import hu.pridatra.webdp.api.authentication.exception.AuthenticationException;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.ejb.authentication.impl.DAOAuthenticationHandler;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.BeanUtils;

import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bean which implements {@link UserAuthenticationManager} local interface.
 */
@Stateless
@Local(UserAuthenticationManager.class)
@Remote(UserAuthenticationManagerRemote.class)
public class UserAuthenticationManagerBean implements UserAuthenticationManager {
    private static final Logger LOG = LoggerFactory.getLogger(UserAuthenticationManagerBean.class);

    /**
     * Filled only by the constructor, in the order the class names appear in the property. If no
     * class could be created, the list stays empty: authenticate then throws the generic
     * invalid-credentials error and isUserActive returns false.
     */
    List<UserAuthenticationHandler> authHandlers = Lists.newArrayList();

    @EJB
    private UserManager userManager;

    @EJB
    private UniversalLanguageManager universalLanguageManager;

    public UserAuthenticationManagerBean() {
        // Empty entries are dropped and whitespace is trimmed, so " A, ,B " yields A and B; the
        // database handler's class name is passed as the fallback value.
        Iterable<String> authHandlersInConfig =
                Splitter.on(",").omitEmptyStrings().trimResults().split(
                        ApplicationProperties.getProperty("user_authorization_handler", DAOAuthenticationHandler.class.getName()));
        for (String authHandler : authHandlersInConfig) {
            try {
                // A missing class or one that is not a UserAuthenticationHandler is caught below,
                // logged and skipped, so the remaining handlers still load.
                authHandlers.add((UserAuthenticationHandler) BeanUtils.instantiate(Class.forName(authHandler)));
            } catch (Exception e) {
                LOG.error("Couldn't instantiate authentication hander " + authHandler, e);
            }
        }
    }

    @Override
    public User authenticate(String userName, String password, Map<?, ?> parameters) throws AuthenticationException {
        User user = null;
        AuthenticationException authenticationException = null;
        LOG.info("Try to authenticate user {}", userName);

        for (UserAuthenticationHandler authHandler : authHandlers) {
            try {
                user = authHandler.authenticate(userName, password, parameters);
                LOG.info("Authentication of user {} succeeded with authentication handler {}", userName, authHandler.getClass().getName());
                // Clears a failure left by an earlier handler; without this, a success from a
                // later handler would still end in that earlier handler's exception being thrown.
                authenticationException = null;
                break;
            } catch (AuthenticationException e) {
                LOG.error("Failed to authenticate user {} with authentication handler {}", userName, authHandler.getClass().getName());
                authenticationException = e;
            }
        }

        // Only reached with an exception set when every handler failed, and then it is the last
        // handler's exception.
        if (authenticationException != null) {
            throw authenticationException;
        }
        // Also rejects a null user or a user whose active flag is false or null.
        if (user == null || !Boolean.TRUE.equals(user.getActive())) {
            throw new AuthenticationException("Invalid username,password or token!");
        }
        return user;
    }

    @Override
    public void logout(User user) {
        for (UserAuthenticationHandler authHandler : authHandlers) {
            authHandler.logout(user);
        }
        LOG.info("User \"{}\" logged out", user.getName());
    }

    @Override
    public boolean isUserActive(User user) {
        boolean isActive = false;
        // Each answer overwrites the last, so the result is true if any handler says active and
        // false otherwise.
        for (UserAuthenticationHandler authHandler : authHandlers) {
            isActive = authHandler.isUserActive(user);
            if (isActive) {
                break;
            }
        }
        return isActive;
    }
}
