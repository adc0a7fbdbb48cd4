/*
 * Supplies list export values for system properties. The column with property id "value" goes
 * through SystemPropertyManagerUtil.formatSystemPropertyValue and is exported as a String. Every
 * other column goes to the business entity resolver this class extends. Rows may arrive as
 * QueryRow or as SystemPropertyEntity, and toSystemProperty turns both into an entity so the
 * formatter sees the whole property.
 */
package hu.pridatra.webdp.api.systemproperty;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.data.valueconverter.ValueConversionException;
import hu.pridatra.webdp.api.listcontentexport.BusinessEntityListExportPropertyValueResolver;
import hu.pridatra.webdp.api.listcontentexport.ExportContextIntf;
import hu.pridatra.webdp.api.listcontentexport.ListExportPropertyValue;
import hu.pridatra.webdp.api.queryrow.QueryRowUtil;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.model.SystemPropertyEntity;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.queryrow.QueryRow;
import hu.pridatra.webdp.util.BaseException;

import java.io.Serializable;

public class SystemPropertyListExportPropertyValueResolver extends BusinessEntityListExportPropertyValueResolver {

    public SystemPropertyListExportPropertyValueResolver(ExportContextIntf exportContext, UniversalLanguageManager universalLanguageManager,
            BusinessEntityManager businessEntityManager) {
        super(exportContext, universalLanguageManager, businessEntityManager);
    }

    @Override
    protected ListExportPropertyValue getListExportValue(Object businessEntity, String propertyId, Serializable propertyValue,
            BusinessEntityDescriptorItem businessEntityDescriptorItem) throws ValueConversionException {

        // Only the "value" column is special-cased. It is formatted in the export's default
        // language, with the full property passed alongside the raw value.
        if ("value".equals(propertyId)) {
            return new ListExportPropertyValue<String>(SystemPropertyManagerUtil.formatSystemPropertyValue(
                    toSystemProperty(businessEntity), propertyValue, getUniversalLanguageManager(), getDefaultLanguage()), String.class);
        } else {
            return super.getListExportValue(businessEntity, propertyId, propertyValue, businessEntityDescriptorItem);
        }
    }

    protected SystemPropertyEntity toSystemProperty(Object businessEntity) {
        // A query row is copied into a fresh entity on every call, so changes to that entity do
        // not reach the row.
        if (businessEntity instanceof QueryRow) {
            SystemPropertyEntity sp = new SystemPropertyEntity();
            QueryRowUtil.convertQueryRowToEntity((QueryRow) businessEntity, sp, getBusinessEntityManager());
            return sp;
        } else if (businessEntity instanceof SystemPropertyEntity) {
            return (SystemPropertyEntity) businessEntity;
        } else {
            // Any other row type is rejected.
            throw new BaseException("SystemPropertyValueToStringConverter must convert only QueryRow or SystemPropertyEntity instances!");
        }
    }
}
