/*
 * Local view of the business entity suggester service, adding nothing to its remote interface.
 */
package hu.pridatra.webdp.api.suggestion;

public interface BusinessEntitySuggesterService extends BusinessEntitySuggesterServiceRemote {
    
}
