/*
 * Persists one link between an edit component configuration and a rule, identified by the rule's
 * string id, with a priority that orders the rules of that configuration. The configuration owns
 * the link through its ordered ruleBindings list. This entity supplies the rule id, priority and
 * descriptor id through the rule binding interface.
 */
package hu.pridatra.webdp.model.component;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.RuleReferenceMethod;
import hu.pridatra.webdp.model.annotation.RuleReferenced;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.common.NonVersionedBaseEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.rule.RuleBindingIntf;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

@Entity
@Audited
@Table(name = "WDP_EDITCOMP_CONF_RULES")
@WebdpModule(value = "wdp", defaultLabel = "Szerkesztő komponens konfiguráció szabály összerendelés")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
@RuleReferenced
public class EditComponentConfigRuleBinding extends NonVersionedBaseEntity implements RuleBindingIntf {

	/**
	 * Holds the rule's reference name as a plain string rather than a mapped relation, so the
	 * mapping itself does not tie it to an existing rule.
	 */
	@Column(name = "fk_rule_id", length = 255, nullable = false)
	@EntityFieldType(fieldType = "StringField", defaultLabel = "Kapcsolódó szabály", mandatory = true, editable = false)
	private String ruleId;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fk_edit_component_config_id", nullable = false)
	@EntityFieldType(fieldType = "RelationField", defaultLabel = "Szerkesztő komponens konfiguráció", mandatory = true, editable = false)
	private EditComponentConfigurationEntity editComponentConfig;

	/**
	 * Maps to the same column that the configuration uses as the order column of its ruleBindings
	 * list, so the stored value follows the binding's position in that list.
	 */
	@Column(name = "priority", nullable = false)
	@EntityFieldType(fieldType = "IntegerNumberField", defaultLabel = "Prioritás", mandatory = true, editable = false)
	private Integer priority;

	@Override
	@RuleReferenceMethod(referenceDataType = RuleReferenceMethod.ReferenceDataType.REFERENCE_NAME, referenceType = RuleReferenceMethod.ReferenceType.PAGE_CALCULATION_RULE)
	public String getRuleId() {
		return ruleId;
	}

	@Override
	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public EditComponentConfigurationEntity getEditComponentConfig() {
		return editComponentConfig;
	}

	public void setEditComponentConfig(EditComponentConfigurationEntity editComponentConfig) {
		this.editComponentConfig = editComponentConfig;
	}

	@Override
	public Integer getPriority() {
		return priority;
	}

	@Override
	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	@Override
	public String getBusinessEntityDescriptorId() {
		// Builds the id from the WebdpModule value and the simple class name, which gives
		// "wdp/EditComponentConfigRuleBinding" for this class.
		return this.getClass().getAnnotation(WebdpModule.class).value() + "/" + this.getClass().getSimpleName();
	}
}
