/*
 * Signs a user in with a Facebook OAuth2 access token taken from the parameters map, and ignores
 * the user name and password. It calls the profile URL signed with that token and reads the name
 * and email from the JSON reply. It then looks up the local user whose login name is that email,
 * creating one on the first login, and returns a DTO of it. Facebook error replies become
 * AuthenticationExceptions carrying Facebook's own message. Any other unexpected failure is
 * wrapped in a generic authentication error.
 */
package hu.pridatra.webdp.ejb.authentication.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.google.common.base.Splitter;
import com.google.common.collect.Sets;

import hu.pridatra.webdp.api.authentication.AuthenticationUtil;
import hu.pridatra.webdp.api.authentication.FacebookConstants;
import hu.pridatra.webdp.api.authentication.FacebookOauthService;
import hu.pridatra.webdp.api.authentication.exception.AuthenticationException;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.exception.ValidationException;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.ejb.authentication.UserAuthenticationHandler;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.EJBHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facebook authentication handler.
 * Verifies the response from Facebook.
 */
public class FacebookAuthenticationHandler implements UserAuthenticationHandler {
    private static final Logger LOG = LoggerFactory.getLogger(FacebookAuthenticationHandler.class);
    private UserManager userManager = (UserManager) EJBHelper.getInstance().getEjb(UserManager.class);

    @Override
    public User authenticate(String userName, String password, Map<?, ?> parameters) throws AuthenticationException {
        // The instanceof test also fails when the map has no token entry, so both cases end in the
        // "Missing access token" error below.
        if (parameters != null && parameters.get(FacebookConstants.ACCESS_TOKEN) instanceof OAuth2AccessToken) {
            OAuth2AccessToken accessToken = (OAuth2AccessToken) parameters.get(FacebookConstants.ACCESS_TOKEN);

            OAuth20Service service = FacebookOauthService.createService(null, null);
            // The profile URL can be overridden in the application properties, with the built-in
            // constant as the fallback.
            final OAuthRequest request = new OAuthRequest(Verb.GET, ApplicationProperties.getProperty("facebook_me_url", FacebookConstants.FACEBOOK_ME_URL));
            service.signRequest(accessToken, request);
            try {
                Response response = service.execute(request);
                @SuppressWarnings("rawtypes")
                HashMap facebookData = new ObjectMapper().readValue(response.getBody(), HashMap.class);
                // Facebook reports failures as an "error" object, and its "message" field becomes
                // the exception text.
                if (facebookData.containsKey("error")) {
                    throw new AuthenticationException((String) ((Map) facebookData.get("error")).get("message"));
                }
                String facebookId = (String) facebookData.get(FacebookConstants.FB_FIELD_ID);
                String facebookName = (String) facebookData.get(FacebookConstants.FB_FIELD_NAME);
                String facebookEmail = (String) facebookData.get(FacebookConstants.FB_FIELD_EMAIL);

                // The Facebook email is the local login name, so a local user with that email is
                // reused rather than duplicated.
                User usr = userManager.findUserByLoginName(facebookEmail, false);
                if (usr == null) {
                    usr = createUser(facebookEmail, facebookName);
                }
                return AuthenticationUtil.createUserDTO(usr);
            } catch (ValidationException | AuthenticationException ve) {
                throw ve;
            } catch (Exception e) {
                throw new AuthenticationException("Failed to authenticate user", e);
            }
        }
        throw new AuthenticationException("Missing access token");
    }

    /**
     * Protected so that a subclass can change how a first-time Facebook user is built. The new
     * user is saved as created and active, with the default language and with password validation
     * turned off.
     */
    protected User createUser(String facebookEmail, String facebookName) {
        User user = new User();
        user.setState(DefaultStateMachine.Status.CREATED.toString());
        user.setName(facebookName);
        user.setLoginName(facebookEmail);
        user.setActive(true);
        user.setLanguageCode(ApplicationProperties.getProperty("default_language"));
        user.setValidatePassword(false);
        // a password nobody knows: saveUser needs one to hash, and only Facebook signs this user in
        user.setPassword(UUID.randomUUID().toString());
        String defaultUserRoles = ApplicationProperties.getProperty(FacebookConstants.DEFAULT_USER_ROLE);
        if (defaultUserRoles != null) {
            // The roles are split on commas without trimming, so "ADMIN,USER" gives ADMIN and
            // USER, but "ADMIN, USER" keeps the leading space in " USER".
            Set<String> userRoles = Sets.newHashSet(Splitter.on(",").split(defaultUserRoles));
            user.setUserRoles(userRoles);
        }
        // Saved as the system user, and the saved instance is returned rather than the one built
        // here.
        user = userManager.saveUser(user, new MethodExecutionContext(User.SYSTEM_USER));
        return user;
    }

    @Override
    public void logout(User user) {
    }

    @Override
    public boolean isUserActive(User user) {
        Assert.notNull(user);
        // Reads the stored active flag; no call to Facebook is made.
        return user.getActive();
    }
}
