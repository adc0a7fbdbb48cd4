/*
 * Holds the outcome of an MVEL calculation: the entity, its entity info and the event go to the
 * base class through the constructor, while association modification info and a comment are
 * attached afterwards through setters. The entity info setter adds a non-null check on top of the
 * base behaviour.
 */
package hu.pridatra.webdp.api.ruleexecutor;

import hu.pridatra.webdp.api.evententity.EventBasedEntityWithInfo;
import hu.pridatra.webdp.model.association.AssociationModificationInfo;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.event.EventEntity;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.util.Assert;

import java.io.Serializable;
import java.util.List;

/**
 * MVEL számítás eredményének struktúrája.
 */
public class MvelCalculationResult<ID extends Serializable> extends EventBasedEntityWithInfo<ID> {

    /** Assocciáció módosítási információk */
    private List<AssociationModificationInfo> associationModificationInfo;
    /** Komment */
    private String comment;

    public MvelCalculationResult(BusinessEntityHolder<ID> entity, EntityInfo entityInfo, EventEntity event) {
        // All three arguments are handed to the base class as they are, and this constructor adds
        // no checks of its own.
        super(entity, entityInfo, event);
    }

    /**
     * Az MvelCalculationResult számára nem lehet null.
     */
    @Override
    public void setEntityInfo(EntityInfo entityInfo) {
        // The check runs before the base setter is called, because this result type requires
        // entity info to be present.
        Assert.notNull(entityInfo, "entityInfo must be not null!");
        super.setEntityInfo(entityInfo);
    }

    /**
     * @return the associationModificationInfo
     */
    public List<AssociationModificationInfo> getAssociationModificationInfo() {
        // This is null until the setter is called, since the constructor does not set it.
        return associationModificationInfo;
    }

    /**
     * @param associationModificationInfo the associationModificationInfo to set
     */
    public void setAssociationModificationInfo(List<AssociationModificationInfo> associationModificationInfo) {
        // The reference is stored as given, so later changes the caller makes to the same list are
        // visible through the getter.
        this.associationModificationInfo = associationModificationInfo;
    }

    /**
     * @return the comment
     */
    public String getComment() {
        // This is null until a comment has been set.
        return comment;
    }

    /**
     * @param comment the comment to set
     */
    public void setComment(String comment) {
        this.comment = comment;
    }
}
