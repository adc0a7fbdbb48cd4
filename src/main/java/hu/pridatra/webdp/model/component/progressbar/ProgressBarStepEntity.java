/*
 * Persists one step of a progress bar: its position, an icon key and the entity states in which
 * the step counts. It links to both a business entity descriptor and its parent progress bar. This
 * side owns the foreign key that ProgressBarEntity's step list is mapped by. Breadcrumbs lead from
 * the step to its progress bar. The step's id extends the parent's generated id with its own
 * reference name, so the parent link must be set before generateId is called.
 */
package hu.pridatra.webdp.model.component.progressbar;

import com.thoughtworks.xstream.annotations.XStreamConverter;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.breadcrumb.BreadcrumbElement;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityDescriptorAware;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.configuration.transfer.AuditedEntityConverter;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

/**
 * Egy progressbar konfiguráció lépését leíró entitás.
 */
@Entity
@Audited
@Table(name = "WDP_progress_bar_step")
@WebdpModule(value = "wdp", defaultLabel = "Progress bar lépés")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class ProgressBarStepEntity extends ModuleSpecificEntity implements BreadcrumbElement, BusinessEntityDescriptorAware {

	/**
	 * Not null in the database and mandatory in the form. It is stored as given, with no check
	 * here for gaps or duplicates among sibling steps.
	 */
	@Column(name = "step_order", nullable = false)
	@EntityFieldType(fieldType = "IntegerNumberField", mandatory = true, defaultLabel = "Sorrend")
	private Integer stepOrder;

	/**
	 * Optional, up to 400 characters.
	 */
	@Column(name = "icon_key", length = 400)
	@EntityFieldType(fieldType = "StringField", defaultLabel = "Ikon")
	private String iconKey;

	/** Az entitás azon állapotai, amelyekben a progress bar ezen lépése számít. */
	@Column(name = "entity_states", length = 1000, nullable = false)
	@EntityFieldType(fieldType = "StringField", mandatory = true, defaultLabel = "Állapotok")
	private String entityStates;

	/**
	 * Refreshing the step also refreshes this descriptor. It is held apart from the parent
	 * progress bar's descriptor, and nothing here keeps the two equal.
	 */
	@ManyToOne(cascade = CascadeType.REFRESH)
	@JoinColumn(name = "fk_business_entity")
	@XStreamConverter(AuditedEntityConverter.class)
	private BusinessEntityDescriptor businessEntityDescriptor;
	
	/**
	 * Owning side of ProgressBarEntity.progressBarSteps. The column is not nullable, so a step
	 * cannot be stored without a parent. No cascade is declared, so the parent must be persisted
	 * by itself.
	 */
	@ManyToOne
	@JoinColumn(name = "fk_progress_bar", nullable = false)
	private ProgressBarEntity progressBar;

	public Integer getStepOrder() {
		return stepOrder;
	}

	public void setStepOrder(Integer stepOrder) {
		this.stepOrder = stepOrder;
	}

	public String getIconKey() {
		return iconKey;
	}

	public void setIconKey(String iconKey) {
		this.iconKey = iconKey;
	}

	public String getEntityStates() {
		return entityStates;
	}

	public void setEntityStates(String entityStates) {
		this.entityStates = entityStates;
	}

	@Override
	public BusinessEntityDescriptor getBusinessEntityDescriptor() {
		return businessEntityDescriptor;
	}

	@Override
	public void setBusinessEntityDescriptor(BusinessEntityDescriptor businessEntityDescriptor) {
		this.businessEntityDescriptor = businessEntityDescriptor;
	}

	public ProgressBarEntity getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBarEntity progressBarEntity) {
		this.progressBar = progressBarEntity;
	}

	/**
	 * The breadcrumb parent is the progress bar, not the descriptor.
	 */
	@Override
	public AuditedEntity<?> getPreviousElement() {
		return getProgressBar();
	}

	@Override
	public String getBreadcrumbElementUniv() {
		return getDisplayNameUniv();
	}

	@Override
	public String generateId() {
		return getProgressBar().generateId() + "/" + getReferenceName();
	}
}
