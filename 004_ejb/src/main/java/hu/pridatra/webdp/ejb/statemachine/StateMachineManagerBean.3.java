package hu.pridatra.webdp.ejb.statemachine;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessentity.BusinessEntityUtils;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.evententity.EventEntityManager;
import hu.pridatra.webdp.api.evententity.EventEntityUtil;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.statemachine.StateMachineManagerRemote;
import hu.pridatra.webdp.api.statemachine.TransitionExecutionContext;
import hu.pridatra.webdp.ejb.businessmethod.BaseSaveMethod;
import hu.pridatra.webdp.ejb.businessmethod.DefaultBaseSaveMethod;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.association.AssociationModificationInfo;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.event.EventDescriptor;
import hu.pridatra.webdp.model.event.EventEntity;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.model.statemachine.EntityWithInfo;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.pridatra.webdp.model.statemachine.config.Function;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.CommonCodebaseReflectionUtils;
import hu.pridatra.webdp.util.ReflectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.inject.Inject;

/**
 * Stateless session bean exposed through both a local and a remote view.
 */
@Stateless
@Local(StateMachineManager.class)
@Remote(StateMachineManagerRemote.class)
public class StateMachineManagerBean implements StateMachineManager {

    
    @EJB
    BusinessEntityManager businessEntityManager;
 
    @EJB
    FieldTypeProviderManager fieldTypeProviderManager;
    
    @EJB
    CrudManager crudManager;
    
    @EJB
    EventEntityManager eventEntityManager;
    
