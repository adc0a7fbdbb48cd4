/*
 * Mutable serializable holder for one relation between two business entities: its id, name,
 * free-text type, kind and direction, whether it was overwritten, the names of the associated
 * entity and of the entity holding the association, and the associated entity's descriptor.
 */
package hu.pridatra.webdp.model.entitygraph;

import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;

import java.io.Serializable;

/**
 * All fields start null except relationOverwritten, which starts false; the setters do no checks.
 */
public class EntityGraphData implements Serializable {

    /**
     * Equality is not overridden, so two instances with the same id are still distinct to equals
     * and to hash-based collections.
     */
    private String id;

    private String relationName;

    /**
     * A plain string stored apart from relationKind; nothing here keeps the two consistent, so
     * setting one leaves the other unchanged.
     */
    private String relationType;

    /**
     * A primitive, so unlike every other field it can never be null.
     */
    private boolean relationOverwritten;
    /**
     * Relációk irány információit hordozó property.
     */
    private RelationFieldDescriptor.BusinessEntityRelationDirection relationDirection;
    /**
     * Relációk típus információit hordozó property.
     */
    private RelationFieldDescriptor.BusinessEntityRelationKind relationKind;
    /**
     * Kapcsolódó entitásra mutató kulcs
     */
    private String associatedEntityName;

    /**
     * Az asszociációt tartalmazó entitás neve.
     */
    private String associationHolderEntityName;

    /**
     * Not transient, so serializing this object also serializes the descriptor.
     */
    private BusinessEntityDescriptor associatedEntityDescriptor;

    public String getRelationName() {
        return relationName;
    }

    public void setRelationName(String relationName) {
        this.relationName = relationName;
    }

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public RelationFieldDescriptor.BusinessEntityRelationKind getRelationKind() {
        return relationKind;
    }

    public void setRelationKind(RelationFieldDescriptor.BusinessEntityRelationKind relationKind) {
        this.relationKind = relationKind;
    }

    public String getAssociatedEntityName() {
        return associatedEntityName;
    }

    public void setAssociatedEntityName(String associatedEntityName) {
        this.associatedEntityName = associatedEntityName;
    }

    public String getAssociationHolderEntityName() {
        return associationHolderEntityName;
    }

    public void setAssociationHolderEntityName(String associationHolderEntityName) {
        this.associationHolderEntityName = associationHolderEntityName;
    }

    public BusinessEntityDescriptor getAssociatedEntityDescriptor() {
        return associatedEntityDescriptor;
    }

    /**
     * Stores the given reference itself, so later changes to that descriptor object are seen
     * through the getter and are written when this object is serialized.
     */
    public void setAssociatedEntityDescriptor(BusinessEntityDescriptor associatedEntityDescriptor) {
        this.associatedEntityDescriptor = associatedEntityDescriptor;
    }

    public RelationFieldDescriptor.BusinessEntityRelationDirection getRelationDirection() {
        return relationDirection;
    }

    /**
     * Enum constants serialize by name, so the direction comes back as the same constant after
     * deserialization.
     */
    public void setRelationDirection(RelationFieldDescriptor.BusinessEntityRelationDirection relationDirection) {
        this.relationDirection = relationDirection;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The is-prefix follows the JavaBeans boolean convention, so bean-based tools see this as the
     * property relationOverwritten.
     */
    public boolean isRelationOverwritten() {
        return relationOverwritten;
    }

    public void setRelationOverwritten(boolean relationOverwritten) {
        this.relationOverwritten = relationOverwritten;
    }

}
