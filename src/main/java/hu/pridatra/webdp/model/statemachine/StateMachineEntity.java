/*
 * Persisted, audited entity that stores one state machine definition as an XML text column tied to
 * a business entity descriptor. getStateMachineStructure parses that XML on first access and
 * caches the object graph in a transient field. The entity also takes part in its own lifecycle.
 * It extends the inherited builder with a graph editing transition and adds a copy operation to
 * the initial transition of the inherited machine.
 */
package hu.pridatra.webdp.model.statemachine;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.ModuleUtils;
import hu.pridatra.webdp.model.annotation.NotEntityItem;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.breadcrumb.BreadcrumbElement;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityDescriptorAware;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.statemachine.config.Function;
import hu.pridatra.webdp.model.statemachine.config.FunctionType;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.envers.Audited;

@Entity
@Audited
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@Table(name = "WDP_STATE_MACHINE")
@WebdpModule(value = "wdp", defaultLabel = "Állapotgép")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticView", selector = "staticList")
public class StateMachineEntity extends ModuleSpecificEntity implements BreadcrumbElement, BusinessEntityDescriptorAware {

	/**
	 * Raw XStream XML of the graph, loaded lazily because it can be large; setting it does not
	 * clear an already cached stateMachineStructure.
	 */
	@Lob
	@Basic(fetch = FetchType.LAZY)
    @Column(name = "stateMachineXml")
	@NotEntityItem
	private String stateMachineXML;

	/**
	 * Boxed Boolean while runnable is a primitive, so an unset main stays null in memory even
	 * though the column rejects null.
	 */
	@Column(name = "main", nullable = false)
	@EntityFieldType(fieldType = "BooleanField", defaultLabel = "Fő állapotgép?")
	private Boolean main;

	@Column(name = "runnable", nullable = false)
	@EntityFieldType(fieldType = "BooleanField", defaultLabel = "Futtatható?")
	private boolean runnable;

    @ManyToOne
    @JoinColumn(name = "fk_businessentity_id", nullable = false)
	private BusinessEntityDescriptor businessEntityDescriptor;

	/**
	 * Parsed form of stateMachineXML, kept out of both the database and the entity's own XStream
	 * output; it is filled on demand by getStateMachineStructure or set directly.
	 */
	@Transient
	@XStreamOmitField
	private StateMachine stateMachineStructure;

	/**
	 * A StateMachine held only in memory and never persisted or serialized.
	 */
	@Transient
	@XStreamOmitField
	private StateMachine copyFrom;

	/**
	 * A stored id always wins; otherwise the id joins the descriptor id and the reference name,
	 * e.g. descriptor "order" and reference name "approval" give "order/approval". The fallback
	 * needs businessEntityDescriptor to be set.
	 */
	@Override
	public String generateId() {
		if (id != null) {
			return id;
		}
		return businessEntityDescriptor.getId() + "/" + getReferenceName();
	}

    public Boolean getMain() {
		return main;
	}

    public void setMain(Boolean main) {
		this.main = main;
	}

	public boolean getRunnable() {
		return runnable;
	}

	public void setRunnable(boolean runnable) {
		this.runnable = runnable;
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
	 * Parses only while the cache is empty and XML exists, so a null XML returns null and later
	 * XML changes are not seen once a structure is cached. Each parsed transition configuration
	 * gets this entity's descriptor id, which the stored XML is not relied on to carry.
	 */
	public StateMachine getStateMachineStructure() {
		if (stateMachineStructure == null && stateMachineXML != null) {
			stateMachineStructure = StateMachineEditorUtil.fromStateMachineXml(stateMachineXML);
			for (StateMachineTransition transition : stateMachineStructure.getOwnTransitions()) {
				if (transition.getConfiguration() != null) {
					transition.getConfiguration().setBusinessEntityDescriptorId(getBusinessEntityDescriptor().getId());
				}
			}
		}
		return stateMachineStructure;
	}

	public void setStateMachineStructure(StateMachine stateMachineStructure) {
		this.stateMachineStructure = stateMachineStructure;
	}

	public String getStateMachineXML() {
		return stateMachineXML;
	}

	public void setStateMachineXML(String stateMachineXML) {
		this.stateMachineXML = stateMachineXML;
	}

	public StateMachine getCopyFrom() {
		return copyFrom;
	}

	public void setCopyFrom(StateMachine copyFrom) {
		this.copyFrom = copyFrom;
	}

	@Override
	public AuditedEntity<?> getPreviousElement() {
		return getBusinessEntityDescriptor();
	}

	@Override
	public String getBreadcrumbElementUniv() {
		return getDisplayNameUniv();
	}

	/**
	 * Adds a "graphEdit" transition that starts and ends in CREATED, opens the
	 * stateMachineGraphEditor page, and runs the class's save function after it completes.
	 */
	@Override
    public StateMachineBuilder getStateMachineBuilder() {
		String entityDescrId = getBusinessEntityDescriptorId();
        StateMachineBuilder stateMachineBuilder = super.getStateMachineBuilder();
        TransitionConfiguration graphEditConfiguration = new TransitionConfiguration();
		graphEditConfiguration.setBusinessEntityDescriptorId(entityDescrId);
		graphEditConfiguration.setPageId("stateMachineGraphEditor");
		graphEditConfiguration.getPostFunctions().add(DefaultStateMachine.getSaveFunction(getClass()));
        stateMachineBuilder.addTransition(StateMachineBuilder.StateMachineTransitionBuilder.transition("graphEdit", "wdp/stateMachineGraphEditing").from(DefaultStateMachine.Status.CREATED.toString())
                .to(DefaultStateMachine.Status.CREATED.toString()).withConfiguration(graphEditConfiguration));
		return stateMachineBuilder;
	}

	/**
	 * Appends a copyStateMachine operation to the post functions of the inherited machine's
	 * initial transition. This requires that transition to have a configuration.
	 */
	@Override
	public StateMachine getStateMachine() {
		StateMachine stateMachine = super.getStateMachine();
		stateMachine.getInitialTransition().getConfiguration().getPostFunctions().add(
				new Function(
						ModuleUtils.getFullUrlForEntity(getClass(), "copyStateMachine"), FunctionType.OPERATION, "", -10));
		return stateMachine;
	}
}