    @Inject
    MergeHelper mergeHelper;

    
    private void finishEventStarterTransition(EventEntity eventEntity, StateMachineTransitionInstance parentTransInstance, TransitionExecutionContext parentContext) {
        // kikeressuk az event starter allapotgepet
        StateMachine eventStarterSM = getStateMachine(eventEntity.getMainEntityDescrId(), null);
        StateMachineTransition eventStarterTransition = eventStarterSM.getTransition(eventEntity.getEventStarterTransition());
        Long userId = parentContext.getUserId();

        boolean isInitialEvent = false;
        AuditedEntity mainEntity;                        // az esemenyentitassal relaciban levo fo entitas
        if (eventEntity.getMainEntityId() != null) {     // ha letezik az entitas
            // betoltjuk
            mainEntity = businessEntityManager.getEntityByDescriptorAndId(eventEntity.getMainEntityDescrId(), eventEntity.getMainEntityId());
        } else if (EventEntityUtil.isInitialEvent(eventEntity)) { // ha letrehozo esemenyunk van (initial event), de meg nem jott letre az erintett entitas, akkor ideiglenes objektumot hozunk letre
                    isInitialEvent = true;
                    // The entity does not exist yet, so a new unsaved instance of its type is
                    // created.
                    mainEntity = (AuditedEntity) BusinessEntityUtils.instantiateEntity(businessEntityManager.getBusinessEntityById(eventEntity.getMainEntityDescrId()));
        } else {
            // Without a main entity id, only an initial event may proceed.
            throw new IllegalStateException("eventEntity.getMainEntityId() must be not null!");
        }

        // Only direct events write the event's data into the entity and merge it. Other events
        // only change the state or delete.
        if (EventDescriptor.EventType.DIRECT == eventEntity.getEventDescriptor().getType()) { // direkt esemenynel frissitjuk az entitast
            // frissitjuk az entitast
            EntityWithInfo<?> updatedData = eventEntityManager.updateWithEvent(mainEntity, null, eventEntity);
            mainEntity = (AuditedEntity) updatedData.getEntity();
            // beallitjuk az allapotot
            mainEntity.setState(eventStarterTransition.getFinalNode().getId());
            mainEntity.setLastTransition(eventStarterTransition.getId());

            EntityInfo mainEntityInfo = updatedData.getEntityInfo();
            // Taken before the merge so it reflects the entity before this event's changes. It is
            // null for an initial event, which has no stored entity yet.
            final AuditedEntity entityBeforeSave = (eventEntity.getMainEntityId() != null) ? getOldEntity(mainEntity.getId(), mainEntity.getBusinessEntityDescriptorId(), mainEntityInfo, userId) : null;
            EntityWithInfo merged = mergeHelper.mergeEntity(mainEntity, mainEntityInfo, eventEntity.getId());
            // The merge may return another instance, so later steps must use the returned entity
            // and info.
            mainEntity = (AuditedEntity) merged.getEntity();
            mainEntityInfo = merged.getEntityInfo();

            // A newly created entity gets its id only from the merge, so the event is linked to it
            // and saved only now. eventEntity then refers to the saved copy.
            if (isInitialEvent) {
                eventEntity.setMainEntityId(mainEntity.getId().toString());
                MethodExecutionContext mec = new MethodExecutionContext(userId);
                eventEntity = crudManager.save(eventEntity, mec);
            }

            TransitionExecutionContext tec = parentContext.copy(mainEntity.getBusinessEntityDescriptorId(),
                    mainEntity.getId().toString(), eventStarterTransition.getId(), null, null, true, true, parentContext.isNewTransactionEnabled(), parentContext.isExecutedFromJob());
            tec.setEntityBeforeSave(entityBeforeSave);
            // Order matters here. The entity and its associated entities are deleted first, then
            // the first transaction's functions without the save step run, then each later
            // transaction.
            if (eventStarterTransition.isDeleteTransition()) {
                StateMachineTransitionInstance ti = new StateMachineTransitionInstance(mainEntity, eventStarterSM.getStatMachineEntityId(),
                        eventStarterTransition.getId(), userId);
                ti.setEntityInfo(mainEntityInfo);
                deleteEntityAndAssociatedEntities(ti, tec);

                if (eventStarterTransition.getConfiguration() != null) {
                    // a delete tranzakcio fuggvenyei:
                    executeTransaction(getFunctionsAfterDeleteInFirstTransaction(ti), ti, tec, false);
                    // delete-hez kapcsolodo kovetkezo tranzakciok:
                    List<List<Function>> transactionsAfterFirstTransaction = getTransactionsAfterFirstTransaction(
                            eventStarterTransition.getConfiguration().getPostFunctions());
                    executeTransactions(transactionsAfterFirstTransaction, ti, tec);
                }
                // Reports produced by the event starter transition are passed up to the parent
                // transition instance.
                parentTransInstance.getGeneratedReports().addAll(ti.getGeneratedReports());
            } else if (eventStarterTransition.getConfiguration() == null) { // ha nincs configuration, akkor sima save-vel mentjuk az entitast
                MethodExecutionContext mec = new MethodExecutionContext(userId, tec);
                mec.setEntityInfo(mainEntityInfo);
                BaseSaveMethod<AuditedEntity<Serializable>, AuditedEntity<Serializable>> saveMethod
                        = new DefaultBaseSaveMethod<AuditedEntity<Serializable>, AuditedEntity<Serializable>>("");
                saveMethod.setExecutionContext(mec);
                saveMethod.execute(mainEntity);
            } else {
                StateMachineTransitionInstance ti = new StateMachineTransitionInstance(mainEntity, eventStarterSM.getStatMachineEntityId(),
                        eventStarterTransition.getId(), userId);
                ti.setEntityInfo(mainEntityInfo);
                // Only the first transaction's functions from the save function on run here. Later
                // transaction groups are not executed in this branch.
                executeTransaction(getSaveAndRemainingFunctionsInFirstTransaction(ti), ti, tec, false);

                parentTransInstance.getGeneratedReports().addAll(ti.getGeneratedReports());
            }
        } else {
            if (eventStarterTransition.isDeleteTransition()) {
                StateMachineTransitionInstance ti = new StateMachineTransitionInstance(mainEntity, eventStarterSM.getStatMachineEntityId(),
                        eventStarterTransition.getId(), userId);
                TransitionExecutionContext tec = parentContext.copy(mainEntity.getBusinessEntityDescriptorId(),
                        mainEntity.getId().toString(), eventStarterTransition.getId(), null, null, true, true, parentContext.isNewTransactionEnabled(), parentContext.isExecutedFromJob());
                deleteEntityAndAssociatedEntities(ti, tec);

                if (eventStarterTransition.getConfiguration() != null) {
                    // a delete tranzakcio fuggvenyei:
                    executeTransaction(getFunctionsAfterDeleteInFirstTransaction(ti), ti, tec, false);
                    // delete-hez kapcsolodo kovetkezo tranzakciok:
                    List<List<Function>> transactionsAfterFirstTransaction = getTransactionsAfterFirstTransaction(
                            eventStarterTransition.getConfiguration().getPostFunctions());
                    executeTransactions(transactionsAfterFirstTransaction, ti, tec);
                }
                parentTransInstance.getGeneratedReports().addAll(ti.getGeneratedReports());
            } else {
                // beallitjuk az allapotot
                mainEntity.setState(eventStarterTransition.getFinalNode().getId());
                mainEntity.setLastTransition(eventStarterTransition.getId());
                
                // az event starter allapotgep vegere erve lefuttatjuk az allapotgeppel egyutt kapott post functiokat
                TransitionExecutionContext tec = parentContext.copy(mainEntity.getBusinessEntityDescriptorId(),
                        mainEntity.getId().toString(), eventStarterTransition.getId(), null, null, true, true, parentContext.isNewTransactionEnabled(), parentContext.isExecutedFromJob());
                StateMachineTransitionInstance ti = new StateMachineTransitionInstance(mainEntity, eventStarterSM.getStatMachineEntityId(),
                        eventStarterTransition.getId(), userId);
                // No event update happened, so an empty EntityInfo is supplied.
                ti.setEntityInfo(new EntityInfo());
                // a 0. tranzakció fuggvenyei:
                executeTransaction(getSaveAndRemainingFunctionsInFirstTransaction(ti), ti, tec, false);

                parentTransInstance.getGeneratedReports().addAll(ti.getGeneratedReports());
            }
        }
    }

