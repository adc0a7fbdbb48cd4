/*
 * Extends the base value resolver for association lists. A null id exports the localized text of
 * wdp/newId, and the generated column PROPERTY_ID_ITEM_STATUS gets a localized item status. The
 * status is worked out from the modification info and the removed-added id list, both captured
 * from the AssociationExportContext at construction. Entities can be QueryRow instances or plain
 * objects read through FilterUtil.
 */
package hu.pridatra.webdp.api.listcontentexport;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.data.valueconverter.ValueConversionException;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.model.association.AssociationModificationInfo;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.filter.FilterUtil;
import hu.pridatra.webdp.model.queryrow.QueryRow;
import hu.pridatra.webdp.util.Assert;

import java.io.Serializable;
import java.util.List;

/**
 * Asszociációs lista exportjánál a mezők értéke mellett az elemek módosítási státuszát is előállítja.
 *
 */
public class AssociationListExportPropertyValueResolver extends BusinessEntityListExportPropertyValueResolver {
	
	private final AssociationModificationInfo associationModificationInfo;
	private final List<Serializable> removedAddedEntityIds;

	public AssociationListExportPropertyValueResolver(ExportContextIntf exportContext,
                                                      UniversalLanguageManager universalLanguageManager,
                                                      BusinessEntityManager businessEntityManager) {
		super(exportContext, universalLanguageManager, businessEntityManager);
		// Any other context type is rejected by this assertion before the casts below run.
		Assert.isTrue(exportContext instanceof AssociationExportContext, "exportContext must be an instance of " + AssociationExportContext.class.getSimpleName());
		// Both values are captured once, so later calls to the context's setters do not reach this
		// resolver.
		associationModificationInfo = ((AssociationExportContext) exportContext).getAssociationModificationInfo();
		removedAddedEntityIds = ((AssociationExportContext) exportContext).getRemovedAddedEntityIds();
	}
	
	@Override
	public ListExportPropertyValue getListExportValue(Object entity, String propertyId, Serializable propertyValue) throws ValueConversionException {
		// Only a null id is replaced: a row whose id is null exports the wdp/newId text as a
		// String. Every other property, including other null values, goes to the superclass.
		if ("id".equals(propertyId) && propertyValue == null) {
    		return new ListExportPropertyValue<String>(getUniv("wdp/newId"), String.class);
		}
		return super.getListExportValue(entity, propertyId, propertyValue);
	}

    @Override
    public ListExportPropertyValue createGeneratedListExportValue(Object entity, String propertyId) throws ValueConversionException {
        // Other generated property ids fall through to the superclass, which returns null for
        // them.
        if ("PROPERTY_ID_ITEM_STATUS".equals(propertyId)) {
            return new ListExportPropertyValue<String>(getEntityStatus(entity), String.class);
        }
        return super.createGeneratedListExportValue(entity, propertyId);
    }
	
	/**
	 * Checks are made in this order: the removed-added ids, then the added ids, the removed ids
	 * and the modified composites, and the first match decides. For example, an id that is in both
	 * removedAddedEntityIds and the added ids reports Removed. An entity with neither an id nor a
	 * temporaryId reports None. The chosen univ id is always resolved through getUniv in the
	 * export language.
	 */
	protected String getEntityStatus(Object entity) {
		String statusUnivId = "wdp/assocList_itemStatus_None";
		Serializable entityId = getId(entity);
		if (entityId != null) {
			if (this.getRemovedAddedEntityIds() != null && this.getRemovedAddedEntityIds().contains(entityId)) {
				statusUnivId = "wdp/assocList_itemStatus_Removed";
			} else {
				if (this.getAssociationModificationInfo() != null) {
					// The added and removed id collections are used without null checks, so the
					// modification info must supply non-null collections.
					if (this.getAssociationModificationInfo().getAddedEntityIds().contains(entityId)) {
						statusUnivId = "wdp/assocList_itemStatus_Added";
					} else if (this.getAssociationModificationInfo().getRemovedEntityIds().contains(entityId)) {
						statusUnivId = "wdp/assocList_itemStatus_Removed";
					} else if (isEntityPresent(this.getAssociationModificationInfo().getModifiedCompositeEntities(), entityId)) {
						statusUnivId = "wdp/assocList_itemStatus_Modified";
					}
				}
			}
		}
		return getUniv(statusUnivId);
	}
	
	/**
	 * Rows whose id is null fall back to temporaryId, so they can still be matched against the
	 * modification info.
	 */
	protected Serializable getId(Object entity) {
		Serializable id = getPropertyValue(entity, "id");
		if (id == null) {
			id = getPropertyValue(entity, "temporaryId");
		}
		return id;
	}
	
	/**
	 * QueryRow values are read by key and other objects through FilterUtil; a value that is not
	 * Serializable makes the cast throw ClassCastException.
	 */
	protected Serializable getPropertyValue(Object entity, String propertyId) {
		if(entity instanceof QueryRow) {
			return (Serializable) ((QueryRow) entity).getValue(propertyId);
		} else {
			return (Serializable) FilterUtil.getValue(entity, propertyId);
		}
	}
	
	/**
	 * A null collection counts as not present; otherwise the search stops at the first holder
	 * whose id equals entityId. entityId is non-null here because getEntityStatus checks it first.
	 */
	private boolean isEntityPresent(Iterable<BusinessEntityHolder> iterable, final Serializable entityId) {
		return iterable == null ? false : Iterables.tryFind(iterable,
				new Predicate<BusinessEntityHolder>() {
					@Override
					public boolean apply(BusinessEntityHolder input) {
						return entityId.equals(input.getId());
					}
		}).isPresent();
	}

	public AssociationModificationInfo getAssociationModificationInfo() {
		return associationModificationInfo;
	}

	public List<Serializable> getRemovedAddedEntityIds() {
		return removedAddedEntityIds;
	}
	
}
