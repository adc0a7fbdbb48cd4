/*
 * Local interface for username field handling that adds nothing to its remote contract.
 */
package hu.pridatra.webdp.api.usernamefield;

public interface UsernameFieldManager extends UsernameFieldManagerRemote {
}
