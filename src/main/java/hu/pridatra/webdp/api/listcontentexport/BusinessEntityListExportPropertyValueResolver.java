/*
 * Turns raw property values of exported entities into ListExportPropertyValue objects for the
 * context's export type and language. Descriptor items for the exported property ids are collected
 * at construction and kept in a map. Ids not seen before are collected on demand and added to that
 * map. A property that has a descriptor item is converted by FieldTypeProviderManager; one without
 * an item is passed through unchanged. Generated columns produce null here and are left for
 * subclasses to fill in.
 */
package hu.pridatra.webdp.api.listcontentexport;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.data.valueconverter.ValueConversionException;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.context.WebdpConversionContext;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BusinessEntityListExportPropertyValueResolver implements ListExportPropertyValueResolver {

	private UniversalLanguageManager universalLanguageManager;
	private BusinessEntityManager businessEntityManager;
	private FieldTypeProviderManager fieldTypeProviderManager;
	private final BusinessEntityDescriptor businessEntityDescriptor; 
	/**
	 * Cache of descriptor items keyed by property id; it grows as getBusinessEntityItem collects
	 * ids that were not in the initial property list.
	 */
	private final Map<String, BusinessEntityDescriptorItem> businessEntityDescriptorItems;
	private final String defaultLanguage;
	private final AbstractExportContext.ExportType exportType;
	private final Map<String, StateMachine> stateMachines = new HashMap<String, StateMachine>();
	
	/**
	 * businessEntityManager is used directly here, so it must be non-null even though
	 * getBusinessEntityManager could look it up later. A null universalLanguageManager is accepted
	 * and looked up on the first getUniv call.
	 */
	public BusinessEntityListExportPropertyValueResolver(ExportContextIntf exportContext, 
			UniversalLanguageManager universalLanguageManager, BusinessEntityManager businessEntityManager) {
		this.businessEntityDescriptor = exportContext.getBusinessEntityDescriptor();
		this.exportType = exportContext.getExportType();
		this.businessEntityManager = businessEntityManager;
		this.businessEntityDescriptorItems = businessEntityManager.collectDescriptors(businessEntityDescriptor, exportContext.getPropertyIds(), false).getItemDescriptors();
		this.defaultLanguage = exportContext.getLanguageCode();
		this.universalLanguageManager = universalLanguageManager;
	}

	@Override
	public ListExportPropertyValue createGeneratedListExportValue(Object entity, String propertyId) throws ValueConversionException  {
		// Returns null for every generated property id; subclasses supply the columns they handle.
		return null;
	}
	
	@Override
	public ListExportPropertyValue getListExportValue(Object entity, String propertyId, Serializable propertyValue) throws ValueConversionException {
		BusinessEntityDescriptorItem item = getBusinessEntityItem(propertyId);
		// Without a descriptor item, a null value gives null and any other value is wrapped
		// unchanged; for example, value 5 for an unknown column exports 5.
		if (item == null) {
			return propertyValue == null ? null : new ListExportPropertyValue<Serializable>(propertyValue);
		}
		return getListExportValue(entity, propertyId, propertyValue, item);
	}
	
	protected ListExportPropertyValue getListExportValue(Object entity, String propertyId,
			Serializable propertyValue, BusinessEntityDescriptorItem item) throws ValueConversionException {
		// A new WebdpConversionContext is built on each call in the context language. The entity's
		// own descriptor id is passed when it has one, so a row may be converted against a
		// descriptor other than the export's main one.
		return getFieldTypeProviderManager().getListExportValue(propertyValue, item, getMainEntityDescriptorId(entity), new WebdpConversionContext(defaultLanguage), exportType);
	}
	
	/**
	 * Falls back to the export's descriptor id when the entity is not a BusinessEntityHolder or
	 * its descriptor id is null.
	 */
	protected String getMainEntityDescriptorId(Object entity) {
		String mainEntityDescrId = businessEntityDescriptor.getId();
		if (entity instanceof BusinessEntityHolder 
				&& ((BusinessEntityHolder) entity).getBusinessEntityDescriptorId() != null) {
			mainEntityDescrId = ((BusinessEntityHolder) entity).getBusinessEntityDescriptorId();
		}
		return mainEntityDescrId;
	}
	
	protected BusinessEntityDescriptorItem getBusinessEntityItem(String propertyId) {
		// On a miss, only this id is requested. An empty result returns null without caching
		// anything, so an unknown id is requested again on every call.
		if (!businessEntityDescriptorItems.containsKey(propertyId)) {
			Map<String, BusinessEntityDescriptorItem> collectedDescriptorItems = businessEntityManager.collectDescriptors(businessEntityDescriptor, Arrays.asList(propertyId), false).getItemDescriptors();
			if (collectedDescriptorItems.isEmpty()) {
				return null;
			}
			// putAll may add items under keys other than propertyId; if propertyId itself is still
			// absent, the get below returns null.
			businessEntityDescriptorItems.putAll(collectedDescriptorItems);
		}
		return businessEntityDescriptorItems.get(propertyId);
	}

	/**
	 * A null univ id returns null without calling the manager; otherwise the text is returned in
	 * the context language.
	 */
	protected String getUniv(String univId) {
		if (univId == null) {
            return null;
        }
		return getUniversalLanguageManager().getValue(univId, defaultLanguage);
	}

	/**
	 * Looked up through EJBHelper the first time the field is null, then reused; the two getters
	 * below work the same way.
	 */
	protected UniversalLanguageManager getUniversalLanguageManager() {
		if (universalLanguageManager == null) {
			universalLanguageManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);
		}
		return universalLanguageManager;
	}

	protected BusinessEntityManager getBusinessEntityManager() {
		if (businessEntityManager == null) {
			businessEntityManager = EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
		}
		return businessEntityManager;
	}

	protected FieldTypeProviderManager getFieldTypeProviderManager() {
		if (fieldTypeProviderManager == null) {
			fieldTypeProviderManager = EJBHelper.getInstance().getEjb(FieldTypeProviderManager.class);
		}
		return fieldTypeProviderManager;
	}

	protected String getDefaultLanguage() {
		return defaultLanguage;
	}
	
}
