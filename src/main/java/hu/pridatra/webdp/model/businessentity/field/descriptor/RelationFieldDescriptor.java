/*
 * Describes one relation field of a business entity: its multiplicity, its ownership kind, its
 * direction, the target entity, how it is presented and filtered, and its multiplicity bounds.
 * State lives in plain fields behind getters and setters. The derived predicates (isToOne,
 * isToMany, isComposite and the rest) read only relationType and relationKind, so they all return
 * false until those are set. copy() builds an independent instance holding every field of this
 * class, and equals and hashCode cover the same seventeen fields.
 */
package hu.pridatra.webdp.model.businessentity.field.descriptor;

import com.google.common.base.Objects;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

/**
 * <code>RelationFieldDescriptor</code> egy összekötődést ír le, tipikusan a <code>mappedBy</code> JPA annotációval
 * megjelölve a Java forráskódban.
 */
public class RelationFieldDescriptor extends ItemDescriptor {

	/**
	 * Fixed serialization version id; changing it makes previously serialized instances of this
	 * class fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Multiplicity of the relation; while it is null, every to-one and to-many predicate below
	 * returns false.
	 */
	private BusinessEntityRelationType relationType;
	/**
	 * Ownership kind; isComposite and isReference compare against it, so both are false while it
	 * is null.
	 */
	private BusinessEntityRelationKind relationKind;
	private RelationFieldType relationFieldType;
	private String orderByDescriptorItemId;
	private BusinessEntityRelationDirection relationDirection;
	/**
	 * Root target entity id. getTargetBusinessEntityId returns overriddenRelation instead whenever
	 * that is non-null.
	 */
	private String targetBusinessEntityId;
	private String targetDescriptorItemIds;
	/**
	 * When non-null, it takes the place of targetBusinessEntityId in getTargetBusinessEntityId.
	 * The root id stays readable through getTargetBusinessEntityRootId.
	 */
	private String overriddenRelation;
	private String targetMappedBy;
	private String selectorFilterId;
	private String entityTypeSelectorRuleName;
	private String customFilterString;
	/**
	 * Boxed so that null can mean no bound; equals compares both bounds null-safely.
	 */
	private Integer minMultiplicity;
	private Integer maxMultiplicity;
	private boolean hasJoinColumn;

	/**
	 * Creates a new descriptor and copies every field declared in this class through its setter,
	 * including the two flags declared further down. It reads targetBusinessEntityId from the
	 * field rather than the getter, so an override stays in overriddenRelation and is not folded
	 * into the root: root "A" with override "B" copies as root "A", override "B". The copied
	 * values are enums, strings, Integers and booleans, so a later change to one descriptor does
	 * not reach the other through these fields.
	 */
	@Override
	public RelationFieldDescriptor copy() {
		RelationFieldDescriptor desc = new RelationFieldDescriptor();
		desc.setCustomFilterString(customFilterString);
		desc.setHasJoinColumn(hasJoinColumn);
		desc.setMaxMultiplicity(maxMultiplicity);
		desc.setMinMultiplicity(minMultiplicity);
		desc.setRelationDirection(relationDirection);
		desc.setRelationKind(relationKind);
		desc.setRelationType(relationType);
		desc.setSelectorFilterId(selectorFilterId);
		desc.setEntityTypeSelectorRuleName(entityTypeSelectorRuleName);
		desc.setTargetBusinessEntityId(targetBusinessEntityId);
		desc.setTargetMappedBy(targetMappedBy);
		desc.setTargetDescriptorItemIds(targetDescriptorItemIds);
		desc.setRelationFieldType(relationFieldType);
		desc.setOrderByDescriptorItemId(orderByDescriptorItemId);
		desc.setOverriddenRelation(overriddenRelation);
		desc.setAllowAssociationHandling(allowAssociationHandling);
		desc.setAllowCreateButton(allowCreateButton);
		return desc;
	}

	/**
	 * Multiplicity of a relation. Each constant pairs a notation such as "1:N" with a
	 * universal-language id, and the static helpers split the four constants into a to-one pair
	 * and a to-many pair.
	 */
	@CodeListBasedEnum(univId = "wdp/multiplicityType") public enum BusinessEntityRelationType implements UniversalLanguageHolder {

		/**
		 * <code>ONE_TO_MANY</code> (`1:N`) egy-többhöz kapcsolat
		 */
		ONE_TO_MANY("1:N", "wdp/oneToMany"),

		/**
		 * <code>ONE_TO_ONE</code> (`1:1`) egy-egyhez kapcsolat
		 */
		ONE_TO_ONE("1:1", "wdp/oneToOne"),

		/**
		 * <code>MANY_TO_ONE</code> (`N:1`) több-egyhez kapcsolat
		 */
		MANY_TO_ONE("N:1", "wdp/manyToOne"),

		/**
		 * <code>MANY_TO_MANY</code> (`N:M`) több-többhöz kapcsolat
		 */
		MANY_TO_MANY("N:M", "wdp/manyToMany");

