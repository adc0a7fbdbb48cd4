/*
 * Authenticates a user name and password through UserAuthenticationManager and returns a UserDTO
 * with the user's login name, name and language code, plus a newly created JWT access token. The
 * token holds the login name and a fixed search scope, and its lifetime comes from application
 * properties.
 */
package hu.pridatra.webdp.ejb.search;

import hu.pridatra.webdp.api.authentication.UserAuthenticationManager;
import hu.pridatra.webdp.api.authentication.exception.AuthenticationException;
import hu.pridatra.webdp.api.search.SearchAPIManager;
import hu.pridatra.webdp.api.search.SearchAPIManagerRemote;
import hu.pridatra.webdp.mobile.api.model.UserDTO;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.JWTUtils;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

@Stateless
@Local(SearchAPIManager.class)
@Remote(SearchAPIManagerRemote.class)
public class SearchAPIManagerBean implements SearchAPIManager {

    /**
     * Read when the bean instance is created. It falls back to 43200 when the property is absent,
     * and a non-numeric value makes Integer.valueOf throw.
     */
    final Integer SEARCH_TOKEN_EXPIRATION_TIME = Integer.valueOf(ApplicationProperties.getProperty("search_token_expiration_time", String.valueOf(43200)));

    @EJB
    UserAuthenticationManager userAuthenticationManager;

    public UserDTO authenticate(String userName, String password) throws AuthenticationException {
        // If authentication fails with AuthenticationException, the exception propagates and no
        // token is created.
        User authenticatedUser = userAuthenticationManager.authenticate(userName, password, new HashMap<>());
        String newAccessToken = generateNewAccessToken(authenticatedUser);
        UserDTO user = new UserDTO(authenticatedUser.getLoginName(), authenticatedUser.getName(), authenticatedUser.getLanguageCode());
        user.setAccess_token(newAccessToken);
        return user;
    }

    private String generateNewAccessToken(User user) {
        final Map<String, Object> data = new HashMap<>();
        data.put("name", user.getLoginName());
        data.put("scope", "search");

        return JWTUtils.createToken(data, SEARCH_TOKEN_EXPIRATION_TIME);
    }
}
