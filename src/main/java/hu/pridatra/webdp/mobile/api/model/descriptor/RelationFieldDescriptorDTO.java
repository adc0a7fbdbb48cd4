/*
 * Describes a relation field linking one business entity to another: its cardinality, composition
 * or reference kind, direction, target entity and items, filters, multiplicity bounds and UI flags
 * such as list versus combo box. The class has getters only. The seventeen-argument constructor is
 * the only way to set values, and the no-argument one leaves everything null or false.
 */
package hu.pridatra.webdp.mobile.api.model.descriptor;

public class RelationFieldDescriptorDTO extends ItemDescriptorDTO {

    /**
     * Four cardinalities; the constructor does not check them against the minimum and maximum
     * multiplicity.
     */
    public enum BusinessEntityRelationType {
        ONE_TO_MANY, ONE_TO_ONE, MANY_TO_ONE, MANY_TO_MANY
    }

    public enum BusinessEntityRelationKind {
        COMPOSITION, REFERENCE
    }

    public enum BusinessEntityRelationDirection {
        INCOMING, OUTGOING
    }

    /**
     * Chooses list or combo box presentation, set independently of relationType in this class.
     */
    public enum RelationFieldType {
        LIST, COMBO_BOX
    }

    private BusinessEntityRelationType relationType;

    private BusinessEntityRelationKind relationKind;

    private RelationFieldType relationFieldType;

    /**
     * Names an item by id only; this class does not resolve it.
     */
    private String orderByDescriptorItemId;

    private BusinessEntityRelationDirection relationDirection;

    private String targetBusinessEntityId;

    /**
     * Held as one String despite the plural name; this class neither splits nor checks it.
     */
    private String targetDescriptorItemIds;

    private String overriddenRelation;

    private String targetMappedBy;

    private String selectorFilterId;

    private String entityTypeSelectorRuleName;

    private String customFilterString;

    /**
     * Boxed bounds: null is kept as null, and nothing here checks that the minimum does not exceed
     * the maximum.
     */
    private Integer minMultiplicity;

    private Integer maxMultiplicity;

    private boolean hasJoinColumn;

    private boolean allowAssociationHandling;

    private boolean allowCreateButton;

    public RelationFieldDescriptorDTO() {
    }

    /**
     * Arguments are positional and many share a type: there are seven Strings from
     * targetBusinessEntityId to customFilterString, two Integers, then three booleans. Swapping
     * two of them still compiles and silently stores values in the wrong fields, so call sites
     * must keep this exact order.
     */
    public RelationFieldDescriptorDTO(BusinessEntityRelationType relationType,
            BusinessEntityRelationKind relationKind,
            RelationFieldType relationFieldType,
            String orderByDescriptorItemId,
            BusinessEntityRelationDirection relationDirection,
            String targetBusinessEntityId,
            String targetDescriptorItemIds,
            String overriddenRelation,
            String targetMappedBy,
            String selectorFilterId,
            String entityTypeSelectorRuleName,
            String customFilterString,
            Integer minMultiplicity,
            Integer maxMultiplicity,
            boolean hasJoinColumn,
            boolean allowAssociationHandling,
            boolean allowCreateButton) {
        this.relationType = relationType;
        this.relationKind = relationKind;
        this.relationFieldType = relationFieldType;
        this.orderByDescriptorItemId = orderByDescriptorItemId;
        this.relationDirection = relationDirection;
        this.targetBusinessEntityId = targetBusinessEntityId;
        this.targetDescriptorItemIds = targetDescriptorItemIds;
        this.overriddenRelation = overriddenRelation;
        this.targetMappedBy = targetMappedBy;
        this.selectorFilterId = selectorFilterId;
        this.entityTypeSelectorRuleName = entityTypeSelectorRuleName;
        this.customFilterString = customFilterString;
        this.minMultiplicity = minMultiplicity;
        this.maxMultiplicity = maxMultiplicity;
        this.hasJoinColumn = hasJoinColumn;
        this.allowAssociationHandling = allowAssociationHandling;
        this.allowCreateButton = allowCreateButton;
    }

    public BusinessEntityRelationType getRelationType() {
        return relationType;
    }

    public BusinessEntityRelationKind getRelationKind() {
        return relationKind;
    }

    public RelationFieldType getRelationFieldType() {
        return relationFieldType;
    }

    public String getOrderByDescriptorItemId() {
        return orderByDescriptorItemId;
    }

    public BusinessEntityRelationDirection getRelationDirection() {
        return relationDirection;
    }

    public String getTargetBusinessEntityId() {
        return targetBusinessEntityId;
    }

    public String getTargetDescriptorItemIds() {
        return targetDescriptorItemIds;
    }

    public String getOverriddenRelation() {
        return overriddenRelation;
    }

    public String getTargetMappedBy() {
        return targetMappedBy;
    }

    public String getSelectorFilterId() {
        return selectorFilterId;
    }

    public String getEntityTypeSelectorRuleName() {
        return entityTypeSelectorRuleName;
    }

    public String getCustomFilterString() {
        return customFilterString;
    }

    public Integer getMinMultiplicity() {
        return minMultiplicity;
    }

    public Integer getMaxMultiplicity() {
        return maxMultiplicity;
    }

    /**
     * The getter follows the boolean bean convention on a field already named hasJoinColumn, so
     * the bean property is hasJoinColumn.
     */
    public boolean isHasJoinColumn() {
        return hasJoinColumn;
    }

    public boolean isAllowAssociationHandling() {
        return allowAssociationHandling;
    }

    public boolean isAllowCreateButton() {
        return allowCreateButton;
    }
}
