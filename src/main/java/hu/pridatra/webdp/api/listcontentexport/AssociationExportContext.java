/*
 * Wraps another export context for an association list. Every ExportContextIntf getter, and the
 * hidden-content setter, forwards to the wrapped context. The composite flag, the association
 * modification info and the removed-added entity ids are kept here instead.
 * AssociationListExportPropertyValueResolver accepts only this type, and reads the modification
 * info and the removed-added ids from it to mark item statuses.
 */
package hu.pridatra.webdp.api.listcontentexport;

import hu.pridatra.webdp.model.association.AssociationModificationInfo;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.util.Assert;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Az entitások listájának tartalmát ki-exportálásának kontextusa asszociációs listához. Egy másik
 * export kontextust burkol, és az asszociáció módosítási adatait is tartalmazza.
 *
 */
public class AssociationExportContext<T extends ExportContextIntf> implements ExportContextIntf {
	
	/**
	 * The delegate; it is non-null after construction and never reassigned, so every forwarded
	 * call reaches it.
	 */
	private T exportContext;
	private boolean composite;
	private AssociationModificationInfo associationModificationInfo;
	/**
	 * Not set by the constructor, so it stays null until setRemovedAddedEntityIds is called; the
	 * association resolver treats null as having no such ids.
	 */
	private List<Serializable> removedAddedEntityIds;

	/**
	 * Only exportContext is checked. associationModificationInfo may be null, and then the
	 * resolver can report items only as removed (through the removed-added ids) or as having no
	 * status.
	 */
	public AssociationExportContext(T exportContext, boolean composite, AssociationModificationInfo associationModificationInfo) {
		Assert.notNull(exportContext, "exportContext must be not null!");
		this.exportContext = exportContext;
		setComposite(composite);
		setAssociationModificationInfo(associationModificationInfo);
	}

	public T getExportContext() {
		return exportContext;
	}
	
	@Override
	public Long getUserId() {
		return exportContext.getUserId();
	}

	@Override
	public String getLanguageCode() {
		return exportContext.getLanguageCode();
	}

	@Override
	public Map<String, String> getHeaderCaptions() {
		return exportContext.getHeaderCaptions();
	}

	@Override
	public Map<String, String> getHeaderUnivs() {
		return exportContext.getHeaderUnivs();
	}

	@Override
	public List<String> getPropertyIds() {
		return exportContext.getPropertyIds();
	}

	@Override
	public Set<String> getGeneratedPropertyIds() {
		return exportContext.getGeneratedPropertyIds();
	}

	@Override
	public BusinessEntityDescriptor getBusinessEntityDescriptor() {
		return exportContext.getBusinessEntityDescriptor();
	}
	
	@Override
	public AbstractExportContext.ExportType getExportType() {
		return exportContext.getExportType();
	}
	
	@Override
	public Class<? extends ListExportPropertyValueResolver> getPropertyValueResolverClass() {
		return exportContext.getPropertyValueResolverClass();
	}

	public boolean isComposite() {
		return composite;
	}
	
	public void setComposite(boolean composite) {
		this.composite = composite;
	}
	
	public AssociationModificationInfo getAssociationModificationInfo() {
		return associationModificationInfo;
	}

	public void setAssociationModificationInfo(AssociationModificationInfo associationModificationInfo) {
		this.associationModificationInfo = associationModificationInfo;
	}
	
	public List<Serializable> getRemovedAddedEntityIds() {
		return removedAddedEntityIds;
	}
	
	public void setRemovedAddedEntityIds(List<Serializable> removedAddedEntityIds) {
		this.removedAddedEntityIds = removedAddedEntityIds;
	}

	@Override
	public boolean isExportContentHidden() {
		return exportContext.isExportContentHidden();
	}

	/**
	 * Writes through to the wrapped context, so the change is also visible to anyone holding that
	 * context directly.
	 */
	@Override
	public void setExportContentHidden(boolean exportContentHidden) {
		exportContext.setExportContentHidden(exportContentHidden);
	}

}
