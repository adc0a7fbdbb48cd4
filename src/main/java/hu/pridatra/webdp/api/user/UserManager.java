/*
 * Local interface for user management that adds nothing to its remote contract.
 */
package hu.pridatra.webdp.api.user;

public interface UserManager extends UserManagerRemote {
}
