/*
 * Static entry point for building transition execution requests, with one method per
 * TransitionExecutionRequestType value. Each method forwards its arguments to the matching
 * protected constructor, which performs the argument checks. The main-entity variant also sets the
 * entity info afterwards.
 */
package hu.pridatra.webdp.model.statemachine.transexecution;

import hu.pridatra.webdp.model.event.IndirectEventInfo;
import hu.pridatra.webdp.model.statemachine.EntityInfo;

import java.io.Serializable;

public final class TransitionExecutionRequestFactory {

    /**
     * Private so the class cannot be instantiated.
     */
    private TransitionExecutionRequestFactory() {
        super();
    }

    public static TransitionExecutionRequest createForMainEntityAutoTransition(
            Serializable pEntityId, String pBusinessEntityDescrId, EntityInfo pEntityInfo,
            Long pEventId, String pTransitionId) {
        // No function id is passed, so getFunctionId returns null for these requests.
        TransitionExecutionRequest req = new TransitionExecutionRequest(
                TransitionExecutionRequestType.MainEntityAutoTransition.name(), pEntityId,
                pBusinessEntityDescrId, pTransitionId, pEventId, null);
        // The constructor has no entity info parameter, so it is set here before the request is
        // returned.
        req.setEntityInfo(pEntityInfo);
        return req;
    }

    public static TransitionExecutionRequest.ToOneRelatedEntityAutoTransitionExecutionRequest createForToOneRelatedEntityAutoTransition(
            Serializable pParentEntityId, String pParentBusinessEntityDescrId,
            String pRelationFieldName, Long pFunctionId) {
        // Passes null as the transition id.
        TransitionExecutionRequest.ToOneRelatedEntityAutoTransitionExecutionRequest req = new TransitionExecutionRequest.ToOneRelatedEntityAutoTransitionExecutionRequest(
                pParentEntityId, pParentBusinessEntityDescrId, pRelationFieldName, null, pFunctionId);
        return req;
    }

    public static TransitionExecutionRequest.CreateEntityTransitionExecutionRequest createForCreateEntityTransition(
            String pBusinessEntityDescrId, Serializable pMainEntityId,
            String pMainEntityDescriptorId, String pInitialTransitionId,
            String pMainEntityRelationFieldName, String pNewEntityTargetFieldName,
            boolean pRefreshSourcePage, IndirectEventInfo pIndirectEventInfo, Long pFunctionId) {
        // All nine arguments are passed unchanged; the subclass constructor checks the main entity
        // id, its descriptor id and the initial transition id.
        TransitionExecutionRequest.CreateEntityTransitionExecutionRequest req = new TransitionExecutionRequest.CreateEntityTransitionExecutionRequest(
                pBusinessEntityDescrId, pMainEntityId, pMainEntityDescriptorId,
                pInitialTransitionId, pMainEntityRelationFieldName, pNewEntityTargetFieldName,
                pRefreshSourcePage, pIndirectEventInfo, pFunctionId);
        return req;
    }
}
