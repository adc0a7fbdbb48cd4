/*
 * Supplies a fixed user name and password to a JAAS login module: handle fills each name callback
 * with the name and each password callback with the password as a char array, and rejects any
 * other callback type.
 */
package hu.pridatra.webdp.ejb.authentication.impl;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * JAAS callback handler that hands the user name and password of the login form to the login module.
 */
public class WebdpCallbackHandler implements CallbackHandler {

    private final String userName;

    /**
     * A null password is passed on as a null char array rather than an empty one.
     */
    private final String password;

    public WebdpCallbackHandler(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(userName);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password != null ? password.toCharArray() : null);
            } else {
                // Throwing ends the loop, so callbacks after an unsupported one stay unfilled.
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
