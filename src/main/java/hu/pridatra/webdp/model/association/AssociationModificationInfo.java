/*
 * Serializable record of one round of changes to an association field of an owner entity: ids
 * added to and removed from the association, plus new and modified composite entities with their
 * EntityInfo maps. Everything except the owner's id is fixed in the constructor; the owner id is
 * filled in afterwards through its setter. The descriptor's reference name is derived on demand
 * through ModuleUtils.
 */
package hu.pridatra.webdp.model.association;

import hu.pridatra.webdp.model.annotation.ModuleUtils;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.statemachine.EntityInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssociationModificationInfo implements Serializable {

    private Object idOfOwnerEntity; // @OneToMany, @ManyToMany eseteben a tulaj

    /**
     * Id of the owner entity's association field descriptor; may be null.
     */
    private final String associationFieldDescriptorOfOwnerEntity;

    /**
     * Never null after construction; an empty list stands in for a null argument.
     */
    private final List<Serializable> addedEntityIds;

    private final List<Serializable> removedEntityIds;

    /**
     * Null when the constructor got null, so callers must null-check this and the other composite
     * lists and maps.
     */
    private final List<BusinessEntityHolder> newCompositeEntities;

    private final Map<BusinessEntityHolder, EntityInfo> newEntityInfos;

    private final List<BusinessEntityHolder> modifiedCompositeEntities;

    private final Map<BusinessEntityHolder, EntityInfo> modifiedEntityInfos;

    /**
     * The id lists are kept by reference, so later changes to the caller's list show here; the
     * composite lists and maps are shallow-copied, so adding to the caller's collection later has
     * no effect.
     */
    public AssociationModificationInfo(String associationFieldDescriptorOfOwnerEntity, List<Serializable> addedEntityIds, List<Serializable> removedEntityIds, List<BusinessEntityHolder> newCompositeEntities,
            List<BusinessEntityHolder> modifiedCompositeEntities, Map<BusinessEntityHolder, EntityInfo> newEntityInfos, Map<BusinessEntityHolder, EntityInfo> modifiedEntityInfos) {
        this.associationFieldDescriptorOfOwnerEntity = associationFieldDescriptorOfOwnerEntity;
        this.addedEntityIds = (addedEntityIds != null) ? addedEntityIds : new ArrayList<Serializable>();
        this.removedEntityIds = (removedEntityIds != null) ? removedEntityIds : new ArrayList<Serializable>();
        this.newCompositeEntities = (newCompositeEntities != null) ? new ArrayList<BusinessEntityHolder>(newCompositeEntities) : null;
        this.modifiedCompositeEntities = (modifiedCompositeEntities != null) ? new ArrayList<BusinessEntityHolder>(modifiedCompositeEntities) : null;
        this.newEntityInfos = (newEntityInfos != null) ? new HashMap<BusinessEntityHolder, EntityInfo>(newEntityInfos) : null;
        this.modifiedEntityInfos = (modifiedEntityInfos != null) ? new HashMap<BusinessEntityHolder, EntityInfo>(modifiedEntityInfos) : null;
    }

    public String getAssociationFieldDescriptorOfOwnerEntity() {
        return associationFieldDescriptorOfOwnerEntity;
    }

    /**
     * Final so subclasses cannot change how the name is derived; returns null when no descriptor
     * id was given, without calling ModuleUtils.
     */
    public final String getReferenceNameOfAssociationFieldDescriptorOfOwnerEntity() {
        String refName = null;
        if (associationFieldDescriptorOfOwnerEntity != null) {
            refName = ModuleUtils.getReferenceNameFromId(associationFieldDescriptorOfOwnerEntity);
        }
        return refName;
    }

    /**
     * Returned without copying, so callers see and can change the stored list.
     */
    public List<Serializable> getAddedEntityIds() {
        return addedEntityIds;
    }

    public List<Serializable> getRemovedEntityIds() {
        return removedEntityIds;
    }

    public List<BusinessEntityHolder> getNewCompositeEntities() {
        return newCompositeEntities;
    }

    public List<BusinessEntityHolder> getModifiedCompositeEntities() {
        return modifiedCompositeEntities;
    }

    public Object getIdOfOwnerEntity() {
        return idOfOwnerEntity;
    }

    /**
     * The only mutable field, set after construction.
     */
    public void setIdOfOwnerEntity(Object idOfOwnerEntity) {
        this.idOfOwnerEntity = idOfOwnerEntity;
    }

    public Map<BusinessEntityHolder, EntityInfo> getNewEntityInfos() {
        return newEntityInfos;
    }

    public Map<BusinessEntityHolder, EntityInfo> getModifiedEntityInfos() {
        return modifiedEntityInfos;
    }

    @Override
    public String toString() {
        // Omits the owner id and both EntityInfo maps.
        return "AssociationModificationInfo{" +
                "associationFieldDescriptorOfOwnerEntity='" + associationFieldDescriptorOfOwnerEntity + '\'' +
                ", addedEntityIds=" + addedEntityIds +
                ", removedEntityIds=" + removedEntityIds +
                ", newCompositeEntities=" + newCompositeEntities +
                ", modifiedCompositeEntities=" + modifiedCompositeEntities +
                '}';
    }
}
