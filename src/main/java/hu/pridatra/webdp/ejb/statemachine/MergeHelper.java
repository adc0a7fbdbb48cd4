/*
 * Merges a detached business entity graph into the JPA persistence context while keeping composite
 * (owned) children and their back references consistent. The public mergeEntity overloads wrap the
 * entity in a StateMachineTransitionInstance and then run a fixed sequence. First beforeMerge
 * rebuilds to-many composite collections from AssociationModificationInfo, detaches the persistent
 * copy and handles 1:1 orphans. Then mergeWithoutNewCompositeEntities does the merge itself, and
 * afterMerge applies reference association changes and the remaining orphan removals. New
 * composite children are taken out of the graph before crudManager.merge and reattached to the
 * merged instance afterwards. The shared state is the EntityManager obtained from crudManager;
 * several steps flush or detach it, so their order matters.
 */
package hu.pridatra.webdp.ejb.statemachine;

import com.google.common.collect.Maps;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessentity.BusinessEntityUtils;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSourceManager;
import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.ejb.businessentity.itemwalker.BusinessEntityItemWalker;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.Identifiable;
import hu.pridatra.webdp.model.association.AssociationModificationInfo;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessEntityHolderReference;
import hu.pridatra.webdp.model.event.EventEntity;
import hu.pridatra.webdp.model.filter.Compare;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.filter.FilterUtil;
import hu.pridatra.webdp.model.filter.Join;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.model.statemachine.EntityWithInfo;
import hu.pridatra.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BeanUtils;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.CommonCodebaseReflectionUtils;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.ReflectionUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;

import javax.inject.Inject;
import javax.persistence.JoinTable;

import org.hibernate.proxy.HibernateProxy;

/**
 * Holds no state of its own besides the injected managers; every method works on the entities and
 * EntityInfo passed in and on the EntityManager obtained from crudManager.
 */
public class MergeHelper {

    /**
     * Supplies the EntityManager used here for merge, find, getReference, detach, remove and
     * flush.
     */
    @Inject
    protected CrudManager crudManager;

    /**
     * Resolves descriptors and descriptor items (relation fields, paths, ids) that drive every
     * reflective field access in this class.
     */
    @Inject
    protected BusinessEntityManager businessEntityManager;

    /**
     * Gives the Java type a descriptor item's setter expects, needed because setters are invoked
     * by field name with an explicit parameter class.
     */
    @Inject
    protected FieldTypeProviderManager fieldTypeProviderManager;

    /**
     * Used only to reload the existing children of a to-many composition by owner id in
     * prepareToManyCompositeAssociation.
     */
    @Inject
    protected BusinessEntityDataSourceManager dataSourceManager;

    /**
     * The method updates 1:1 composite associations with mappedBy.
     */
    protected void updateInverseOneCompositeRelations(BusinessEntityHolder entity) {
        // Only owned 1:1 children whose descriptor names a back-reference field (targetMappedBy)
        // are touched; each gets that field set to this entity, so the child points at its owner
        // before the merge runs.
        for (BusinessEntityDescriptorItem relationItem : businessEntityManager.getRelationFields(entity.getBusinessEntityDescriptorId())) {
            if (relationItem.isComposition() && relationItem.isOneToOneRelation()) {
                String targetMappedBy = ((RelationFieldDescriptor) relationItem.getDescriptor()).getTargetMappedBy();
                if (targetMappedBy != null) {
                    Object compositeEntity = FilterUtil.getValue(entity, relationItem.getReferenceName());
                    // A null child has nothing to update, and proxies are skipped, so the setter
                    // is only ever invoked on real in-memory child instances.
                    if (compositeEntity != null && !(compositeEntity instanceof HibernateProxy)) {
                        ReflectionUtils.invokeSetterByFieldNameWithParentValueClass(targetMappedBy, compositeEntity, entity.getClass(), entity);
                    }
                }
            }
        }
    }

    /**
     * Convenience overload that builds AssociationModificationInfo entries for to-many reference
     * associations from the ids recorded in the EntityInfo. It then delegates with no transition
     * id, the stop flag true and mergeNullEntities true. Example: added ids [5, 7] and no removed
     * ids for one association give one info with those added ids and an empty removed list.
     */
    public <T extends Serializable> EntityWithInfo<T> mergeEntity(BusinessEntityHolder<T> entity, EntityInfo entityInfo, Long eventId) {

        //at this place we need to create AssociationModificationInfo for to-many reference associations manually, to correctly call applyAssociationModifications() method
        List<AssociationModificationInfo> associationModificationInfoList = new ArrayList<>();
        for (BusinessEntityDescriptorItem item : businessEntityManager.getRelationFields(entity.getBusinessEntityDescriptorId())) {
            if (item.isReference() && item.isToManyRelation()) {
                List<Serializable> addedIds = new ArrayList<>();
                List<Serializable> removedIds = new ArrayList<>();
                // Missing id lists are tolerated: a null from either getter simply leaves the
                // corresponding copy empty.
                if (entityInfo.getOneToManyAddedIds(item.getReferenceName()) != null) {
                    addedIds.addAll(entityInfo.getOneToManyAddedIds(item.getReferenceName()));
                }
                if (entityInfo.getOneToManyRemovedIds(item.getReferenceName()) != null) {
                    removedIds.addAll(entityInfo.getOneToManyRemovedIds(item.getReferenceName()));
                }
                // Associations without any change produce no info, so
                // applyAssociationModifications later processes only associations that really
                // changed.
                if (addedIds.isEmpty() && removedIds.isEmpty()) {
                    continue;
                }
                // The remaining collections and maps are empty because only id-based additions and
                // removals are being described.
                associationModificationInfoList.add(new AssociationModificationInfo(
                        item.generateId(), addedIds, removedIds, Collections.emptyList(), Collections.emptyList(), Maps.newHashMap(), Maps.newHashMap()));
            }
        }

        // Because this list holds only reference infos and the stop flag is true,
        // prepareToManyCompositeAssociation finds no composite info and returns at once for every
        // to-many composition, leaving those collections untouched.
        return mergeEntity(entity, entityInfo, null, eventId, associationModificationInfoList, true, true);
    }

