package hu.pridatra.webdp.ejb.authentication;

import hu.pridatra.webdp.api.authentication.exception.AuthenticationException;
import hu.pridatra.webdp.model.user.User;

import java.util.Map;

public interface UserAuthenticationHandlerRemote {

    /**
     * Authenticates a given user. If the user-attempt was successful, the
     * method returns a <code>User</code> object otherwise throws an exception
     *
     * @param parameters - the parameters for the handler implementation (eg. SSOToken)
     * @return the authenticated <code>User</code> object
     * @throws AuthenticationException when authentication failed
     */
    User authenticate(String username, String password, Map<?, ?> parameters) throws AuthenticationException;

    /**
     * Logs out a user
     *
     * @param user the user to be logged out
     */
    void logout(User user);

    /**
     * Checks if a user is active (not expired or deactivated)
     *
     * @param user the user to be checked by interface implementation
     * @return true if user is active or false if user is not active (eg.
     *         session expired)
     */
    boolean isUserActive(User user);

}
