/*
 * Base of every field element in a visual layout. It holds the field's identity (descriptor id
 * plus field name) and grid settings such as column mode, sort, sort priority and footer
 * operation. An attached VisualFieldConfiguration supplies the caption and hint ids and the static
 * flag. Attaching one overwrites the field name and preview flag, so a name set before it is lost.
 * The element iterates as a single item.
 */
package hu.pridatra.webdp.model.visualelement.field;

import com.google.common.collect.Iterators;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.VisualFieldConfiguration;
import hu.pridatra.webdp.model.common.GridSort;
import hu.pridatra.webdp.model.visualelement.VisualElement;

import java.util.Iterator;

public abstract class VisualField implements VisualElement {

	/**
	 * Together with fieldName, this forms the identity used by equals and hashCode.
	 */
	private String entityDescriptorId;
	private String fieldName;
	private String fieldUnivName;
	private Boolean linkField;
	private Boolean quickEdit;
	private Boolean sortableField;
	private Boolean previewEnabled = Boolean.FALSE;
	private ColumnDisplayMode columnDisplayMode;
	private GridSort gridSort;
	private Integer gridSortPriority;
	private String gridFooterOperationName;
	/**
	 * XStream skips this field, so after deserialization it is null: caption and hint ids return
	 * null and isStaticField is false until a configuration is attached again.
	 */
	@XStreamOmitField
	private VisualFieldConfiguration visualFieldConfiguration;

	public String getEntityDescriptorId() {
		return entityDescriptorId;
	}

	public void setEntityDescriptorId(String entityDescriptorId) {
		this.entityDescriptorId = entityDescriptorId;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * Only the descriptor id and field name count, matching equals. With both null the result is
	 * 31*(31*1+0)+0 = 961.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((entityDescriptorId == null) ? 0 : entityDescriptorId.hashCode());
		result = prime * result + ((fieldName == null) ? 0 : fieldName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The instanceof check lets different subclasses, such as a date field and a text field,
		// compare equal when their ids and names match.
		if (!(obj instanceof VisualField))
			return false;
		VisualField other = (VisualField) obj;
		if (entityDescriptorId == null) {
			if (other.entityDescriptorId != null)
				return false;
		}
		else if (!entityDescriptorId.equals(other.entityDescriptorId)) {
			return false;
		}
		if (fieldName == null) {
			if (other.fieldName != null)
				return false;
		}
		else if (!fieldName.equals(other.fieldName)) {
			return false;
		}
		return true;
	}

	public VisualFieldConfiguration getVisualFieldConfiguration() {
		return visualFieldConfiguration;
	}

	/**
	 * Copies the name and preview flag from the configuration. Passing null detaches it but keeps
	 * the previously copied name and preview flag.
	 */
	public void setVisualFieldConfiguration(VisualFieldConfiguration visualFieldConfiguration) {
		this.visualFieldConfiguration = visualFieldConfiguration;
		if (visualFieldConfiguration != null) {
			// Latest synchronization
			setFieldName(visualFieldConfiguration.getFieldName());
			setPreviewEnabled(visualFieldConfiguration.getPreviewEnabled());
		}
	}

	/**
	 * In the base class this returns the same value as getCaptionUnivId.
	 */
	public String getUniversalLanguageId() {
		return visualFieldConfiguration == null 
			? null 
			: visualFieldConfiguration.getDisplayNameUniv();
	}

	@Override
	public String getName() {
		return fieldName;
	}

	public String getFieldUnivName() {
		return fieldUnivName;
	}

	public void setFieldUnivName(String fieldUnivName) {
		this.fieldUnivName = fieldUnivName;
	}

	@Override
	public String getCaptionUnivId() {
		return visualFieldConfiguration == null 
			? null
			: visualFieldConfiguration.getDisplayNameUniv();
	}

	@Override
	public String getDescriptionUnivId() {
		return visualFieldConfiguration == null 
			? null
			: visualFieldConfiguration.getHintUniv();
	}

	public Boolean isLinkField() {
		return linkField;
	}

	public void setLinkField(Boolean linkField) {
		this.linkField = linkField;
	}

	/**
	 * Stores FALSE on first read, so this never returns null.
	 */
	public Boolean isQuickEdit() {
		if (quickEdit == null) {
			quickEdit = Boolean.FALSE;
		}
		return quickEdit;
	}

	public void setQuickEdit(Boolean quickEdit) {
		this.quickEdit = quickEdit;
	}

	/**
	 * Only static fields default to TRUE, and that default is stored. A non-static field that was
	 * never set returns null.
	 */
	public Boolean isSortableField() {
		if (sortableField == null && isStaticField()) {
			sortableField = Boolean.TRUE;
		}
		return sortableField;
	}

	public void setSortableField(Boolean sortableField) {
		this.sortableField = sortableField;
	}

	/**
	 * A null flag reads as false. The configuration sync may store null, so this collapses it.
	 */
	public Boolean getPreviewEnabled() {
		return Boolean.TRUE.equals(previewEnabled);
	}

	public void setPreviewEnabled(Boolean previewEnabled) {
		this.previewEnabled = previewEnabled;
	}

	public GridSort getGridSort() {
		return gridSort;
	}

	public void setGridSort(GridSort gridSort) {
		this.gridSort = gridSort;
	}

	public Integer getGridSortPriority() {
		return gridSortPriority;
	}

	public void setGridSortPriority(Integer gridSortPriority) {
		this.gridSortPriority = gridSortPriority;
	}

	public String getGridFooterOperationName() {
		return gridFooterOperationName;
	}

	public void setGridFooterOperationName(String gridFooterOperationName) {
		this.gridFooterOperationName = gridFooterOperationName;
	}

	public ColumnDisplayMode getColumnDisplayMode() {
		return columnDisplayMode;
	}

	public void setColumnDisplayMode(ColumnDisplayMode columnDisplayMode) {
		this.columnDisplayMode = columnDisplayMode;
	}

	/**
	 * A dotted name marks a relation path: "partner.name" gives true, while "name" or null give
	 * false.
	 */
	public boolean isRelationField() {
		return fieldName != null ? fieldName.contains(".") : false;
	}

	public boolean isStaticField() {
		return visualFieldConfiguration != null
			&& visualFieldConfiguration.getBaseConfig() != null
			&& BusinessEntityDescriptorItem.BusinessEntityItemType.STATIC.equals(visualFieldConfiguration.getBaseConfig().getType());
	}

	/**
	 * A field is a leaf, so iteration yields only this element.
	 */
	@Override
	public Iterator<VisualElement> iterator() {
		return Iterators.<VisualElement>singletonIterator(this);
	}
}
