/*
 * Describes a spreadsheet screen component whose type is fixed to SPREADSHEET and which names a
 * template category taken from the SpreadsheetTemplateCategory code base. The constructor sets the
 * type. clone builds a fresh instance that carries over only the descriptor, the template category
 * and an initial state.
 */
package hu.pridatra.webdp.model.component.spreadsheet;

import hu.pridatra.webdp.model.annotation.CodeBaseField;
import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.common.ScreenComponentType;
import hu.pridatra.webdp.model.component.ComponentConfigurationEntity;
import hu.pridatra.webdp.model.component.ScreenComponentEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

/**
 * Táblázat kitöltő komponenst leíró entitás.
 */
@Entity
@Audited
@Table(name = "WDP_SPREADSHEET_COMPONENT")
@WebdpModule(value = "wdp", defaultLabel = "Táblázat komponens")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticView", selector = "staticList")
public class SpreadsheetComponentEntity extends ScreenComponentEntity<ComponentConfigurationEntity<?>> {

	/**
	 * Calls fillType, so every instance, including those the persistence provider creates through
	 * this no-argument constructor, starts with the SPREADSHEET type.
	 */
	public SpreadsheetComponentEntity() {
		fillType();
	}

	@Override
	public void fillType() {
		setType(ScreenComponentType.SPREADSHEET);
	}

	/**
	 * Mandatory in the database. Its values come from the same code base as
	 * SpreadsheetTemplate.templateCategory.
	 */
	@EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Sablon kategória")
	@CodeBaseField(value = "SpreadsheetTemplateCategory")
	@Column(name = "template_category", nullable = false)
	private String templateCategory;

	public String getTemplateCategory() {
		return templateCategory;
	}

	public void setTemplateCategory(String templateCategory) {
		this.templateCategory = templateCategory;
	}

	@Override
	public SpreadsheetComponentEntity clone() {
		SpreadsheetComponentEntity cloneSpreadsheetComponentEntity = new SpreadsheetComponentEntity();
		cloneSpreadsheetComponentEntity.setState("INITIAL");
		cloneSpreadsheetComponentEntity.setBusinessEntityDescriptor(getBusinessEntityDescriptor());
		cloneSpreadsheetComponentEntity.setTemplateCategory(getTemplateCategory());
		return cloneSpreadsheetComponentEntity;
	}
}
