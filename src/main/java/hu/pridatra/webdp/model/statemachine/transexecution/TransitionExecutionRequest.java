/*
 * Carries what a state machine transition execution needs: a request type name, the business
 * entity descriptor id, and optional entity id, transition id, event id and function id. It also
 * holds an entity info that can be set after construction. The base class serves main-entity auto
 * transitions, and two nested subclasses fix the type to their own enum name and add the fields
 * their case needs. The constructors are protected, so code outside the package and outside
 * subclasses goes through TransitionExecutionRequestFactory. Each class overrides toString with
 * its own subset of fields.
 */
package hu.pridatra.webdp.model.statemachine.transexecution;

import hu.pridatra.webdp.model.event.IndirectEventInfo;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.util.Assert;

import java.io.Serializable;

public class TransitionExecutionRequest implements Serializable {

    /**
     * Stores the name() of a TransitionExecutionRequestType constant, such as
     * "CreateEntityTransition", rather than the enum value itself.
     */
    private final String type;

    private final Serializable entityId;

    private final String businessEntityDescriptorId;

    /**
     * The only mutable field of the base class; the factory fills it for main-entity auto
     * transitions right after construction.
     */
    private EntityInfo entityInfo;

    private final String transitionId;

    /**
     * Only for {@link TransitionExecutionRequestType#MainEntityAutoTransition}
     * requests - may be {@code null} for all other types!
     */
    private final Long eventId;

    /**
     * Null for requests built by createForMainEntityAutoTransition, which passes no function id.
     */
    private final Long functionId;

    /**
     * Only type and businessEntityDescriptorId are checked; entityId, transitionId, eventId and
     * functionId are stored as given and may be null.
     */
    protected TransitionExecutionRequest(String pType, Serializable pEntityId,
            String pBusinessEntityDescrId, String pTransitionId, Long pEventId, Long pFunctionId) {
        super();
        functionId = pFunctionId;
        Assert.notNull(pType, "type must be not null!");
        Assert.hasText(pBusinessEntityDescrId,
                "businessEntityDescriptorId is null or has zero length!");

        this.type = pType;
        this.entityId = pEntityId;
        this.businessEntityDescriptorId = pBusinessEntityDescrId;
        this.transitionId = pTransitionId;
        this.eventId = pEventId;
    }

    public String getType() {
        return type;
    }

    public Serializable getEntityId() {
        return entityId;
    }

    public String getBusinessEntityDescriptorId() {
        return businessEntityDescriptorId;
    }

    public String getTransitionId() {
        return transitionId;
    }

    public EntityInfo getEntityInfo() {
        return entityInfo;
    }

    public void setEntityInfo(EntityInfo pEntityInfo) {
        this.entityInfo = pEntityInfo;
    }

    public Long getEventId() {
        return eventId;
    }

    public Long getFunctionId() {
        return functionId;
    }

    /**
     * Reuses the inherited entityId and businessEntityDescriptorId for the parent entity and adds
     * the name of the parent's toOne association.
     */
    public static class ToOneRelatedEntityAutoTransitionExecutionRequest extends
            TransitionExecutionRequest {

        /**
         * Taken from pRelationFieldName and required to have text.
         */
        private final String associationName;

        protected ToOneRelatedEntityAutoTransitionExecutionRequest(Serializable pParentEntityId,
                String pParentBusinessEntityDescrId, String pRelationFieldName,
                String pTransitionId, Long pFunctionId) {
            // Passes the event id as null, and the check on the relation field name comes after
            // this call because the super call must come first.
            super(TransitionExecutionRequestType.ToOneRelatedEntityAutoTransition.name(),
                    pParentEntityId, pParentBusinessEntityDescrId, null, null, pFunctionId);
            Assert.hasText(pRelationFieldName, "associationName is null or has zero length!");
            this.associationName = pRelationFieldName;
        }

        public String getAssociationName() {
            return associationName;
        }

        /**
         * Leaves out transitionId, eventId and functionId.
         */
        @Override
        public String toString() {
            return this.getClass().getSimpleName() + "[type=" + getType() + ",entityId="
                    + getEntityId() + ",businessEntityDescriptorId="
                    + getBusinessEntityDescriptorId() + ",associationName=" + getAssociationName()
                    + "]";
        }
    }

