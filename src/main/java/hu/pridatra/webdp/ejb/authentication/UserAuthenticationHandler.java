package hu.pridatra.webdp.ejb.authentication;

/**
 * Interface for handling the user authentication part. That is, whenever a user
 * tries to log on, the authentication process starts. It is intended that one
 * authentication handler is responsible to authenticate a user; using the
 * credentials it provided. How it verifies the credentials is not in the scope
 * of this interface.
 * <p/>
 * All the <code>UserAuthenticationHandler</code> classes configured in the application properties
 * will get a chance to handle the user login, if the Authentication handler
 * can not authenticate the user, the interface should throw an AuthenticationException.
 * The handlers can also check if Users are active or log them out.
 */
public interface UserAuthenticationHandler extends UserAuthenticationHandlerRemote {
}