    /**
     * Runs the full merge pipeline outside a real transition by wrapping the entity in a throwaway
     * transition instance. It returns the possibly replaced, merged entity together with its
     * EntityInfo.
     */
    public <T extends Serializable> EntityWithInfo<T> mergeEntity(
            BusinessEntityHolder<T> entity, EntityInfo entityInfo, String transitionId, Long eventId,
            List<AssociationModificationInfo> associationModificationInfoList,
            boolean stopPrepareToManyCompositeIfAssocInfoNotFound, boolean mergeNullEntities) {

        // A null transition id becomes an empty string.
        StateMachineTransitionInstance transitionInstance = new StateMachineTransitionInstance(entity, null, transitionId == null ? "" : transitionId, null);
        transitionInstance.setEntityInfo(entityInfo);
        // Without an event id the instance carries no event reference at all.
        transitionInstance.setEventRef(eventId == null ? null : new BusinessEntityHolderReference("wdp/" + EventEntity.class.getSimpleName(), eventId));

        mergeEntity(transitionInstance, associationModificationInfoList, stopPrepareToManyCompositeIfAssocInfoNotFound, mergeNullEntities);

        return new EntityWithInfo(transitionInstance.getEntity(), transitionInstance.getEntityInfo());
    }

    /**
     * Core pipeline: fix 1:1 back references, run beforeMerge, optionally merge, then afterMerge;
     * the order matters because beforeMerge detaches instances that the merge then reloads.
     */
    public void mergeEntity(
            StateMachineTransitionInstance transitionInstance,
            List<AssociationModificationInfo> associationModificationInfoList,
            boolean stopPrepareToManyCompositeIfAssocInfoNotFound,
            boolean mergeNullEntities) {

        BusinessEntityHolder<?> entity = transitionInstance.getEntity();
        EntityInfo entityInfo = transitionInstance.getEntityInfo();

        updateInverseOneCompositeRelations(entity);

        Pair<BusinessEntityHolder<?>, EntityInfo> merged;

        beforeMerge(transitionInstance, associationModificationInfoList, stopPrepareToManyCompositeIfAssocInfoNotFound);

        // The merge runs when forced by mergeNullEntities, or when the entity has an id but this
        // exact instance is not managed. A new entity with the flag false, or an already managed
        // one, skips straight to afterMerge.
        if (mergeNullEntities || (entity.getId() != null && !crudManager.getEntityManager().contains(entity))) {
            merged = mergeWithoutNewCompositeEntities(entity, entityInfo);
            // The merged copy replaces the entity on the transition instance and in the local
            // variable, so afterMerge and callers work on the managed instance rather than the
            // detached input.
            transitionInstance.setEntity(entity = merged.getFirst());
            transitionInstance.setEntityInfo(entityInfo = merged.getSecond());
        }

        // Runs whether or not a merge happened, on whichever instance is current.
        afterMerge(entity, entityInfo, associationModificationInfoList);
    }