    /**
     * Passes a null entityId to the base class, so the main entity is identified only through
     * mainEntityId and mainEntityDescriptorId.
     */
    public static class CreateEntityTransitionExecutionRequest extends TransitionExecutionRequest {

        private final String mainEntityDescriptorId;

        private final Serializable mainEntityId;

        private final String mainEntityRelationFieldName;

        private final String newEntityTargetFieldName;

        private final boolean refreshSourcePage;

        private IndirectEventInfo indirectEventInfo;

        /**
         * Besides the base checks, this requires a non-null mainEntityId and a non-empty
         * mainEntityDescriptorId and initialTransitionId; the two field names and
         * indirectEventInfo are not checked.
         */
        protected CreateEntityTransitionExecutionRequest(String pBusinessEntityDescrId,
                Serializable pMainEntityId, String pMainEntityDescriptorId,
                String pInitialTransitionId, String pMainEntityRelationFieldName,
                String pNewEntityTargetFieldName, boolean pRefreshSourcePage,
                IndirectEventInfo pIndirectEventInfo, Long pFunctionId) {
            super(TransitionExecutionRequestType.CreateEntityTransition.name(), null,
                    pBusinessEntityDescrId, pInitialTransitionId, null, pFunctionId);
            Assert.notNull(pMainEntityId, "mainEntityId is null!");
            Assert.hasText(pMainEntityDescriptorId,
                    "mainEntityDescriptorId is null or has zero length!");
            Assert.hasText(pInitialTransitionId,
                    "initialTransitionId is null or has zero length!");

            this.mainEntityId = pMainEntityId;
            this.mainEntityDescriptorId = pMainEntityDescriptorId;
            this.mainEntityRelationFieldName = pMainEntityRelationFieldName;
            this.newEntityTargetFieldName = pNewEntityTargetFieldName;
            this.refreshSourcePage = pRefreshSourcePage;
            this.indirectEventInfo = pIndirectEventInfo;
        }

        public Serializable getMainEntityId() {
            return mainEntityId;
        }

        public String getMainEntityDescriptorId() {
            return mainEntityDescriptorId;
        }

        public String getMainEntityRelationFieldName() {
            return mainEntityRelationFieldName;
        }

        public String getNewEntityTargetFieldName() {
            return newEntityTargetFieldName;
        }

        public boolean isRefreshSourcePage() {
            return refreshSourcePage;
        }

        public IndirectEventInfo getIndirectEventInfo() {
            return indirectEventInfo;
        }

        /**
         * Leaves out refreshSourcePage, transitionId and functionId.
         */
        @Override
        public String toString() {
            return this.getClass().getSimpleName() + "[type=" + getType() + ",entityId="
                    + getEntityId() + ",businessEntityDescriptorId="
                    + getBusinessEntityDescriptorId() + ",mainEntityId=" + getMainEntityId()
                    + ",mainEntityDescriptorId=" + getMainEntityDescriptorId()
                    + ",mainEntityRelationFieldName=" + getMainEntityRelationFieldName()
                    + ",newEntityTargetFieldName=" + getNewEntityTargetFieldName()
                    + ",indirectEventInfo=" + getIndirectEventInfo() + "]";
        }
    }

    /**
     * Prints only type, entityId and businessEntityDescriptorId; both subclasses override it to
     * add their own fields.
     */
    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[type=" + getType() + ",entityId="
                + getEntityId() + ",businessEntityDescriptorId="
                + getBusinessEntityDescriptorId() + "]";
    }
}