    private List<Function> getFunctionsAfterDeleteInFirstTransaction(StateMachineTransitionInstance transitionInstance) {
        // The entity is already deleted when this runs, so the first element of the save-based
        // list is skipped. An empty list stays empty.
        return Lists.newArrayList(Iterables.skip(getSaveAndRemainingFunctionsInFirstTransaction(transitionInstance), 1));
    }

    private List<List<Function>> getTransactionsAfterFirstTransaction(List<Function> postFunctions) {
        // Partitioning sorts the given list in place, so the configuration's own post-function
        // list is reordered. The first group is dropped because the caller has already run it.
        // Fewer than two groups give an empty list.
        return Lists.newArrayList(Iterables.skip(partitionByTransactionBoundary(postFunctions), 1));
    }

    
    /**
     * A post function-oket tranzakcios hatarok szerint particionalja, es az elso tranzakcio
     * fuggvenyeit adja vissza a mento fuggvenytol kezdve.
     * Ures listat ad, ha nincs konfiguracio, post function vagy mento fuggveny.
     *
     * @param transitionInstance az allapotvaltas peldany.
     * @return az elso tranzakcio fuggvenyei.
     */
    private List<Function> getSaveAndRemainingFunctionsInFirstTransaction(StateMachineTransitionInstance transitionInstance) {
        StateMachineTransition transitionDefinition = getTransitionDefinition(transitionInstance);
        if (!(transitionDefinition.getConfiguration() == null
                || CollectionUtils.isEmpty(transitionDefinition.getConfiguration().getPostFunctions()))) {
            // Copied before sorting so the configuration's own list keeps its order.
            List<Function> postFunctions = Lists.newArrayList(transitionDefinition.getConfiguration().getPostFunctions());
            Collections.sort(postFunctions);
            Function saveFunction = getSaveFunction(transitionInstance);
            if (saveFunction != null) {
                // Never null here, because the post-function list is non-empty and so yields at
                // least one group. Functions of later groups are never returned from this method.
                List<Function> firstTransaction = Iterables.getFirst(partitionByTransactionBoundary(postFunctions), null);
                // Drops only priorities strictly below the save function's, so the save function
                // and everything after it in the first transaction stay.
                Iterables.removeIf(firstTransaction, new Predicate<Function>() {
                    @Override
                    public boolean apply(Function function) {
                        return function.getPriority() < saveFunction.getPriority();
                    }
                });
                return firstTransaction;
            }
        }
        return Collections.<Function>emptyList();
    }