    /**
     * Merges a detached entity whose tree contains both persistent and new composite entities:
     * <p/>
     * - using BusinessEntityItemWalker detach all new composite entities (but only new ones) from their main entities
     * - merge only the remaining tree
     * - re-attach all of the new ones to the merged entity
     * - return the result
     */
    public Pair<BusinessEntityHolder<?>, EntityInfo> mergeWithoutNewCompositeEntities(
            final BusinessEntityHolder<?> originalEntity, EntityInfo originalEntityInfo) {

        // The three maps share one key: a counter value given to each new composite child in
        // discovery order, starting at 1. newCompositeItems keeps the child's descriptor item,
        // newCompositeValues the child, and previousIds its path from the root as (reference name,
        // id) pairs, or null when the child hangs directly on the root.
        final Map<Integer, BusinessEntityDescriptorItem> newCompositeItems = new HashMap<>();
        final HashMap<Integer, Object> newCompositeValues = new HashMap<>();
        final Map<Integer, List<Pair<String, Serializable>>> previousIds = new HashMap<>();

        new BusinessEntityItemWalker(businessEntityManager).walk(originalEntity, originalEntityInfo,
                new BusinessEntityItemWalker.BusinessEntityItemVisitor() {

                    private int counter = 0;

                    @Override
                    public boolean visit(BusinessEntityHolder<?> mainEntity,
                                         BusinessEntityHolder<?> childEntity,
                                         BusinessEntityDescriptorItem item,
                                         Stack<Pair<String, BusinessEntityHolder<?>>> previousEntities) {

                        // Only non-null composition children are considered; references and null
                        // children return false, so the walker does not descend into them.
                        if (childEntity != null && item.isComposition()) {
                            // A loaded child without an id counts as new; a child that is not
                            // loaded is never treated as new and is not descended into.
                            if (BusinessEntityUtils.isLoaded(childEntity) && BusinessEntityUtils.getIdFromEntity(childEntity) == null) {
                                counter++;
                                newCompositeValues.put(counter, childEntity);
                                newCompositeItems.put(counter, item);
                                // An empty ancestor stack means mainEntity is the root itself, so
                                // no path is needed to find it again after the merge.
                                if (previousEntities.isEmpty()) {
                                    previousIds.put(counter, null);
                                } else {
                                    List<Pair<String, Serializable>> prevIds = new ArrayList<>();
                                    previousIds.put(counter, prevIds);
                                    // A Stack iterates from its bottom, so the pairs are stored in
                                    // push order and replayed in the same order after the merge.
                                    for (Pair<String, BusinessEntityHolder<?>> prevEntity : previousEntities) {
                                        prevIds.add(new Pair<>(prevEntity.getFirst(), BusinessEntityUtils.getIdFromEntity(prevEntity.getSecond())));
                                    }
                                }

                                //we must detach the entity but cannot use crudManager. We need to remove entity from linked collection
                                //or set to null
                                if (item.isToOneRelation()) {
                                    // For a to-one composite the field is set to null, so the
                                    // merge does not see the new child.
                                    CommonCodebaseReflectionUtils.invokeSetterByFieldName(item.getReferenceName(), mainEntity,
                                            fieldTypeProviderManager.getFieldJavaType(item), null);
                                } else {
                                    // For a to-many composite the child is removed from the live
                                    // collection; a null collection needs nothing.
                                    Collection<?> entities = (Collection<?>) ReflectionUtils.invokeGetterByFieldName(item.getReferenceName(), mainEntity);
                                    if (entities != null) {
                                        entities.remove(childEntity);
                                    }
                                }

                                // Returning false also skips the new child's own descendants; they
                                // stay attached to the child instance and are reattached together
                                // with it.
                                return false;//don't check our new composite and its dependents
                            } else {
                                // Existing children are descended into only when loaded, so
                                // walking never forces lazy state of the original entity.
                                return BusinessEntityUtils.isLoaded(childEntity);//continue examine entities, which loaded in current state (in originalEntity)
                            }
                        }
                        return false;
                    }
                });

        // The merge returns the managed copy; at this point the detached originalEntity no longer
        // holds any of the new children.
        BusinessEntityHolder<?> mergedEntity = (BusinessEntityHolder<?>) crudManager.merge(originalEntity);

        if (!newCompositeValues.isEmpty()) {
            for (Map.Entry<Integer, Object> entry : newCompositeValues.entrySet()) {

                Object originalNewCompositeEntity = entry.getValue();
                // Each reattachment starts again from the merged root.
                Object mergedMainEntity = mergedEntity;

                List<Pair<String, Serializable>> prevIds = previousIds.get(entry.getKey());
                if (prevIds != null) {
                    for (Pair<String, Serializable> ids : prevIds) {
                        // Each step reads the named field from the current node; when it is a
                        // collection, the element whose id equals the recorded id is chosen.
                        // Example: path [(items, 4), (lines, 9)] reads items, picks id 4, reads
                        // its lines, picks id 9, reaching the merged counterpart of the original
                        // owner.
                        mergedMainEntity = FilterUtil.getValue(mergedMainEntity, ids.getFirst());
                        if (mergedMainEntity instanceof Collection<?>) {
                            for (Identifiable identifiable : (Collection<Identifiable>) mergedMainEntity) {
                                if (ids.getSecond().equals(BusinessEntityUtils.getIdFromEntity(identifiable))) {
                                    mergedMainEntity = identifiable;
                                    break;
                                }
                            }
                        }
                    }
                }

                BusinessEntityDescriptorItem item = newCompositeItems.get(entry.getKey());
                RelationFieldDescriptor fieldDescr = (RelationFieldDescriptor) item.getDescriptor();
                BusinessEntityDescriptor targetEntityDescriptor = businessEntityManager.getBusinessEntityById(fieldDescr.getTargetBusinessEntityId());
                // The reverse field is resolved only when the relation names a mappedBy target;
                // otherwise no back reference is set below.
                BusinessEntityDescriptorItem targetItem = StringUtils.isNotEmpty(fieldDescr.getTargetMappedBy()) ?
                        businessEntityManager.getBusinessEntityItemByPath(targetEntityDescriptor, fieldDescr.getTargetMappedBy()) : null;

                // The same class serves as the setter parameter type for a to-one relation and as
                // the collection type given to getCollection for a to-many one.
                Class<?> valueClass = fieldTypeProviderManager.getFieldJavaType(item);

                if (RelationFieldDescriptor.BusinessEntityRelationType.isToOneRelationType(fieldDescr.getRelationType())) {
                    //Attach the entity via assigning to the relation
                    CommonCodebaseReflectionUtils.invokeSetterByFieldName(item.getReferenceName(), mergedMainEntity, valueClass, originalNewCompositeEntity);
                } else {
                    //Attach the entity via adding to the collection
                    Collection<Object> collection = getCollection(mergedMainEntity, item.getReferenceName(), valueClass);
                    // The original unsaved instance, not a copy, is added, so code holding that
                    // instance finds it inside the merged graph.
                    collection.add(originalNewCompositeEntity);
                }

                // The back reference is pointed at the merged owner rather than the detached
                // original, so child and owner refer to each other.
                if (targetItem != null) {
                    //Update the relation in the opposite direction
                    CommonCodebaseReflectionUtils.invokeSetterByFieldName(fieldDescr.getTargetMappedBy(),
                            originalNewCompositeEntity, fieldTypeProviderManager.getFieldJavaType(targetItem), mergedMainEntity);
                }
            }
        }

        // The EntityInfo is returned as passed in; only the entity half of the pair is new.
        return new Pair<>(mergedEntity, originalEntityInfo);
    }

