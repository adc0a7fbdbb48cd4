/*
 * Contract for storing, reading and converting system properties, addressed either by id or by
 * business module name, section and key. Reads are marked @Cacheable, while save, update and
 * delete take a MethodExecutionContext. Implementations also act as a raw Suggester and must
 * satisfy CachingManager.
 */
package hu.pridatra.webdp.api.systemproperty;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.suggestion.Suggester;
import hu.pridatra.webdp.cache.CachingManager;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.SystemPropertyEntity;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DateResolution;
import hu.pridatra.webdp.util.ejb.Cacheable;

import java.util.Date;
import java.util.List;

public interface SystemPropertyManagerRemote extends CachingManager, Suggester {

    SystemPropertyEntity saveSystemProperty(
            final SystemPropertyEntity systemProperty,
            MethodExecutionContext executionContext);

    void deleteSystemProperty(final SystemPropertyEntity systemProperty,
            MethodExecutionContext executionContext);

    @Cacheable List<SystemPropertyEntity> getAllSystemPropertyForBusinessModule(BusinessModuleEntity businessModule);

    @Cacheable List<SystemPropertyEntity> getAllSystemProperty();

    /**
     * The typed readers share the module, section and key address; getValueByType picks the type
     * from a string.
     */
    @Cacheable Date getPropertyValueAsDate(final String businessModuleName, final String section, final String key);

    @Cacheable Integer getPropertyValueAsInteger(final String businessModuleName, final String section, final String key);

    @Cacheable Boolean getPropertyValueAsBoolean(final String businessModuleName, final String section, final String key);

    @Cacheable String getPropertyValueAsString(final String businessModuleName, final String section, final String key);

    @Cacheable CodeElement getPropertyValueAsCodeElement(final String businessModuleName, final String section, final String key);

    /**
     * Only the id lookup declares SystemPropertyNotFoundException; the module, section and key
     * lookup declares none.
     */
    @Cacheable SystemPropertyEntity getSystemProperty(final String id) throws SystemPropertyNotFoundException;

    @Cacheable SystemPropertyEntity getSystemProperty(final String businessModuleName, final String section, final String key);

    SystemPropertyEntity updateSystemProperty(
            final SystemPropertyEntity systemProperty,
            MethodExecutionContext executionContext);

    @Cacheable Object getValueByType(final String businessModuleName, final String section, final String key, final String valueType);

    /**
     * Turn a Boolean, or a Date at a given resolution, into a String.
     */
    String convertBooleanValueToString(Boolean booleanValue);

    String convertDateValueToString(Date dateValue, DateResolution resolution);
}
