/*
 * Converts two properties of a dynamic entity mapping into display names for list export, and
 * passes every other property to the parent resolver. For "mappedModule", the value is read as a
 * business module id and looked up through a BusinessModuleManager, which is fetched from
 * EJBHelper on each call. For "mappedEntity", the value is read as a business entity descriptor id
 * and looked up through the inherited business entity manager. In both cases the display-name univ
 * key is translated with getUniv and exported as a String.
 */
package hu.pridatra.webdp.api.dynamicentitymapping;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmodule.BusinessModuleManager;
import hu.pridatra.webdp.api.data.valueconverter.ValueConversionException;
import hu.pridatra.webdp.api.listcontentexport.BusinessEntityListExportPropertyValueResolver;
import hu.pridatra.webdp.api.listcontentexport.ExportContextIntf;
import hu.pridatra.webdp.api.listcontentexport.ListExportPropertyValue;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;

public class DynamicEntityMappingListPropertyValueResolver extends BusinessEntityListExportPropertyValueResolver {
    public DynamicEntityMappingListPropertyValueResolver(ExportContextIntf exportContext, UniversalLanguageManager universalLanguageManager, BusinessEntityManager businessEntityManager) {
        super(exportContext, universalLanguageManager, businessEntityManager);
    }

    @Override
    protected ListExportPropertyValue getListExportValue(Object entity, String propertyId, Serializable propertyValue, BusinessEntityDescriptorItem item) throws ValueConversionException {
        if ("mappedModule".equals(propertyId)) {
            BusinessModuleManager businessModuleManager = EJBHelper.getInstance().getEjb(BusinessModuleManager.class);
            // propertyValue must hold the module id as a String, because any other type fails the
            // cast.
            BusinessModuleEntity module = businessModuleManager.getBusinessModuleById((String) propertyValue);
            return new ListExportPropertyValue(getUniv(module.getDisplayNameUniv()), String.class);
        } else if ("mappedEntity".equals(propertyId)) {
            BusinessEntityDescriptor businessEntity = getBusinessEntityManager().getBusinessEntityById((String) propertyValue);
            return new ListExportPropertyValue(getUniv(businessEntity.getDisplayNameUniv()), String.class);
        }
        // Any other property id, including null, falls through to the inherited conversion because
        // the literal-first equals checks never match it.
        return super.getListExportValue(entity, propertyId, propertyValue, item);
    }
}
