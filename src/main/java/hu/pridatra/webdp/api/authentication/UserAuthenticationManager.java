/*
 * Adds no methods; UserAuthenticationManagerRemote declares every authentication operation.
 */
package hu.pridatra.webdp.api.authentication;

public interface UserAuthenticationManager extends UserAuthenticationManagerRemote {

}