    /**
     * Copies the current to-one composite entities of the given entity back to the instance it had before the merge,
     * where they differ.
     *
     * @param entity            the current entity
     * @param entityBeforeMerge the entity instance before the merge
     * @param entityInfo        its entity info
     */
    public void restoreNewCompositeEntities(BusinessEntityHolder entity, BusinessEntityHolder entityBeforeMerge, EntityInfo entityInfo) {

        // Nothing to do without an info, or when the merge returned the very same instance.
        if (entityInfo != null && entity != entityBeforeMerge) {
            for (String assocName : entityInfo.getCompositeEntityInfosAssociationNames()) {
                BusinessEntityDescriptorItem compositeItem = businessEntityManager.getBusinessEntityItemByPath(entity.getBusinessEntityDescriptorId(), assocName);
                // Only to-one compositions with a resolvable item are handled; to-many
                // associations and unknown paths are skipped.
                if (compositeItem != null && compositeItem.isToOneRelation()) {
                    BusinessEntityHolder currentCompositeEntity = (BusinessEntityHolder) ReflectionUtils.invokeGetterByFieldName(compositeItem.getReferenceName(), entity);
                    BusinessEntityHolder compositeEntityBeforeMerge = (BusinessEntityHolder) ReflectionUtils.invokeGetterByFieldName(compositeItem.getReferenceName(), entityBeforeMerge);
                    // A null current value never overwrites the old one, and equality uses the
                    // entities' equals, so only a differing child is copied back.
                    if (currentCompositeEntity != null && !Objects.equals(currentCompositeEntity, compositeEntityBeforeMerge)) {
                        CommonCodebaseReflectionUtils.invokeSetterByFieldName(compositeItem.getReferenceName(), entityBeforeMerge,
                                fieldTypeProviderManager.getFieldJavaType(compositeItem), currentCompositeEntity);
                    }
                }
            }
        }
    }

    /**
     * Runs three preparation steps in a fixed order. First it rebuilds the to-many composite
     * collections, which may reload and detach children. Next it detaches the persistent copy of
     * an existing, changed owner. Finally it removes 1:1 orphans that have no join column on the
     * owner side.
     */
    protected void beforeMerge(StateMachineTransitionInstance transitionInstance,
                               List<AssociationModificationInfo> associationModificationInfoList,
                               boolean stopPrepareToManyCompositeIfAssocInfoNotFound) {

        prepareAllToManyCompositeAssociations(transitionInstance.getEntity(), transitionInstance.getEntityInfo(), transitionInstance.getEventId(),
                associationModificationInfoList, stopPrepareToManyCompositeIfAssocInfoNotFound);

        // The grouping is id != null && ((info present and modified) || association infos not
        // empty), so a new entity is never detached here.
        if (transitionInstance.getEntity().getId() != null &&
                (transitionInstance.getEntityInfo() != null && transitionInstance.getEntityInfo().hasAnyModification() || CollectionUtils.isNotEmpty(associationModificationInfoList))) {
            /*
             * Detach the persistent instance before merge,
             * so that deleted or newly added composite entities
             * are merged as a part of the main one.
             */
            crudManager.getEntityManager().detach(crudManager.getEntityManager().getReference(transitionInstance.getEntity().getClass(), transitionInstance.getEntity().getId()));
        }

        // 1:1 orphan handling before the merge runs only for a transition that is neither
        // composite nor document-on-transition.
        if (!transitionInstance.isComposite() && !transitionInstance.isDocumentOnTransition()) {
            orphanRemovalForOneToOneAssocWithFk(transitionInstance.getEntity(), transitionInstance.getEntityInfo());
        }
    }

    /**
     * Association changes are applied first; then applyEntityInfo runs in post-merge mode, which
     * removes only those 1:1 orphans whose association item has a join column.
     */
    protected void afterMerge(BusinessEntityHolder entity, EntityInfo entityInfo, List<AssociationModificationInfo> associationModificationInfoList) {
        applyAssociationModifications(entity, associationModificationInfoList);
        applyEntityInfo(entity, entityInfo, false);
    }

    /**
     * Sets the field named by targetMappedBy on relation to ownerEntity; a null owner clears it,
     * as done for removed one-to-many members. Does nothing for a null relation or a relation
     * without mappedBy.
     */
    protected void setInverseRelation(BusinessEntityDescriptorItem item, BusinessEntityHolder ownerEntity, BusinessEntityHolder relation) {
        if (relation != null) {
            RelationFieldDescriptor relationFieldDescriptor = (RelationFieldDescriptor) item.getDescriptor();
            if (relationFieldDescriptor.getTargetMappedBy() != null) {
                BusinessEntityUtils.setRelationOwner(relationFieldDescriptor.getTargetMappedBy(), relation, item.getBusinessEntityDescriptor().getJavaClass(), ownerEntity);
            }
        }
    }

    protected void orphanRemovalForOneToOneAssocWithFk(BusinessEntityHolder entity, EntityInfo entityInfo) {
        // Pre-merge mode removes 1:1 orphans without a join column on the owner and returns them
        // for detaching.
        List<Object> toDetach = applyEntityInfo(entity, entityInfo, true);
        if (!toDetach.isEmpty()) {
            // The flush writes the pending removals first, because under JPA, detaching an entity
            // drops its unflushed changes, including a scheduled removal.
            crudManager.getEntityManager().flush();
            for (Object d : toDetach) {
                crudManager.getEntityManager().detach(d);
            }
            // The owner's managed copy is detached as well, so the following merge does not reuse
            // a managed instance that still references a removed child.
            if (entity.getId() != null) {
                crudManager.getEntityManager().detach(crudManager.getEntityManager().getReference(entity.getClass(), entity.getId()));
            }
        }
    }

