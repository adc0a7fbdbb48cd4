/*
 * Field that points to another business entity. It keeps its own name, caption and hint ids, which
 * replace the base values taken from fieldName and the configuration. Attaching a configuration
 * whose item has a relation descriptor fills in the target entity, target descriptor items, filter
 * and relation type. The target attribute name and design mode are set only through their setters.
 */
package hu.pridatra.webdp.model.visualelement.field;

import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.VisualFieldConfiguration;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.util.StringUtils;

public class VisualJumper extends VisualField {

	/**
	 * Returned by getName in place of the base fieldName, so VisualField.equals still compares
	 * fieldName, not this.
	 */
	private String name;
	private String captionUnivId;
	private String descriptionUnivId;
	private String targetAttributeName;
	private String targetBusinessEntityId;
	private String targetDescriptorItemIds;
	/**
	 * Kept when the descriptor's custom filter is empty, so a filter set earlier survives a
	 * reconfiguration.
	 */
	private String filter;
	private RelationFieldDescriptor.RelationFieldType relationFieldType;
	private boolean designMode = false;
	
	public String getTargetAttributeName() {
		return targetAttributeName;
	}

	public void setTargetAttributeName(String targetAttributeName) {
		this.targetAttributeName = targetAttributeName;
	}

	public String getTargetBusinessEntityId() {
		return targetBusinessEntityId;
	}

	public void setTargetBusinessEntityId(String targetBusinessEntityId) {
		this.targetBusinessEntityId = targetBusinessEntityId;
	}

	public String getTargetDescriptorItemIds() {
		return targetDescriptorItemIds;
	}

	public void setTargetDescriptorItemIds(String targetDescriptorItemIds) {
		this.targetDescriptorItemIds = targetDescriptorItemIds;
	}

	public RelationFieldDescriptor.RelationFieldType getRelationFieldType() {
		return relationFieldType;
	}

	public void setRelationFieldType(RelationFieldDescriptor.RelationFieldType relationFieldType) {
		this.relationFieldType = relationFieldType;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public boolean getDesignMode() {
		return designMode;
	}

	public void setDesignMode(boolean designMode) {
		this.designMode = designMode;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getCaptionUnivId() {
		return captionUnivId;
	}

	@Override
	public String getDescriptionUnivId() {
		return descriptionUnivId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCaptionUnivId(String captionUnivId) {
		this.captionUnivId = captionUnivId;
	}

	public void setDescriptionUnivId(String descriptionUnivId) {
		this.descriptionUnivId = descriptionUnivId;
	}

	@Override
	public void setVisualFieldConfiguration(VisualFieldConfiguration visualFieldConfiguration) {
		// The base call runs first, so the name and preview flag are synced before the relation
		// target is read.
		super.setVisualFieldConfiguration(visualFieldConfiguration);
		// In case of Jumper it may have also a target
		if (visualFieldConfiguration != null
				&& visualFieldConfiguration.getConfig() instanceof BusinessEntityDescriptorItem) {
			BusinessEntityDescriptorItem item = (BusinessEntityDescriptorItem) visualFieldConfiguration.getConfig();
			// Items without a relation descriptor leave every target field as it was.
			if (item.getDescriptor() instanceof RelationFieldDescriptor) {
				RelationFieldDescriptor descriptor = (RelationFieldDescriptor) item.getDescriptor();
				this.targetBusinessEntityId = descriptor.getTargetBusinessEntityId();
				this.targetDescriptorItemIds = descriptor.getTargetDescriptorItemIds();
				if (StringUtils.isNotEmpty(descriptor.getCustomFilterString())) {
					this.filter = descriptor.getCustomFilterString();
				}
				// A missing relation type falls back to LIST.
				this.relationFieldType = descriptor.getRelationFieldType() != null 
					? descriptor.getRelationFieldType()
					: RelationFieldDescriptor.RelationFieldType.LIST;
			}
		}
	}
}
