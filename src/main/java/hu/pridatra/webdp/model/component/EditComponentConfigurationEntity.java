/*
 * Holds one configuration of an edit component: its per-field items, its ordered rule bindings and
 * two flags that steer calculation on the page. Both child collections are loaded eagerly and are
 * saved, removed and orphan-deleted along with this entity, while the child side holds the foreign
 * key. Items are looked up by reference name through a linear scan, and the state machine builder
 * is derived from the class name.
 */
package hu.pridatra.webdp.model.component;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineBuilder;

import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

@Audited
@Entity
@Table(name = "WDP_editcomponent_config")
@WebdpModule(value = "wdp", defaultLabel = "Szerkesztő komponens konfiguráció")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class EditComponentConfigurationEntity extends ComponentConfigurationEntity<EditComponentEntity> {

	/**
	 * Mapped by the item's configuration field, so an item added here is linked in the database
	 * only if its own configuration is set to this entity.
	 */
	@OneToMany(mappedBy = "configuration", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	private Set<EditComponentConfigurationItemEntity> configurationItems = Sets.newHashSet();

	/**
	 * The list position is stored in the priority column, so reordering the list changes the
	 * bindings' priorities on save.
	 */
	@OneToMany(mappedBy = "editComponentConfig", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderColumn(name = "priority")
	private List<EditComponentConfigRuleBinding> ruleBindings = Lists.newArrayList();

	@Column(name = "calculateWhenRefresh", nullable = false)
	@EntityFieldType(fieldType = "BooleanField", defaultLabel = "Oldal újratöltéskor kalkuláció", mandatory = true)
	private Boolean calculateWhenRefresh = false;
	
	@Column(name = "hideCalculationButton")
	@EntityFieldType(fieldType = "BooleanField", defaultLabel = "Kalkulációs gomb elrejtése")
	private Boolean hideCalculationButton = false;

	public EditComponentConfigurationEntity() {
	}

	public EditComponentConfigurationEntity(EditComponentEntity editComponentEntity) {
		setComponent(editComponentEntity);
	}

	public EditComponentConfigurationEntity(String referenceName, String displayNameUniv,
			Set<EditComponentConfigurationItemEntity> configurationItems, EditComponentEntity editComponent,
			List<EditComponentConfigRuleBinding> ruleBindings) {
		setReferenceName(referenceName);
		setDisplayNameUniv(displayNameUniv);
		// Keeps the caller's collections themselves rather than copies, so later changes made
		// through either reference affect this entity.
		this.configurationItems = configurationItems;
		this.ruleBindings = ruleBindings;
		setComponent(editComponent);
	}

	/**
	 * Copies the superclass state and the two flags only; the field initializers have already
	 * given the copy fresh, empty item and binding collections.
	 */
	public EditComponentConfigurationEntity(EditComponentConfigurationEntity other) {
		super(other);
		calculateWhenRefresh = other.calculateWhenRefresh;
		hideCalculationButton = other.hideCalculationButton;
	}

	public Set<EditComponentConfigurationItemEntity> getConfigurationItems() {
		return configurationItems;
	}

	public void setConfigurationItems(Set<EditComponentConfigurationItemEntity> configurationItems) {
		this.configurationItems = configurationItems;
	}

	public Boolean getCalculateWhenRefresh() {
		return calculateWhenRefresh;
	}

	public void setCalculateWhenRefresh(Boolean calculateWhenRefresh) {
		this.calculateWhenRefresh = calculateWhenRefresh;
	}
	
	public Boolean getHideCalculationButton() {
		return hideCalculationButton;
	}

	public void setHideCalculationButton(Boolean hideCalculationButton) {
		this.hideCalculationButton = hideCalculationButton;
	}

	public List<EditComponentConfigRuleBinding> getRuleBindings() {
		return ruleBindings;
	}

	public void setRuleBindings(List<EditComponentConfigRuleBinding> ruleBindings) {
		this.ruleBindings = ruleBindings;
	}

	public EditComponentConfigurationItemEntity getEditComponentConfigurationItemEntity(String referenceName) {
		for (EditComponentConfigurationItemEntity item : configurationItems) {
			// Guava's null-safe equality lets a null reference name match an item whose name is
			// also null; the first match in set iteration order wins, and null is returned when
			// nothing matches.
			if (Objects.equal(item.getReferenceName(), referenceName)) {
				return item;
			}
		}
		return null;
	}

	@Override
	public StateMachineBuilder getStateMachineBuilder() {
		// The descriptor path is "wdp/" plus the simple class name, for example
		// "wdp/EditComponentConfigurationEntity".
		return DefaultStateMachine.create(getClass(), "wdp/" + getClass().getSimpleName(), true, true, true);
	}
}