    /**
     * @param entity             The entity to work with
     * @param entityInfo         its entity info
     * @param inspectAssocWithFk inspect 1:1 association for full orphan or full remove. This case needed only before merge
     */
    protected List<Object> applyEntityInfo(BusinessEntityHolder entity, EntityInfo entityInfo, boolean inspectAssocWithFk) {

        // Collects removed instances for orphanRemovalForOneToOneAssocWithFk; with
        // inspectAssocWithFk false nothing is ever added, so the result is always empty in that
        // mode. A null info also yields an empty list.
        List<Object> toDetach = new ArrayList<>();
        if (entityInfo != null) {
            // Recursion into composite children comes before this entity's own reference
            // replacement and orphan handling, so the deepest level is processed first.
            for (String associationName : entityInfo.getCompositeEntityInfosAssociationNames()) {
                Map<Object, EntityInfo> compositeEntityInfoMap = entityInfo.getCompositeEntityInfo(associationName);

                BusinessEntityDescriptorItem associationItem = businessEntityManager.getBusinessEntityItemByPath(entity.getBusinessEntityDescriptorId(), associationName);

                //for one to one compositions
                if (associationItem.isToOneRelation()) {
                    RelationFieldDescriptor associationItemDescriptor = (RelationFieldDescriptor) associationItem.getDescriptor();

                    BusinessEntityDescriptor associationBusinessEntityDescriptor =
                            businessEntityManager.getBusinessEntityById(associationItemDescriptor.getTargetBusinessEntityId());

                    if (compositeEntityInfoMap != null) {
                        for (Map.Entry<Object, EntityInfo> entry : compositeEntityInfoMap.entrySet()) {
                            BusinessEntityHolder<?> compositeEntity = (BusinessEntityHolder<?>) BusinessEntityUtils.getFieldValue(entity, associationName);
                            if (compositeEntity != null) {
                                toDetach.addAll(applyEntityInfo(compositeEntity, entry.getValue(), inspectAssocWithFk));
                                if (associationItemDescriptor.getTargetMappedBy() != null) {
                                }
                            }
                        }
                    }
                } else if (associationItem.isToManyRelation()) {
                    // For to-many, each current member is looked up in the info by the member
                    // itself; a member without an info recurses with null, which returns an empty
                    // list.
                    Collection<BusinessEntityHolder<?>> compositeEntities = (Collection<BusinessEntityHolder<?>>) BusinessEntityUtils.getFieldValue(entity, associationName);
                    if (compositeEntities != null) {
                        for (BusinessEntityHolder<?> compositeEntity : compositeEntities) {
                            toDetach.addAll(applyEntityInfo(compositeEntity, entityInfo.getCompositeEntityInfo(associationName, compositeEntity), inspectAssocWithFk));
                        }
                    }
                }
            }
            // Replaced references are handled only before the merge, when 1:1 associations are
            // inspected.
            if (inspectAssocWithFk) {
                replaceReferences(entity, entityInfo);
            }
            // Keys are association paths on this entity and values are the ids of the 1:1 children
            // that were orphaned.
            for (Map.Entry<String, Object> orphanEntry : entityInfo.getOneToOneCompositeOrphanIds().entrySet()) {
                BusinessEntityDescriptorItem associationItem = businessEntityManager.getBusinessEntityItemByPath(entity.getBusinessEntityDescriptorId(), orphanEntry.getKey());
                RelationFieldDescriptor associationItemDescriptor = (RelationFieldDescriptor) associationItem.getDescriptor();
                BusinessEntityDescriptor associationBusinessEntityDescriptor =
                        businessEntityManager.getBusinessEntityById(associationItemDescriptor.getTargetBusinessEntityId());
                // getReference gives a handle for removal without necessarily loading the entity's
                // state.
                Object toRemove = crudManager.getEntityManager().getReference(associationBusinessEntityDescriptor.getJavaClass(), orphanEntry.getValue());
                // An orphan whose association has a join column is removed after the merge; one
                // without it is removed and queued for detaching before the merge. Each orphan is
                // therefore removed in only one of the two modes.
                if (associationItem.hasJoinColumn()) {
                    if (!inspectAssocWithFk) {
                        crudManager.getEntityManager().remove(toRemove);
                    }
                } else {
                    if (inspectAssocWithFk) {
                        crudManager.getEntityManager().remove(toRemove);
                        toDetach.add(toRemove);
                    }
                }
            }
        }
        return toDetach;
    }

