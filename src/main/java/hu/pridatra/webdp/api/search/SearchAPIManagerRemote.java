/*
 * Remote search contract that authenticates a login name and password, returning a UserDTO or
 * throwing AuthenticationException.
 */
package hu.pridatra.webdp.api.search;

import hu.pridatra.webdp.api.authentication.exception.AuthenticationException;
import hu.pridatra.webdp.mobile.api.model.UserDTO;

public interface SearchAPIManagerRemote {

    UserDTO authenticate(String loginName, String password) throws AuthenticationException;

}