    private void prepareSiblings(BusinessEntityHolder<?> entity, EntityInfo entityInfo, 
            TransitionExecutionContext context, boolean isCompositeExecution) {
        
        // Runs only for a child saved through its owner's association, and changes something only
        // for a composition.
        if (context.getAssociationModificationInfoOfParent() != null) {
                AssociationModificationInfo info = context.getAssociationModificationInfoOfParent();
                
                // composition eseten a tulajdonos gyujtemenyeben frissitjuk a testvereket es az entitast
                BusinessEntityDescriptorItem assocFieldDescrOfOwnerEntity = businessEntityManager
                        .getBusinessEntityDescriptorItemById(info.getAssociationFieldDescriptorOfOwnerEntity());
                
                if (assocFieldDescrOfOwnerEntity.isComposition()) {
                    RelationFieldDescriptor fieldDescr = (RelationFieldDescriptor) assocFieldDescrOfOwnerEntity.getDescriptor();
                    BusinessEntityHolder assocOwner = (BusinessEntityHolder) ReflectionUtils.invokeGetterByFieldName(fieldDescr.getTargetMappedBy(), entity);
                    if (assocOwner != null) {
                        Set<BusinessEntityHolder> entitites = new HashSet<BusinessEntityHolder>();
                        // An owner that is not loaded, or is already persisted, is reloaded by the
                        // id in the modification info with its collection fetched, and is set back
                        // on the entity. A loaded owner without id is replaced with nothing;
                        // instead, its collection is swapped for a fresh empty set.
                        if (!BusinessEntityUtils.isLoaded(assocOwner) || assocOwner.getId() != null) {
                            BusinessEntityDescriptor ownerEntityDescriptor = businessEntityManager
                                    .getBusinessEntityById(assocFieldDescrOfOwnerEntity.getBusinessEntityDescriptor().getId());
                            assocOwner = (BusinessEntityHolder) crudManager.runJPQLQueryWithSingleResult("select e from "
                                    + ownerEntityDescriptor.getJavaType() + " e left join fetch e." + assocFieldDescrOfOwnerEntity.getReferenceName() + " where e.id = ?",
                                    new Object[]{info.getIdOfOwnerEntity()});
                            CommonCodebaseReflectionUtils.invokeSetterByFieldName(fieldDescr.getTargetMappedBy(), entity,
                                            fieldTypeProviderManager.getFieldJavaType(businessEntityManager.getBusinessEntityItemByPath(
                                            businessEntityManager.getBusinessEntityById(fieldDescr.getTargetBusinessEntityId()),
                                            fieldDescr.getTargetMappedBy())), assocOwner);

                            // This is the owner's own collection, so the changes below alter the
                            // owner. The field must hold a Set.
                            entitites = (Set<BusinessEntityHolder>) ReflectionUtils.invokeGetterByFieldName(assocFieldDescrOfOwnerEntity.getReferenceName(), assocOwner);
                        } else {
                            ReflectionUtils.invokeSetterByFieldName(assocFieldDescrOfOwnerEntity.getReferenceName(), assocOwner, Set.class, entitites);
                        }
                        
                        if (CollectionUtils.isNotEmpty(info.getRemovedEntityIds())) {
                            Set<BusinessEntityHolder> removedEntities = new HashSet<BusinessEntityHolder>();
                            for (BusinessEntityHolder e : entitites) {
                                if (info.getRemovedEntityIds().contains(e.getId())) {
                                    removedEntities.add(e);
                                }
                            }
                            // Removal goes by id, so only entities whose id is listed are taken
                            // out.
                            entitites.removeAll(removedEntities);
                        }
                        
                        if (CollectionUtils.isNotEmpty(info.getNewCompositeEntities())) {
                            for (BusinessEntityHolder e : info.getNewCompositeEntities()) {
                                entitites.add(e);
                            }
                        }
                        
                        // A HashSet keeps the existing equal element on add, so equal elements are
                        // removed first for the modified instances to take their place.
                        if (CollectionUtils.isNotEmpty(info.getModifiedCompositeEntities())) {
                            // a modositott peldanyokat lecsereljuk
                            entitites.removeAll(info.getModifiedCompositeEntities());
                            entitites.addAll(info.getModifiedCompositeEntities());
                        }

                        // az entitas aktualis peldanya keruljon a halmazba
                        if (entitites.contains(entity)) {
                            // Removed first for the same reason, so the current instance replaces
                            // an equal stale one.
                            entitites.remove(entity);
                        }
                        entitites.add(entity);
                    }                    
                }
        }
    }