    protected void applyAssociationModifications(BusinessEntityHolder entity,
                                                 List<AssociationModificationInfo> associationModificationInfoList) {
        // Associations described by an info are recorded, so the second loop below does not
        // re-link them.
        Set<String> processedAssociations = new HashSet<>();

        if (associationModificationInfoList != null) {
            for (AssociationModificationInfo associationModificationInfo : associationModificationInfoList) {
                BusinessEntityDescriptorItem item = businessEntityManager.getBusinessEntityDescriptorItemById(associationModificationInfo.getAssociationFieldDescriptorOfOwnerEntity());
                RelationFieldDescriptor relationDescriptor = (RelationFieldDescriptor) item.getDescriptor();
                BusinessEntityDescriptor relationBusinessEntityDescriptor = businessEntityManager.getBusinessEntityById(relationDescriptor.getTargetBusinessEntityId());
                Collection<BusinessEntityHolder> relations = null;
                // Added ids apply only to reference associations; composite additions arrive
                // through prepareToManyCompositeAssociation instead. Each id is loaded with find
                // and linked through setRelation.
                if (!item.isComposition() && associationModificationInfo.getAddedEntityIds() != null) {
                    for (Serializable id : associationModificationInfo.getAddedEntityIds()) {
                        AuditedEntity addedEntity = (AuditedEntity) crudManager.getEntityManager().find(relationBusinessEntityDescriptor.getJavaClass(), id);
                        BusinessEntityUtils.setRelation(entity, item, addedEntity);
                    }
                }

                // Removed ids apply to every association kind; an id that find no longer resolves
                // is ignored.
                for (Serializable entityId : associationModificationInfo.getRemovedEntityIds()) {
                    AuditedEntity entityToRemove = (AuditedEntity) crudManager.getEntityManager().find(relationBusinessEntityDescriptor.getJavaClass(), entityId);
                    if (entityToRemove != null) {
                        // For one-to-many only the removed entity's back reference is cleared; the
                        // owner's collection is not changed here.
                        if (item.isOneToManyRelation()) {
                            setInverseRelation(item, null, entityToRemove);
                            continue;
                        }
                        // For many-to-many the entity leaves the owner's collection, and the owner
                        // leaves the inverse collection when the relation names a mappedBy field.
                        if (item.isManyToManyRelation()) {
                            relations = (Collection<BusinessEntityHolder>) BusinessEntityUtils.getFieldValue(entity, item.getReferenceName());
                            relations.remove(entityToRemove);
                            if (relationDescriptor.getTargetMappedBy() != null) {
                                Collection inverseRelations =
                                        (Collection) BusinessEntityUtils.getFieldValue(entityToRemove, relationDescriptor.getTargetMappedBy());

                                if (inverseRelations != null) {
                                    inverseRelations.remove(entity);
                                }
                            }
                        }
                    }
                }

                processedAssociations.add(item.getReferenceName());
            }
        }
        // Second pass: every many-to-many association that had no info and whose field carries no
        // @JoinTable annotation is re-linked member by member through setRelation.
        for (BusinessEntityDescriptorItem item : businessEntityManager.getRelationFields(entity.getBusinessEntityDescriptorId())) {
            RelationFieldDescriptor relationDescriptor = (RelationFieldDescriptor) item.getDescriptor();
            if (!processedAssociations.contains(item.getReferenceName()) &&
                    RelationFieldDescriptor.BusinessEntityRelationType.MANY_TO_MANY == relationDescriptor.getRelationType() &&
                    !ReflectionUtils.getField(entity.getClass(), item.getReferenceName()).isAnnotationPresent(JoinTable.class)) {
                Collection<BusinessEntityHolder> relatedEntitites = (Collection<BusinessEntityHolder>) BusinessEntityUtils.getFieldValue(entity, item.getReferenceName());
                if (relatedEntitites != null) {
                    for (BusinessEntityHolder relatedEntity : relatedEntitites) {
                        // Each member is swapped for an EntityManager reference by its class and
                        // id before linking, so the relation is made against a persistence-context
                        // instance.
                        relatedEntity = (BusinessEntityHolder) crudManager.getEntityManager().getReference(BusinessEntityUtils.getClassFromEntity(relatedEntity), relatedEntity.getId());
                        BusinessEntityUtils.setRelation(entity, item, relatedEntity);
                    }
                }
            }
        }
    }

    /**
     * For each relation whose referenced entity changed, clears the back reference on the
     * previously referenced entity, so that entity no longer points at this owner.
     */
    protected void replaceReferences(BusinessEntityHolder mergedEntity, EntityInfo entityInfo) {
        // With no replaced references nothing happens, not even the flush.
        if (!entityInfo.getReplacedReferences().isEmpty()) {
            for (Map.Entry<String, Object> replacedReferenceEntry : entityInfo.getReplacedReferences().entrySet()) {
                String relationName = replacedReferenceEntry.getKey();

                BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(mergedEntity.getBusinessEntityDescriptorId());
                BusinessEntityDescriptorItem relationItem = businessEntityManager.getBusinessEntityItemByPath(businessEntityDescriptor, relationName);
                RelationFieldDescriptor relationFieldDescriptor = (RelationFieldDescriptor) relationItem.getDescriptor();

                Object replacedReferenceId = replacedReferenceEntry.getValue();
                Object newReference = BusinessEntityUtils.getFieldValue(mergedEntity, relationName);
                Object newReferenceId = newReference == null ? null : ((BusinessEntityHolder) newReference).getId();

                // Example: replaced id 3 and current reference id 5 differ, so entity 3's mappedBy
                // field is set to null. If the current reference still has id 3, nothing changes.
                // Relations without mappedBy are skipped.
                if (relationFieldDescriptor.getTargetMappedBy() != null && !com.google.common.base.Objects.equal(newReferenceId, replacedReferenceId)) {

                    BusinessEntityDescriptor relationBusinessEntityDescriptor = businessEntityManager.getBusinessEntityById(relationFieldDescriptor.getTargetBusinessEntityId());
                    Object replacedEntity = crudManager.getEntityManager().getReference(relationBusinessEntityDescriptor.getJavaClass(), replacedReferenceId);

                    if (replacedEntity != null) {
                        ReflectionUtils.invokeSetterByFieldNameWithParentValueClass(relationFieldDescriptor.getTargetMappedBy(), replacedEntity, mergedEntity.getClass(),
                                null);
                    }
                }
            }

            // A single flush after all entries writes the cleared back references before
            // applyEntityInfo goes on to remove this entity's orphans.
            crudManager.getEntityManager().flush();
        }
    }

