/*
 * Persists a versioned spreadsheet template, unique per category and version, and stores its set
 * of nested property names as XML text. The set is decoded from the XML on first read and cached
 * in a transient field. Setting new XML drops that cache. convertNestedPropertiesListToXml writes
 * the current set back, so edits made to the returned set reach the column only after that call.
 * The state machine gives the delete transition its own configuration.
 */
package hu.pridatra.webdp.model.component.spreadsheet;

import com.google.common.collect.Sets;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import hu.pridatra.webdp.model.annotation.CodeBaseField;
import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.ModuleUtils;
import hu.pridatra.webdp.model.annotation.NotEntityItem;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.common.BaseEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.config.Function;
import hu.pridatra.webdp.model.statemachine.config.FunctionType;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;
import hu.pridatra.webdp.util.EntityUtils;

import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.hibernate.envers.Audited;

/**
 * Táblázat kitöltő komponensek sablonjai.
 */
@Entity
@Audited
@Table(name = "WDP_SPREADSHEET_TEMPLATE", uniqueConstraints = {
		@UniqueConstraint(name = "SPREADSHEET_UNIQUE_TEMPLATE", columnNames = {"template_category", "version"})})
@WebdpModule(value = "wdp", defaultLabel = "Táblázat sablon")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class SpreadsheetTemplate extends BaseEntity {

	/** A sablon kategóriája. */
	@EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Sablon kategória")
	@CodeBaseField(value = "SpreadsheetTemplateCategory")
	@Column(name = "template_category", nullable = false)
	private String templateCategory;

	/** A sablon verziója. */
	@EntityFieldType(fieldType = "IntegerNumberField", defaultLabel = "Verzió")
	@Column(name = "version", nullable = false)
	private Integer version;

	/** A nested propertyk xml formátumú szövegként. */
	@Lob
	@Basic(fetch = FetchType.LAZY)
	@Column(name = "nested_properties_xml")
	@NotEntityItem
	private String nestedPropertiesXml;

	// Transient cache of the decoded XML. It is left out of both the database and XStream output,
	// so only the XML text travels.
	@XStreamOmitField
	@Transient
	private Set<String> nestedProperties;

	public String getTemplateCategory() {
		return templateCategory;
	}

	public void setTemplateCategory(String templateCategory) {
		this.templateCategory = templateCategory;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public String getNestedPropertiesXml() {
		return nestedPropertiesXml;
	}

	public void setNestedPropertiesXml(String nestedPropertiesXml) {
		// The cache is cleared first, so the next getNestedProperties call decodes the new text
		// and does not return the stale set.
		this.nestedProperties = null;
		this.nestedPropertiesXml = nestedPropertiesXml;
	}

	/** Visszaolvassa az xml szövegből a nested propertyket; ha nincs szöveg, üres halmazt ad. */
	@SuppressWarnings("unchecked")
	public Set<String> getNestedProperties() {
		if (nestedProperties == null) {
			if (nestedPropertiesXml != null) {
				nestedProperties = (Set<String>) EntityUtils.fromXml(nestedPropertiesXml);
			} else {
				// The empty fallback set is cached as well, so items added to it are kept until
				// convertNestedPropertiesListToXml stores them.
				nestedProperties = Sets.newHashSet();
			}
		}
		return nestedProperties;
	}

	/** A nested propertyket xml szövegként eltárolja. */
	public void convertNestedPropertiesListToXml() {
		// Goes through the setter, which clears the cache, so the next read decodes the XML just
		// written and does not return the set that was serialized.
		setNestedPropertiesXml(EntityUtils.toXml(getNestedProperties()));
	}

	@Override
	public StateMachine getStateMachine() {
		// Starts from the inherited state machine and replaces the configuration of its "delete"
		// transition, which must exist there.
		StateMachine sm = super.getStateMachine();
		final TransitionConfiguration inactivateConfig = new TransitionConfiguration();
		inactivateConfig.setId("deleteTC");
		inactivateConfig.setBusinessEntityDescriptorId(getBusinessEntityDescriptorId());
		// Two post functions are added in this order: the class's save function, then an OPERATION
		// function that calls this entity's "beforeDelete" URL with -10 passed to its constructor.
		inactivateConfig.getPostFunctions().add(DefaultStateMachine.getSaveFunction(getClass()));
		final Function deletePrecondFunction = new Function(ModuleUtils.getFullUrlForEntity(getClass(), "beforeDelete"), FunctionType.OPERATION, "", -10);
		deletePrecondFunction.setId(-10L);
		inactivateConfig.getPostFunctions().add(deletePrecondFunction);
		// A new TransitionConfiguration is built on every call, so configurations are not shared
		// between the state machines returned.
		sm.getTransition("delete").setConfiguration(inactivateConfig);
		return sm;
	}
}