    private void removeSiblings(BusinessEntityHolder<?> entity, TransitionExecutionContext context) {
        // a mar mentett tulajdonost ujratoltjuk es visszaallitjuk az entitasra
        if (context.getAssociationModificationInfoOfParent() != null) {
                
                AssociationModificationInfo info = context.getAssociationModificationInfoOfParent();
                
                BusinessEntityDescriptorItem assocFieldDescrOfOwnerEntity = businessEntityManager
                        .getBusinessEntityDescriptorItemById(info.getAssociationFieldDescriptorOfOwnerEntity());
                RelationFieldDescriptor fieldDescr = (RelationFieldDescriptor) assocFieldDescrOfOwnerEntity.getDescriptor();
                BusinessEntityHolder assocOwner = (BusinessEntityHolder) ReflectionUtils.invokeGetterByFieldName(fieldDescr.getTargetMappedBy(), entity);
                
                // Only a persisted owner is reloaded, and find uses the id from the modification
                // info rather than the entity's owner reference. Unlike prepareSiblings, this step
                // does not check for composition.
                if (assocOwner != null && assocOwner.getId() != null) {
                    BusinessEntityDescriptor ownerEntityDescriptor = businessEntityManager
                            .getBusinessEntityById(assocFieldDescrOfOwnerEntity.getBusinessEntityDescriptor().getId());
                    assocOwner = businessEntityManager.find(ownerEntityDescriptor.getJavaClass(), (Serializable) info.getIdOfOwnerEntity());
                    
                    CommonCodebaseReflectionUtils.invokeSetterByFieldName(fieldDescr.getTargetMappedBy(), entity,
                            fieldTypeProviderManager.getFieldJavaType(businessEntityManager.getBusinessEntityItemByPath(
                            businessEntityManager.getBusinessEntityById(fieldDescr.getTargetBusinessEntityId()),
                            fieldDescr.getTargetMappedBy())), assocOwner);
                }
        }
    
    }

    private List<List<Function>> partitionByTransactionBoundary(List<Function> functions) {
        // Sorts the caller's list in place. A function whose transaction boundary is Boolean.TRUE
        // ends its group, and the next function opens a new one. For sorted [a, b(boundary), c, d]
        // the result is [[a, b], [c, d]]. An empty input gives an empty list, and no group is ever
        // empty.
        Collections.sort(functions);
        List<List<Function>> transactions = new ArrayList<List<Function>>();
        List<Function> transaction = null;
        for (Function function : functions) {
            if (transaction == null) {
                transaction = new ArrayList<Function>();
                transactions.add(transaction);
            }

            if (function.getTransactionBoundary() == Boolean.TRUE) {
                transaction.add(function);
                transaction = null;
            } else {
                transaction.add(function);
            }
        }
        return transactions;
    }
}