    /**
     * Applies prepareToManyCompositeAssociation to each to-many composite relation of the entity's
     * descriptor, one relation at a time.
     */
    public void prepareAllToManyCompositeAssociations(BusinessEntityHolder<?> entity, EntityInfo entityInfo, Long eventId,
                                                      List<AssociationModificationInfo> assocModificationInfos, boolean stopPrepareToManyCompositeIfAssocInfoNotFound) {

        BusinessEntityDescriptor entityDescriptor = businessEntityManager.getBusinessEntityById(entity.getBusinessEntityDescriptorId());

        for (BusinessEntityDescriptorItem relationItem : businessEntityManager.getRelationFields(entityDescriptor.getId())) {
            if (relationItem.isToManyRelation() && relationItem.isComposition()) {
                prepareToManyCompositeAssociation(entity, entityInfo, eventId, assocModificationInfos, relationItem, stopPrepareToManyCompositeIfAssocInfoNotFound);
            }
        }
    }

    /**
     * Rebuilds the owner's collection for one to-many composition. Existing children are reloaded
     * for a saved owner, or the in-memory set is cleared for a new one, and then detached.
     * Removed, new and modified children from the matching AssociationModificationInfo are then
     * applied, and the EntityInfo is brought in line with them.
     */
    protected void prepareToManyCompositeAssociation(
            BusinessEntityHolder<?> entity, EntityInfo entityInfo, Long eventId, List<AssociationModificationInfo> assocModificationInfos,
            BusinessEntityDescriptorItem relationItem, boolean stopPrepareToManyCompositeIfAssocInfoNotFound) {

        // Preconditions: the item must be a relation field with a RelationFieldDescriptor,
        // describing a composition of a to-many type.
        Assert.isTrue(relationItem != null && FieldType.RelationField.name().equals(relationItem.getFieldType()) &&
                relationItem.getDescriptor() instanceof RelationFieldDescriptor, "");
        RelationFieldDescriptor fieldDescr = (RelationFieldDescriptor) relationItem.getDescriptor();
        Assert.isTrue(RelationFieldDescriptor.BusinessEntityRelationKind.COMPOSITION.equals(fieldDescr.getRelationKind())
                && RelationFieldDescriptor.BusinessEntityRelationType.isToManyRelationType(fieldDescr.getRelationType()), "");

        // Takes the first composite info that targets this association and belongs to this owner:
        // matching owner id, or any owner when this entity has no id yet.
        AssociationModificationInfo info = null;
        if (assocModificationInfos != null) {
            for (AssociationModificationInfo a : assocModificationInfos) {
                if (isComposite(a, businessEntityManager)) {
                    //the owner entity is not saved yet, or it is the owner of the modification info
                    if ((entity.getId() == null || entity.getId().equals(a.getIdOfOwnerEntity()))) {
                        //if assoc is the looked for
                        if (relationItem.getReferenceName().equals(a.getReferenceNameOfAssociationFieldDescriptorOfOwnerEntity())) {
                            info = a;
                            break;
                        }
                    }
                }
            }
        }
        // Without a matching info the flag decides. True leaves the collection and EntityInfo
        // untouched. False still reloads and detaches the children and then deletes the
        // association's composite infos.
        if (info == null && stopPrepareToManyCompositeIfAssocInfoNotFound) {
            return;
        }

        BusinessEntityDescriptor targetEntityDescriptor = businessEntityManager.getBusinessEntityById(fieldDescr.getTargetBusinessEntityId());
        BusinessEntityDescriptorItem targetItemDescriptor = businessEntityManager.getBusinessEntityItemByPath(targetEntityDescriptor, fieldDescr.getTargetMappedBy());

        // find all sub entities and detach from session to work on them as in memory objects
        Set<BusinessEntityHolder> entitites;
        if (entity.getId() != null) {
            // Children are queried as User.SYSTEM_USER with the event id, filtering on the child's
            // back-reference id equal to the owner id and left-joining that back reference.
            DataSourceContext dsc = new DataSourceContext(User.SYSTEM_USER, "en");
            dsc.setEventId(eventId);
            Filter ownerEntityFilter = new Compare.Equal(targetItemDescriptor.getReferenceName() + ".id", entity.getId());
            List<BusinessEntityHolder> foundEntities = dataSourceManager.find(targetEntityDescriptor.getId(), Arrays.asList(ownerEntityFilter), null, null,
                    Arrays.asList(new Join(targetItemDescriptor.getReferenceName(), Join.JoinType.LEFT, false)), dsc);
            // A null result becomes an empty set, and the new set replaces whatever collection the
            // owner's field held.
            entitites = foundEntities == null ? new HashSet<>() : new HashSet<>(foundEntities);
            ReflectionUtils.invokeSetterByFieldNameWithParentValueClass(relationItem.getReferenceName(), entity, Set.class, entitites);
        } else {
            // For a new owner, the existing field value is cleared and rebuilt from the info; this
            // requires the field to hold a non-null Set.
            entitites = (Set<BusinessEntityHolder>) ReflectionUtils.invokeGetterByFieldName(relationItem.getReferenceName(), entity);
            entitites.clear();
        }

        for (BusinessEntityHolder<?> e : entitites) {
            crudManager.getEntityManager().detach(e);
        }

        if (info == null) {
            if (entityInfo != null) {
                entityInfo.deleteCompositeEntityInfos(relationItem.getReferenceName());
            }
            return;
        }

        //remove all modificationInfos
        if (entityInfo != null) {
            // Generated composite infos for this association are dropped first, so only the
            // entries re-added below remain.
            entityInfo.removeAllCompositeGeneratedEntityInfos(relationItem.getReferenceName());
        }

        //add removed
        if (CollectionUtils.isNotEmpty(info.getRemovedEntityIds())) {

            // Removed children leave the set but get an info with Removed status in the
            // EntityInfo, so later processing can still see what was removed.
            Set<BusinessEntityHolder> removedEntities = new HashSet<>();
            for (BusinessEntityHolder e : entitites) {
                if (info.getRemovedEntityIds().contains(e.getId())) {
                    removedEntities.add(e);
                    if (entityInfo != null) {
                        entityInfo.removeCompositeEntityInfo(relationItem.getReferenceName(), e);
                        EntityInfo removedEntityInfo = new EntityInfo();
                        removedEntityInfo.setOneToManyCompositeStatus(EntityInfo.OneToManyCompositeStatus.Removed);
                        entityInfo.addCompositeEntityInfo(relationItem.getReferenceName(), e, removedEntityInfo);
                    }
                }
            }
            entitites.removeAll(removedEntities);
        }

        //add new
        if (CollectionUtils.isNotEmpty(info.getNewCompositeEntities())) {
            for (BusinessEntityHolder e : info.getNewCompositeEntities()) {
                // Removing and then adding replaces any equal element in the set with this
                // instance, after its back reference has been set to the owner.
                entitites.remove(e);
                CommonCodebaseReflectionUtils
                        .invokeSetterByFieldName(targetItemDescriptor.getReferenceName(), e, fieldTypeProviderManager.getFieldJavaType(targetItemDescriptor), entity);
                entitites.add(e);
                if (entityInfo != null) {
                    for (Map.Entry<BusinessEntityHolder, EntityInfo> entry : info.getNewEntityInfos().entrySet()) {
                        // The info map is matched by identity (==), not equals, so only the very
                        // same instance gets its EntityInfo.
                        if (entry.getKey() == e) {
                            entityInfo.addCompositeEntityInfo(relationItem.getReferenceName(), e, entry.getValue());
                            break;
                        }
                    }
                }
            }
        }

        //modify
        if (CollectionUtils.isNotEmpty(info.getModifiedCompositeEntities())) {
            // Modified children follow the same remove, set back reference, add sequence as new
            // ones.
            for (BusinessEntityHolder e : info.getModifiedCompositeEntities()) {
                entitites.remove(e);
                CommonCodebaseReflectionUtils
                        .invokeSetterByFieldName(targetItemDescriptor.getReferenceName(), e, fieldTypeProviderManager.getFieldJavaType(targetItemDescriptor), entity);
                entitites.add(e);
                if (entityInfo != null) {
                    entityInfo.removeCompositeEntityInfo(relationItem.getReferenceName(), e);
                    // The child's old info is replaced by the one found in getModifiedEntityInfos,
                    // which is looked up with equals.
                    entityInfo.addCompositeEntityInfo(relationItem.getReferenceName(), e, (EntityInfo) info.getModifiedEntityInfos().get(e));
                }
            }
        }
    }

