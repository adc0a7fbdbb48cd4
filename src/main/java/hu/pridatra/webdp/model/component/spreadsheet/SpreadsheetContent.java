/*
 * Stores the content of a spreadsheet filled in for one entity as a large text. Each row is keyed
 * by the main entity's id, the main entity's descriptor id and a content id. The unique constraint
 * allows a single row per key triple, and contentVersion is not part of that key. So versions of
 * the same content sit on that one row, not in separate rows. The key fields are shown read-only
 * in generated forms, and the content itself is kept out of them.
 */
package hu.pridatra.webdp.model.component.spreadsheet;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.NotEntityItem;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.common.BaseEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.envers.Audited;

/**
 * Egy entitás táblázatának tartalmát hordozza.
 */
@Entity
@Audited
@Table(name = "WDP_SPREADSHEET_CONTENT", uniqueConstraints = {
		@UniqueConstraint(name = "SPREADSHEET_UNIQUE_CONTENT", columnNames = {"main_id", "main_descr_id", "content_id"})})
@WebdpModule(value = "wdp", defaultLabel = "Táblázat kitöltés")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class SpreadsheetContent extends BaseEntity {

	// Up to 360 characters; one of the three unique-key columns.
	@EntityFieldType(fieldType = "StringField", defaultLabel = "Fő entitás id", editable = false)
	@Column(name = "main_id", length = 360, nullable = false)
	private String mainEntityId;

	// Shown through a business entity field but stored as a plain string id, not as a foreign key.
	@EntityFieldType(fieldType = "BusinessEntityField", defaultLabel = "Fő entitás leíró id", editable = false)
	@Column(name = "main_descr_id", nullable = false)
	private String mainEntityDescrId;

	/** A tartalom azonosítója. */
	@EntityFieldType(fieldType = "StringField", defaultLabel = "Tartalom azonosító", editable = false)
	@Column(name = "content_id", length = 360, nullable = false)
	private String contentId;

	/** A tartalom verziója. */
	@EntityFieldType(fieldType = "IntegerNumberField", defaultLabel = "Tartalom verzió", editable = false)
	@Column(name = "content_version", nullable = false)
	private Integer contentVersion;

	/** A komponens tartalmát tároló mező. */
	@NotEntityItem
	@Lob
	@Column(name = "content")
	private String content;

	public String getMainEntityId() {
		return mainEntityId;
	}

	public void setMainEntityId(String mainEntityId) {
		this.mainEntityId = mainEntityId;
	}

	public String getMainEntityDescrId() {
		return mainEntityDescrId;
	}

	public void setMainEntityDescrId(String mainEntityDescrId) {
		this.mainEntityDescrId = mainEntityDescrId;
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public Integer getContentVersion() {
		return contentVersion;
	}

	// Changing the version does not change the key, so saving updates the existing row for the
	// same triple.
	public void setContentVersion(Integer contentVersion) {
		this.contentVersion = contentVersion;
	}

	public String getContent() {
		return content;
	}

	// Held as a LOB column without a not-null rule, so unlike the key fields it may be null.
	public void setContent(String content) {
		this.content = content;
	}
}
