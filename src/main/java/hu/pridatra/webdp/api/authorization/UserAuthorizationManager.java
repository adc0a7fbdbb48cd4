/*
 * Adds no members, so local callers get the same contract as remote ones.
 */
package hu.pridatra.webdp.api.authorization;

public interface UserAuthorizationManager extends
	UserAuthorizationManagerRemote {

}