    /**
     * Resolves the info's association field descriptor and reports whether it is a composition;
     * both arguments must be non-null.
     */
    protected boolean isComposite(AssociationModificationInfo associationModificationInfo, BusinessEntityManager businessEntityManager) {
        Assert.notNull(associationModificationInfo, "associationModificationInfo must be not null!");
        Assert.notNull(businessEntityManager, "businessEntityManager must be not null!");
        BusinessEntityDescriptorItem assocFieldDescrOfOwnerEntity =
                businessEntityManager.getBusinessEntityDescriptorItemById(associationModificationInfo.getAssociationFieldDescriptorOfOwnerEntity());
        return assocFieldDescrOfOwnerEntity.isComposition();
    }

    /**
     * An utility method to deep clone parametrized pair of value and entity info. Custom parameters excluded from copy
     * are kept out of the clone and put back into both entity infos afterwards.
     */
    protected static <T extends Serializable> Pair<T, EntityInfo> deepCloneEntityInfo(EntityInfo entityInfo, T value) {

        // Parameters listed in getDisableParameterCopy are removed before cloning, so the clone
        // never gets a copy of them. Afterwards they are put back into both infos, which then
        // share the same value objects. Example: key k with value V is removed, the clone is made
        // without it, then both infos map k to V.
        Map<String, Serializable> tmp = new HashMap<>();
        if (entityInfo != null) {
            for (String key : entityInfo.getDisableParameterCopy()) {
                tmp.put(key, entityInfo.getCustomParameters().get(key));
                entityInfo.getCustomParameters().remove(key);
            }
        }

        // Value and info are cloned together as one pair.
        Pair<T, EntityInfo> result = (Pair<T, EntityInfo>) BeanUtils.deepCloneBean(new Pair<>(value, entityInfo));

        // When nothing was set aside, neither info is changed after cloning.
        if (entityInfo != null && !tmp.isEmpty()) {
            entityInfo.getCustomParameters().putAll(tmp);
            result.getSecond().getCustomParameters().putAll(tmp);
        }

        return result;
    }

    /**
     * An utility method to get the collection value of a field; if it is null, a new Set or List (according to the
     * value class) is created and set on the instance.
     *
     * @param instance   the owner instance
     * @param fieldName  the collection field name
     * @param valueClass the collection type of the field
     * @return the existing or newly created collection
     */
    protected static Collection<Object> getCollection(Object instance, String fieldName, Class<?> valueClass) {
        Collection<Object> collection = (Collection<Object>) ReflectionUtils.invokeGetterByFieldName(fieldName, instance);
        if (collection == null) {
            // Only exactly Set or List are supported; any other value class, a sorted set type for
            // example, throws UnsupportedOperationException.
            if (Set.class.equals(valueClass)) {
                collection = new HashSet<>();
            } else if (List.class.equals(valueClass)) {
                collection = new ArrayList<>();
            } else {
                throw new UnsupportedOperationException("Unsupported collection type " + valueClass);
            }
            // The new collection is stored on the instance, so later additions end up in the field
            // itself.
            ReflectionUtils.invokeSetterByFieldNameWithParentValueClass(fieldName, instance, valueClass, collection);
        }

        return collection;
    }

}
