/*
 * Adds no methods; UserAuthorizationDataManagerRemote supplies its entire contract.
 */
package hu.pridatra.webdp.api.authorization;

public interface UserAuthorizationDataManager extends UserAuthorizationDataManagerRemote {

}