		/**
		 * Holds the notation ("1:N", "1:1", "N:1" or "N:M"). getName returns it, whereas
		 * Enum.name() returns the constant name, such as ONE_TO_MANY.
		 */
		private String name;

		private String univId;

		private BusinessEntityRelationType(String name, String univId) {
			this.name = name;
			this.univId = univId;
		}

		public String getName() {
			return name;
		}

		/**
		 * True for ONE_TO_MANY and MANY_TO_MANY. Calling equals on the constant makes a null
		 * argument return false instead of throwing.
		 */
		public static boolean isToManyRelationType(BusinessEntityRelationType relationType) {
			return ONE_TO_MANY.equals(relationType) || MANY_TO_MANY.equals(relationType);
		}

		/**
		 * Counterpart for ONE_TO_ONE and MANY_TO_ONE. Every non-null type falls into exactly one
		 * of the two groups, and null falls into neither.
		 */
		public static boolean isToOneRelationType(BusinessEntityRelationType relationType) {
			return ONE_TO_ONE.equals(relationType) || MANY_TO_ONE.equals(relationType);
		}

		@Override
		public String getUniversalLanguageId() {
			return univId;
		}
	}

	/**
	 * Ownership kind of the relation, with each constant mapped to its universal-language id.
	 */
	@CodeListBasedEnum(univId = "wdp/associationType") public enum BusinessEntityRelationKind implements UniversalLanguageHolder {
		/**
		 * Erős összekötődés, a kapcsolt entitás csak az őt birtokoló entitással együtt létezhet. Erre példa a <code>Person</code> és a <code>PersonState</code>
		 */
		COMPOSITION("wdp/composition"),

		/**
		 * Gyenge összekötődés, a kapcsolt entitás függetlenül tud létezni azt nem birtokló entitástól. Erre példa a <code>PersonStateType</code>
		 * és a <code>PersonState</code>
		 */
		REFERENCE("wdp/reference");

		private final String univId;

		private BusinessEntityRelationKind(String univId) {
			this.univId = univId;
		}

		@Override
		public String getUniversalLanguageId() {
			return univId;
		}
	}

	/**
	 * Unlike the two enums above, this one does not implement UniversalLanguageHolder; it exposes
	 * its id through getUnivId instead.
	 */
	public enum BusinessEntityRelationDirection {
		INCOMING("wdp/incoming"), OUTGOING("wdp/outgoing");

		private final String univId;

		private BusinessEntityRelationDirection(String univId) {
			this.univId = univId;
		}

		public String getUnivId() {
			return univId;
		}
	}

	/**
	 * Chooses between a list and a combo-box form of the relation field. Like the direction enum,
	 * it exposes its id through getUnivId.
	 */
	public enum RelationFieldType {
		LIST("wdp/relationFieldWithList"), COMBO_BOX("wdp/relationFieldWithComboBox");

		private final String univId;

		private RelationFieldType(String univId) {
			this.univId = univId;
		}

		public String getUnivId() {
			return univId;
		}
	}

	/**
	 * Both flags start true on a new instance. copy carries over their current values, and equals
	 * and hashCode include them.
	 */
	private boolean allowAssociationHandling = true;
	private boolean allowCreateButton = true;

	public BusinessEntityRelationType getRelationType() {
		return relationType;
	}

	public void setRelationType(BusinessEntityRelationType relationType) {
		this.relationType = relationType;
	}

	public BusinessEntityRelationKind getRelationKind() {
		return relationKind;
	}

	/**
	 * False while relationKind is null, as isComposite is, so a relation without a kind counts as
	 * neither.
	 */
	public boolean isReference() {
		return getRelationKind() == BusinessEntityRelationKind.REFERENCE;
	}

	/**
	 * Identity comparison on the enum; each of these four checks returns false while relationType
	 * is null.
	 */
	public boolean isOneToOne() {
		return getRelationType() == BusinessEntityRelationType.ONE_TO_ONE;
	}

	public boolean isManyToOne() {
		return getRelationType() == BusinessEntityRelationType.MANY_TO_ONE;
	}

	public boolean isOneToMany() {
		return getRelationType() == BusinessEntityRelationType.ONE_TO_MANY;
	}

	public boolean isManyToMany() {
		return getRelationType() == BusinessEntityRelationType.MANY_TO_MANY;
	}

	/**
	 * Delegates to the enum's grouping, so the to-one and to-many split is defined in one place.
	 */
	public boolean isToOne() {
		return BusinessEntityRelationType.isToOneRelationType(getRelationType());
	}

	public boolean isToMany() {
		return BusinessEntityRelationType.isToManyRelationType(getRelationType());
	}

	public void setRelationKind(BusinessEntityRelationKind relationKind) {
		this.relationKind = relationKind;
	}

	public RelationFieldType getRelationFieldType() {
		return relationFieldType;
	}

	public void setRelationFieldType(RelationFieldType relationFieldType) {
		this.relationFieldType = relationFieldType;
	}

	public String getOrderByDescriptorItemId() {
		return orderByDescriptorItemId;
	}

	public void setOrderByDescriptorItemId(String orderByDescriptorItemId) {
		this.orderByDescriptorItemId = orderByDescriptorItemId;
	}

