package hu.pridatra.webdp.api.businessmodule;

import hu.pridatra.webdp.api.authorization.AuthorizationData;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.cache.CachingManager;
import hu.pridatra.webdp.model.BusinessModuleEntity;

import java.util.List;
import java.util.Map;

/**
 * Implementations must also fulfil CachingManager alongside the module operations below.
 */
public interface BusinessModuleManagerRemote extends CachingManager {

    /**
     *  Saves the given business module
     *
     * @param businessModule the business module to be saved
     * @param executionContext the execution context
     * @return the saved business module
     */
    BusinessModuleEntity saveBusinessModule(BusinessModuleEntity businessModule, MethodExecutionContext executionContext);

    /**
     * Deletes the given business module.
     *
     * @param businessModule the business module to be deleted
     * @param executionContext the execution context
     */
    void deleteBusinessModule(BusinessModuleEntity businessModule, MethodExecutionContext executionContext);

    /**
     * Gets the all business modules
     *
     * @param authorizationData the authorization data
     * @param queryParameters   the query parameters
     * @return the all modules
     */
    List<BusinessModuleEntity> getAllBusinessModules(AuthorizationData authorizationData, Map<String, Object> queryParameters);

    /**
     * Gets the business module by it's id
     *
     * @param businessModuleId the business module id
     * @return the module
     */
    BusinessModuleEntity getBusinessModuleById(String businessModuleId);

    /**
     * Gets the webdp system module
     *
     * @return the webdp system module
     */
    BusinessModuleEntity getWebdpSystemModule();

    /**
     * Gets the webdp report module
     *
     * @return the webdp report module
     */
    BusinessModuleEntity getWebdpReportModule();

    /**
     * Gets the business module by it's name (id)
     *
     * @param moduleId the business module name
     * @return the module
     */
    BusinessModuleEntity getByName(String moduleId);

    /**
     * Gets the sorted business modules
     *
     * @return the sorted modules
     */
    List<BusinessModuleEntity> getSortedBusinessModules();

    /**
     * Gets the sorted authorized business modules.
     *
     * @param userId the user's id.
     * @return the sorted, authorized modules.
     */
    List<BusinessModuleEntity> getAuthorizedSortedBusinessModules(Long userId);
}
