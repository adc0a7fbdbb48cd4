/*
 * Persists one state as an Envers-audited JPA row in WDP_STATE, owned by exactly one business
 * entity descriptor through a required many-to-one link. Its generated id combines that
 * descriptor's id with the state's reference name. In breadcrumbs the state sits under its
 * descriptor and is labelled by its display name.
 */
package hu.pridatra.webdp.model.statemachine;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.breadcrumb.BreadcrumbElement;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityDescriptorAware;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

/**
 * Az entitás az állapotok tárolására és azonosítására szolgál az alkalmazásban.
 */
@Entity
@Audited
@Table(name = "WDP_STATE")
@WebdpModule(value = "wdp", defaultLabel = "Állapot")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class StateEntity extends ModuleSpecificEntity implements BreadcrumbElement, BusinessEntityDescriptorAware {

	/**
	 * Backed by the non-nullable fk_businessentity_id column, so a state cannot be saved without a
	 * descriptor.
	 */
	@EntityFieldType(fieldType = "RelationField", mandatory = true, configurable = false, defaultLabel = "Gyökér üzleti entitás leíró")
	@ManyToOne
	@JoinColumn(name = "fk_businessentity_id", nullable = false)
	private BusinessEntityDescriptor businessEntityDescriptor;

	@Override
	public String generateId() {
		// An id that is already set is returned unchanged, so regeneration never renames a stored
		// state.
		if (getId() != null) {
			return getId();
		} else {
			// For example, descriptor id "order" and reference name "draft" give "order/draft";
			// the descriptor must be set first, or this throws NullPointerException.
			return businessEntityDescriptor.getId() + "/" + getReferenceName();
		}
	}

	@Override
	public BusinessEntityDescriptor getBusinessEntityDescriptor() {
		return businessEntityDescriptor;
	}

	@Override
	public void setBusinessEntityDescriptor(BusinessEntityDescriptor businessEntityDescriptor) {
		this.businessEntityDescriptor = businessEntityDescriptor;
	}

	/**
	 * Az állapot előző eleme az üzleti entitás leírója.
	 *
	 * @return az üzleti entitás leíró.
	 */
	@Override
	public AuditedEntity<?> getPreviousElement() {
		// Makes the descriptor the breadcrumb parent of the state.
		return getBusinessEntityDescriptor();
	}

	/**
	 * Visszaadja a {@link #getDisplayNameUniv()} metódus eredményét.
	 *
	 * @return a megjelenési név.
	 */
	@Override
	public String getBreadcrumbElementUniv() {
		return getDisplayNameUniv();
	}

}
