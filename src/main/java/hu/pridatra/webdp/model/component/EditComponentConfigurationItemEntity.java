/*
 * Stores how one field appears in an edit component configuration: whether it is visible, whether
 * it is a verifier field and, optionally, which business entity it belongs to. Its own id is
 * derived from the owning configuration's id, the optional root entity descriptor id and its
 * reference name.
 */
package hu.pridatra.webdp.model.component;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.businessentity.AbstractBusinessEntityItem;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

@Entity
@Audited
@Table(name = "WDP_editcomp_configitem")
@WebdpModule(value = "wdp", defaultLabel = "Szerkesztő komp konfiguráció elem")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticView", selector = "staticList")
public class EditComponentConfigurationItemEntity extends AbstractBusinessEntityItem {

	@EntityFieldType(fieldType = "BooleanField", defaultLabel = "Látható")
	@Column(name = "visible", nullable = false)
	private Boolean visible;

	@EntityFieldType(fieldType = "BooleanField", defaultLabel = "Ellenőrző mező")
	@Column(name = "verifier_field", nullable = false)
	private boolean verifierField;

	/**
	 * Owning side of the configuration's item set; the fk_configuration join column is written
	 * from this field.
	 */
	@ManyToOne
	@JoinColumn(name = "fk_configuration")
	private EditComponentConfigurationEntity configuration;

	@EntityFieldType(fieldType = "BusinessEntityField", defaultLabel = "Kapcsolódó entitás azonosítója", editable = false)
	@Column(name = "root_entity_descriptor_id")
	private String rootEntityDescriptorId;

	public EditComponentConfigurationItemEntity() {
		super();
	}

	public EditComponentConfigurationItemEntity(String referenceName, Boolean mandatory, Boolean editable,
			EditComponentConfigurationEntity configuration) {
		super();
		setReferenceName(referenceName);
		setMandatory(mandatory);
		setEditable(editable);
		this.configuration = configuration;
	}

	public Boolean getVisible() {
		return visible;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	public boolean isVerifierField() {
		return verifierField;
	}

	public void setVerifierField(boolean verifierField) {
		this.verifierField = verifierField;
	}

	public EditComponentConfigurationEntity getConfiguration() {
		return configuration;
	}

	public void setConfiguration(EditComponentConfigurationEntity configuration) {
		this.configuration = configuration;
	}

	public String getRootEntityDescriptorId() {
		return rootEntityDescriptorId;
	}

	public void setRootEntityDescriptorId(String rootEntityDescriptorId) {
		this.rootEntityDescriptorId = rootEntityDescriptorId;
	}

	@Override
	public String generateId() {
		// Keeps an existing id unchanged and builds one only for a new item; the configuration
		// must be set by then, or the call throws NullPointerException.
		if (getId() == null) {
			// For example, configuration id "c1", root descriptor "wdp/Person" and reference name
			// "name" give "c1/wdp/Person/name"; without a root descriptor the result is "c1/name".
			String genId = configuration.getId() + "/";
			// The optional segment lets two items with the same reference name but different root
			// descriptors get different ids.
			if (getRootEntityDescriptorId() != null) {
				genId += getRootEntityDescriptorId() + "/";
			}
			genId += getReferenceName();
			return genId;
		} else {
			return getId();
		}
	}
}
