/*
 * Checks the search API login. Valid admin credentials must return an access token whose claims,
 * read back with JWTUtils, name the user and carry the scope search. A wrong password must throw
 * AuthenticationException.
 */
package hu.pridatra.webdp.ejb.search;

import static org.junit.Assert.assertEquals;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.authentication.exception.AuthenticationException;
import hu.pridatra.webdp.api.search.SearchAPIManagerRemote;
import hu.pridatra.webdp.util.JWTUtils;

import java.util.Map;

import org.junit.Test;

public class SearchAPITest {

    @Test
    public void validCredentialsGiveASearchToken() throws Exception {
        WebdpContainer.initialized();
        SearchAPIManagerRemote search = WebdpContainer.remote("SearchAPIManagerBean");
        // The access token is checked and decoded by JWTUtils. Its claims map must hold the login
        // name under "name" and "search" under "scope".
        Map<String, Object> claims = JWTUtils.validateToken(search.authenticate("admin", "123").getAccess_token());
        assertEquals("admin", claims.get("name"));
        assertEquals("search", claims.get("scope"));
    }

    /**
     * The test passes only if authenticate throws AuthenticationException. Returning a token or
     * throwing any other exception fails it.
     */
    @Test(expected = AuthenticationException.class)
    public void wrongPasswordGivesNoToken() throws Exception {
        WebdpContainer.initialized();
        SearchAPIManagerRemote search = WebdpContainer.remote("SearchAPIManagerBean");
        search.authenticate("admin", "wrong");
    }
}