	/**
	 * Returns the override when one is set, otherwise the root id. With root "Order", a null
	 * override gives "Order" and an override of "SpecialOrder" gives "SpecialOrder". The setter
	 * below writes only the root, so a get right after a set need not return the value just set.
	 */
	public String getTargetBusinessEntityId() {
		return overriddenRelation == null ? targetBusinessEntityId : overriddenRelation;
	}

	/**
	 * Returns the value stored by setTargetBusinessEntityId and ignores any override.
	 */
	public String getTargetBusinessEntityRootId() {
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

	public String getTargetMappedBy() {
		return targetMappedBy;
	}

	public void setTargetMappedBy(String targetMappedBy) {
		this.targetMappedBy = targetMappedBy;
	}

	public String getSelectorFilterId() {
		return selectorFilterId;
	}

	public void setSelectorFilterId(String selectorFilterId) {
		this.selectorFilterId = selectorFilterId;
	}

	public String getEntityTypeSelectorRuleName() {
		return entityTypeSelectorRuleName;
	}

	public void setEntityTypeSelectorRuleName(String entityTypeSelectorRuleName) {
		this.entityTypeSelectorRuleName = entityTypeSelectorRuleName;
	}

	public String getCustomFilterString() {
		return customFilterString;
	}

	public void setCustomFilterString(String customFilterString) {
		this.customFilterString = customFilterString;
	}

	public Integer getMaxMultiplicity() {
		return maxMultiplicity;
	}

	public void setMaxMultiplicity(Integer maxMultiplicity) {
		this.maxMultiplicity = maxMultiplicity;
	}

	public Integer getMinMultiplicity() {
		return minMultiplicity;
	}

	public void setMinMultiplicity(Integer minMultiplicity) {
		this.minMultiplicity = minMultiplicity;
	}

	public BusinessEntityRelationDirection getRelationDirection() {
		return relationDirection;
	}

	public void setRelationDirection(BusinessEntityRelationDirection relationDirection) {
		this.relationDirection = relationDirection;
	}

	public boolean isHasJoinColumn() {
		return hasJoinColumn;
	}

	public void setHasJoinColumn(boolean hasJoinColumn) {
		this.hasJoinColumn = hasJoinColumn;
	}

	public String getOverriddenRelation() {
		return overriddenRelation;
	}

	public void setOverriddenRelation(String overriddenRelation) {
		this.overriddenRelation = overriddenRelation;
	}

	public boolean isAllowAssociationHandling() {
		return allowAssociationHandling;
	}

	public void setAllowAssociationHandling(boolean allowAssociationHandling) {
		this.allowAssociationHandling = allowAssociationHandling;
	}

	public boolean isAllowCreateButton() {
		return allowCreateButton;
	}

	public void setAllowCreateButton(boolean allowCreateButton) {
		this.allowCreateButton = allowCreateButton;
	}

	/**
	 * True only for COMPOSITION; a null relationKind gives false.
	 */
	public boolean isComposite() {
		return relationKind == BusinessEntityRelationKind.COMPOSITION;
	}

	/**
	 * Equal only to an object of exactly this runtime class whose seventeen fields declared here
	 * all match. Enums are compared by identity, and the nullable strings and Integers through
	 * Guava's null-safe Objects.equal. Inherited state takes no part in the comparison.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		RelationFieldDescriptor that = (RelationFieldDescriptor) o;
		return hasJoinColumn == that.hasJoinColumn
				&& allowAssociationHandling == that.allowAssociationHandling
				&& allowCreateButton == that.allowCreateButton
				&& relationType == that.relationType
				&& relationKind == that.relationKind
				&& relationFieldType == that.relationFieldType
				&& Objects.equal(orderByDescriptorItemId, that.orderByDescriptorItemId)
				&& relationDirection == that.relationDirection
				&& Objects.equal(targetBusinessEntityId, that.targetBusinessEntityId)
				&& Objects.equal(targetDescriptorItemIds, that.targetDescriptorItemIds)
				&& Objects.equal(overriddenRelation, that.overriddenRelation)
				&& Objects.equal(targetMappedBy, that.targetMappedBy)
				&& Objects.equal(selectorFilterId, that.selectorFilterId)
				&& Objects.equal(entityTypeSelectorRuleName, that.entityTypeSelectorRuleName)
				&& Objects.equal(customFilterString, that.customFilterString)
				&& Objects.equal(minMultiplicity, that.minMultiplicity)
				&& Objects.equal(maxMultiplicity, that.maxMultiplicity);
	}

	/**
	 * Hashes the same seventeen fields that equals compares, so equal descriptors get equal hash
	 * codes.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(relationType, relationKind, relationFieldType, orderByDescriptorItemId, relationDirection,
								targetBusinessEntityId, targetDescriptorItemIds, overriddenRelation, targetMappedBy,
								selectorFilterId, entityTypeSelectorRuleName, customFilterString, minMultiplicity,
								maxMultiplicity, hasJoinColumn, allowAssociationHandling, allowCreateButton);
	}
}
