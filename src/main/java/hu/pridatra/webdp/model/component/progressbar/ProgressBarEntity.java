/*
 * Persists a progress bar configuration that belongs to one business entity descriptor. Its steps
 * are held as a list on the inverse side of each step's progressBar reference. It joins breadcrumb
 * navigation by pointing back to its descriptor and showing its display name. It builds a
 * path-like id from the descriptor's generated id and its own reference name, so the descriptor
 * must be set before generateId runs on an entity without an id.
 */
package hu.pridatra.webdp.model.component.progressbar;

import com.thoughtworks.xstream.annotations.XStreamConverter;

import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.breadcrumb.BreadcrumbElement;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityDescriptorAware;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.configuration.transfer.AuditedEntityConverter;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

@Entity
@Audited
@Table(name = "WDP_progress_bar")
@WebdpModule(value = "wdp", defaultLabel = "Progress bar")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class ProgressBarEntity extends ModuleSpecificEntity implements BreadcrumbElement, BusinessEntityDescriptorAware {

	/**
	 * Refreshing this entity also refreshes the descriptor through the REFRESH cascade. XStream
	 * serializes this reference with AuditedEntityConverter.
	 */
	@ManyToOne(cascade = CascadeType.REFRESH)
	@JoinColumn(name = "fk_business_entity")
	@XStreamConverter(AuditedEntityConverter.class)
	private BusinessEntityDescriptor businessEntityDescriptor;

	/**
	 * Mapped by ProgressBarStepEntity.progressBar, so the step side owns the foreign key: adding a
	 * step to this list without setting its progressBar stores no link. Starts as an empty list,
	 * not null.
	 */
	@OneToMany(mappedBy = "progressBar")
	private List<ProgressBarStepEntity> progressBarSteps = new ArrayList<>();

	@Override
	public BusinessEntityDescriptor getBusinessEntityDescriptor() {
		return businessEntityDescriptor;
	}

	@Override
	public void setBusinessEntityDescriptor(BusinessEntityDescriptor businessEntityDescriptor) {
		this.businessEntityDescriptor = businessEntityDescriptor;
	}

	public List<ProgressBarStepEntity> getProgressBarSteps() {
		return progressBarSteps;
	}

	public void setProgressBarSteps(List<ProgressBarStepEntity> progressBarSteps) {
		this.progressBarSteps = progressBarSteps;
	}

	/**
	 * The breadcrumb parent is the descriptor, so the trail runs from descriptor to progress bar
	 * to step.
	 */
	@Override
	public AuditedEntity<?> getPreviousElement() {
		return getBusinessEntityDescriptor();
	}

	@Override
	public String getBreadcrumbElementUniv() {
		return getDisplayNameUniv();
	}

	@Override
	public String generateId() {
		// A stored id wins; otherwise the id is derived, e.g. descriptor id "order" and reference
		// name "bar1" give "order/bar1". With no id and no descriptor this throws
		// NullPointerException.
		if (id != null) {
			return id;
		}
		return businessEntityDescriptor.generateId() + "/" + getReferenceName();
	}

}
