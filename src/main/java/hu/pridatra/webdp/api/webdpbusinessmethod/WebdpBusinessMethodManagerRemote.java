/*
 * Remote contract for finding business methods by full URL, reloading or clearing the method
 * caches, and listing the functions bound to a business entity descriptor.
 */
package hu.pridatra.webdp.api.webdpbusinessmethod;

import hu.pridatra.webdp.cache.CachingManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.statemachine.config.Function;

import java.io.Serializable;
import java.util.List;

public interface WebdpBusinessMethodManagerRemote extends CachingManager {
    <F extends Serializable, T extends Serializable> WebdpBusinessMethod<F, T> getBusinessMethodByFullUrl(String fullMethodUrl);
    /**
     * The dynamic caches can be reloaded either for all descriptors at once or for a single
     * descriptor through the next method.
     */
    void reloadAllDynamicCaches();

    void reloadDynamicCaches(BusinessEntityDescriptor businessEntityDescriptor);

    public void reloadAllCaches();
    public void clearCache();
    List<String> getModulMethodForAdministration(String eventSource);

    /**
     * Berlik az adott business entity-hez rendelt funkciók listája
     */
    List<Function> getFunctionsByByBusinessEntityDescriptor(BusinessEntityDescriptor eventSource);
    /**
     * Gives the name of the class that supplies parameters for the given function.
     */
    String getFunctionParameterProviderClassName(Function function);
}
