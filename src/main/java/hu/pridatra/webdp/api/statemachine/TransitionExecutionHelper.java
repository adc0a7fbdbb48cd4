/*
 * Runs a state machine transition on a business entity in two phases. A TransitionExceutionStarter
 * gathers the transition settings into a TransitionExecutionContext and asks the
 * StateMachineManager to start the transition. A TransitionExecutionFinisher takes the started
 * transition instance, lets the caller record reference and composite association changes, and
 * then asks the manager to finish it. The starter and finisher hold the same context object, so
 * settings made on the starter and association changes recorded on the finisher both reach
 * finishTransition. The static helpers cover common cases: they either look up the entity's
 * initial transition or take a given transition id, and they return either the whole transition
 * instance or only its entity.
 */
package hu.pridatra.webdp.api.statemachine;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.model.Identifiable;
import hu.pridatra.webdp.model.association.AssociationModificationInfo;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessEntityHolderReference;
import hu.pridatra.webdp.model.event.EventEntity;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.model.statemachine.EntityWithInfo;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.ReflectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Class for helper methods to easy create a statemachine transition executor.
 *
 */
public final class TransitionExecutionHelper {

    /**
     * Only the static helpers and nested builders are used, so no instance is created.
     */
    private TransitionExecutionHelper() {
    }

    /**
     * Resolves the state machine and transition ids from the entity's initial transition, then
     * starts and finishes the transition with no association changes recorded in between.
     */
    public static StateMachineTransitionInstance executeInitialTransition(BusinessEntityHolder<?> entity, EventEntity eventEntity, Long userId, boolean composite, boolean newTransactionEnabled) {
        return initialTransitionExecutor(entity, eventEntity, userId, composite, newTransactionEnabled).execute();
    }

    /**
     * Sets only the transition id, so the context's state machine id is left as the context
     * created it; the overload that takes stateMachineId sets both.
     */
    public static StateMachineTransitionInstance executeTransition(BusinessEntityHolder<?> entity, EventEntity eventEntity, String transitionId, Long userId, boolean composite, boolean newTransactionEnabled) {
        return transitionExecutor(entity, eventEntity, transitionId, userId, composite, newTransactionEnabled).execute();
    }

    /**
     * Runs without an event and not as a composite, and returns only the resulting entity. The
     * unchecked cast means a different entity class from finishTransition shows up as a
     * ClassCastException at the caller's assignment.
     */
    public static <T extends BusinessEntityHolder<?>> T executeInitialTransition(T entity, Long userId, boolean newTransactionEnabled) {
        return (T) executeInitialTransition(entity, null, userId, false, newTransactionEnabled).getEntity();
    }

    public static <T extends BusinessEntityHolder<?>> T executeTransition(T entity, String transitionId, Long userId, boolean newTransactionEnabled) {
        return (T) executeTransition(entity, null, transitionId, userId, false, newTransactionEnabled).getEntity();
    }

    /**
     * Like the overload above, but sets an explicit state machine id and passes the event entity
     * through.
     */
    public static <T extends BusinessEntityHolder<?>> T executeTransition(T entity, EventEntity eventEntity, String stateMachineId, String transitionId, Long userId, boolean newTransactionEnabled) {
        return (T) transitionExecutor(entity, eventEntity, stateMachineId, transitionId, userId, false, newTransactionEnabled).execute().getEntity();
    }

    /**
     * initialTransition reads the entity's descriptor id, so it must run after the constructor has
     * set the entity, which the chain guarantees.
     */
    public static TransitionExceutionStarter initialTransitionExecutor(BusinessEntityHolder<?> entity, EventEntity eventEntity, Long userId, boolean composite, boolean newTransactionEnabled) {
        return new TransitionExceutionStarter(entity, userId, newTransactionEnabled).initialTransition().eventEntity(eventEntity).composite(composite);
    }

    public static TransitionExceutionStarter transitionExecutor(BusinessEntityHolder<?> entity, EventEntity eventEntity, String transitionId, Long userId, boolean composite, boolean newTransactionEnabled) {
        return new TransitionExceutionStarter(entity, userId, newTransactionEnabled).transitionId(transitionId).eventEntity(eventEntity).composite(composite);
    }

    public static TransitionExceutionStarter transitionExecutor(BusinessEntityHolder<?> entity, EventEntity eventEntity, String stateMachineId, String transitionId, Long userId, boolean composite, boolean newTransactionEnabled) {
        // Each setter in this chain writes a separate context field, so their order here does not
        // change the result.
        return new TransitionExceutionStarter(entity, userId, newTransactionEnabled).eventEntity(eventEntity).stateMachineId(stateMachineId).transitionId(transitionId).composite(composite);
    }

    /**
     * Mutable builder. Each setter writes into the shared context, or into the event field, and
     * returns this for chaining. start then hands the same context object to the finisher.
     */
    public static class TransitionExceutionStarter {
        private BusinessEntityHolder<?> entity;
        private EventEntity eventEntity;

        /**
         * Created once per starter and passed by reference to the finisher, so later changes to it
         * are still seen by finishTransition.
         */
        private final TransitionExecutionContext transitionExecutionContext;

        /**
         * Looked up through EJBHelper each time a starter is constructed.
         */
        private StateMachineManager stateMachineManager = EJBHelper.getInstance().getEjb(StateMachineManager.class);

        /**
         * The user id goes into the context constructor. entity() then validates the entity and
         * copies its ids.
         */
        private TransitionExceutionStarter(BusinessEntityHolder<?> entity, Long userId, boolean newTransactionEnabled) {
            this.transitionExecutionContext = new TransitionExecutionContext(userId);
            this.entity(entity);
            this.newTransactionEnabled(newTransactionEnabled);
        }

        /**
         * Rejects a null entity. The entity id is stored as a string, and a null id, as on an
         * entity with no id yet, stays null. Calling this again overwrites both ids in the
         * context.
         */
        public TransitionExceutionStarter entity(BusinessEntityHolder<?> entity) {
            Assert.notNull(entity, "entity must be not null!");
            this.entity = entity;
            this.transitionExecutionContext.setEntityId(entity.getId() == null ? null : entity.getId().toString());
            this.transitionExecutionContext.setBusinessEntityDescriptorId(entity.getBusinessEntityDescriptorId());
            return this;
        }

        /**
         * The event entity is not passed to startTransition; only the reference in the context is.
         * The entity is therefore attached to the returned instance afterwards.
         */
        public TransitionExecutionFinisher start() {
            StateMachineTransitionInstance transitionInstance = stateMachineManager.startTransition(entity, transitionExecutionContext.getStateMachineId(), transitionExecutionContext.getTransitionId(), transitionExecutionContext, false);
            transitionInstance.setEventEntity(eventEntity);
            return new TransitionExecutionFinisher(transitionExecutionContext, transitionInstance);
        }

        /**
         * Starts and finishes at once, with no reference or composite changes recorded between the
         * two phases.
         */
        public StateMachineTransitionInstance execute() {
            return start().finish();
        }

        public TransitionExceutionStarter userId(Long userId) {
            transitionExecutionContext.setUser(userId);
            return this;
        }

        protected TransitionExceutionStarter transitionId(String transitionId) {
            transitionExecutionContext.setTransitionId(transitionId);
            return this;
        }

        public TransitionExceutionStarter composite(boolean composite) {
            transitionExecutionContext.setComposite(composite);
            return this;
        }

        /**
         * Clears the held event entity so that a reference set on its own is not paired with an
         * entity left over from an earlier eventEntity call.
         */
        public TransitionExceutionStarter eventRef(BusinessEntityHolderReference<Long> eventRef) {
            this.eventEntity = null;
            transitionExecutionContext.setEventRef(eventRef);
            return this;
        }

        /**
         * eventRef must run first because it nulls the event field; in the reverse order the
         * entity would be lost. A null event gives a null reference, and an event with descriptor
         * id D and id 9 gives a reference (D, 9).
         */
        public TransitionExceutionStarter eventEntity(EventEntity eventEntity) {
            eventRef(eventEntity == null ? null : new BusinessEntityHolderReference(eventEntity.getBusinessEntityDescriptorId(), eventEntity.getId()));
            this.eventEntity = eventEntity;
            return this;
        }

        protected TransitionExceutionStarter stateMachineId(String stateMachineId) {
            transitionExecutionContext.setStateMachineId(stateMachineId);
            return this;
        }

        /**
         * Both ids come from the initial transition of the state machine registered for the
         * entity's descriptor id. The assertions fail if there is no descriptor id, no state
         * machine or no initial transition.
         */
        protected TransitionExceutionStarter initialTransition() {
            Assert.notNull(entity.getBusinessEntityDescriptorId(), "entity instance must refere to an entity descriptor!");
            StateMachine stateMachine = stateMachineManager.getStateMachine(entity.getBusinessEntityDescriptorId());
            Assert.notNull(stateMachine, "Cannot find state machine for entity " + entity.getBusinessEntityDescriptorId());
            Assert.notNull(stateMachine.getInitialTransition(), "The state machine for entity '" + entity.getBusinessEntityDescriptorId() + "\' doesn't have initial transition!");
            stateMachineId(stateMachine.getInitialTransition().getStateMachineEntityId());
            transitionId(stateMachine.getInitialTransition().getId());
            return this;
        }

        /**
         * Stored only in the context; start and finish read it from there.
         */
        public TransitionExceutionStarter newTransactionEnabled(boolean newTransactionEnabled) {
            transitionExecutionContext.setNewTransactionEnabled(newTransactionEnabled);
            return this;
        }

        public TransitionExceutionStarter applicationUrl(String applicationUrl) {
            transitionExecutionContext.setApplicationUrl(applicationUrl);
            return this;
        }

        public TransitionExceutionStarter desktopView(boolean desktopView) {
            transitionExecutionContext.setDesktopView(desktopView);
            return this;
        }

        /**
         * The map is handed to the context setter as given; callers that change it after this call
         * should expect those changes to be visible through the context.
         */
        public TransitionExceutionStarter globalParameters(Map<String, Object> globalParameters) {
            transitionExecutionContext.setGlobalParameters(globalParameters);
            return this;
        }

        public BusinessEntityHolder<?> getEntity() {
            return entity;
        }

        /**
         * Exposes the shared context, so values changed through it before finish still reach
         * finishTransition.
         */
        public TransitionExecutionContext getTransitionExecutionContext() {
            return transitionExecutionContext;
        }

    }

    /**
     * Second phase. It holds the started transition instance and the same context as the starter.
     * The mutators below record association changes, either on the instance's EntityInfo or as
     * AssociationModificationInfo entries in the context, and finish submits them all.
     */
    public static class TransitionExecutionFinisher {
        private StateMachineManager stateMachineManager = EJBHelper.getInstance().getEjb(StateMachineManager.class);
        private BusinessEntityManager businessEntityManager = EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
        private final TransitionExecutionContext transitionExecutionContext;

        /**
         * Replaced by the manager's result in finish, so after finishing, getTransitionInstance
         * returns the finished instance.
         */
        private StateMachineTransitionInstance transitionInstance;

        /**
         * Ensures an EntityInfo exists so that the mutators can record replaced references and
         * composite infos without creating one first.
         */
        private TransitionExecutionFinisher(TransitionExecutionContext transitionExecutionContext, StateMachineTransitionInstance transitionInstance) {
            this.transitionExecutionContext = transitionExecutionContext;
            this.transitionInstance = transitionInstance;
            if (transitionInstance.getEntityInfo() == null) {
                transitionInstance.setEntityInfo(new EntityInfo());
            }
        }

        /**
         * Hands the instance and the accumulated context to the manager and keeps its returned
         * instance.
         */
        public StateMachineTransitionInstance finish() {
            transitionInstance = stateMachineManager.finishTransition(transitionInstance, transitionExecutionContext);
            return transitionInstance;
        }

        /**
         * Unchecked cast to the caller's expected entity type, after finishing.
         */
        public <T extends BusinessEntityHolder<?>> T finishWithEntity() {
            return (T) finish().getEntity();
        }

        /**
         * Same as finish; it matches the starter's execute name.
         */
        public StateMachineTransitionInstance execute() {
            return finish();
        }

        /**
         * Replaces the whole EntityInfo, discarding any replaced references, orphan ids and
         * composite infos recorded earlier.
         */
        public TransitionExecutionFinisher entityInfo(EntityInfo entityInfo) {
            transitionInstance.setEntityInfo(entityInfo);
            return this;
        }

        /**
         * Overrides the event entity attached by the starter's start.
         */
        public TransitionExecutionFinisher eventEntity(EventEntity eventEntity) {
            transitionInstance.setEventEntity(eventEntity);
            return this;
        }

        /**
         * Acts only on a one-to-one reference that is mapped by the target and has no join column,
         * meaning the foreign key sits on the target side. Any other reference passes the checks
         * but returns unchanged.
         */
        public TransitionExecutionFinisher referenceWithFk(String associationId, BusinessEntityHolder<?> entity) {
            BusinessEntityDescriptorItem descriptorItem = findRelationItem(associationId, false);
            RelationFieldDescriptor relationFieldDescriptor = (RelationFieldDescriptor) descriptorItem.getDescriptor();
            if (relationFieldDescriptor.isToOne()) {
                boolean oneToOneReferenceWithFk = descriptorItem.isOneToOneRelation() &&
                        descriptorItem.hasTargetMappedBy() && !descriptorItem.hasJoinColumn();
                if (oneToOneReferenceWithFk) {
                    if (transitionInstance.getEntityInfo() != null) {
                        Serializable newId = entity == null ? null : entity.getId();

                        // replacedReferences keeps the id the association held before the first
                        // change in this transition. For example, if the original id is 5, setting
                        // 7 records 5, and a later call with id 5 or with null removes that
                        // record.
                        if (transitionInstance.getEntityInfo().getReplacedReferences().containsKey(associationId)) {
                            if (entity == null || Objects.equals(entity.getId(), transitionInstance.getEntityInfo().getReplacedReferences().get(associationId))) {
                                transitionInstance.getEntityInfo().getReplacedReferences().remove(associationId);
                            }
                        } else {
                            // The current value is read before the setter further down overwrites
                            // it. An old value that is not Identifiable, or whose id equals the
                            // new id, records nothing.
                            Object oldEntity = ReflectionUtils.invokeGetterByFieldName(associationId, transitionInstance.getEntity());
                            if (oldEntity != null) {
                                Object oldId = oldEntity instanceof Identifiable? ((Identifiable) oldEntity).getId() : null;
                                if (oldId != null && !Objects.equals(oldId, newId)) {
                                    transitionInstance.getEntityInfo().getReplacedReferences().put(associationId, (Serializable) oldId);
                                }
                            }
                        }

                        // Points the new target's mappedBy field back to the transition's entity,
                        // using the entity's class as the setter's parameter type.
                        ReflectionUtils.invokeSetterByFieldName(relationFieldDescriptor.getTargetMappedBy(), entity, transitionInstance.getEntity().getClass(), transitionInstance.getEntity());
                        // Stores the new id as the only added id for this association. An existing
                        // info has its added list cleared first, so repeated calls keep just the
                        // latest id. A null target adds nothing.
                        if (newId != null && !Objects.equals(newId, transitionInstance.getEntityInfo().getReplacedReferences().get(associationId))) {
                            AssociationModificationInfo info = findAssociationModificationInfo(associationId);
                            if (info == null) {
                                info = new AssociationModificationInfo(descriptorItem.generateId(), Lists.newArrayList((Serializable) newId), null, null, null, null, null);
                                transitionExecutionContext.getAssociationModificationInfo().add(info);
                            } else {
                                info.getAddedEntityIds().clear();
                                info.getAddedEntityIds().add((Serializable) newId);
                            }
                        }
                        // Finally writes the new target into the association field of the
                        // transition's entity. The setter's parameter type comes from the target
                        // root descriptor's Java class.
                        ReflectionUtils.invokeSetterByFieldNameWithParentValueClass(associationId, transitionInstance.getEntity(), businessEntityManager.getBusinessEntityById(relationFieldDescriptor.getTargetBusinessEntityRootId()).getJavaClass(), entity);
                    }
                }
            }
            return this;
        }

        /**
         * Single-id wrapper; the removed set is null, so only additions are recorded.
         */
        public TransitionExecutionFinisher addedToManyReference(String associationId, Serializable addedEntityId) {
            return toManyReferences(associationId, Sets.newHashSet(addedEntityId), null);
        }

        /**
         * Single-id wrapper; the added set is null, so only removals are recorded.
         */
        public TransitionExecutionFinisher removedToManyReference(String associationId, Serializable removedEntityId) {
            return toManyReferences(associationId, null, Sets.newHashSet(removedEntityId));
        }

        /**
         * Requires a reference, not composite, to-many association. There is one info per
         * association: the first call copies the sets into new lists, and later calls append to
         * them, so an id passed in two calls appears twice.
         */
        public TransitionExecutionFinisher toManyReferences(String associationId, Set<Serializable> addedEntityIds, Set<Serializable> removedEntityIds) {
            BusinessEntityDescriptorItem descriptorItem = findRelationItem(associationId, false);
            Assert.isTrue(descriptorItem.isToManyRelation(), String.format("Descriptor item %s doesn't refere to a ToMany association!", descriptorItem.generateId()));
            AssociationModificationInfo info = findAssociationModificationInfo(associationId);
            if (info == null) {
                info = new AssociationModificationInfo(descriptorItem.generateId(), addedEntityIds == null ? null : new ArrayList<>(addedEntityIds), removedEntityIds == null ? null : new ArrayList<>(removedEntityIds), null, null, null, null);
                transitionExecutionContext.getAssociationModificationInfo().add(info);
            } else {
                if (addedEntityIds != null) {
                    info.getAddedEntityIds().addAll(addedEntityIds);
                }
                if (removedEntityIds != null) {
                    info.getRemovedEntityIds().addAll(removedEntityIds);
                }
            }
            return this;
        }

        /**
         * Handles one-to-one composites directly, and routes every other composite kind through
         * toManyComposites, which asserts one-to-many.
         */
        public TransitionExecutionFinisher composite(String associationId, BusinessEntityHolder<?> entity, EntityInfo entityInfo) {
            BusinessEntityDescriptorItem descriptorItem = findRelationItem(associationId, true);
            if (((RelationFieldDescriptor) descriptorItem.getDescriptor()).isOneToOne()) {
                // Only the first replaced child is stored as an orphan. For example, with original
                // child 3, setting child 4 records orphan 3, and setting child 5 afterwards leaves
                // it at 3.
                boolean mustStoreOrphanId = transitionInstance.getEntityInfo() != null &&
                        transitionInstance.getEntityInfo().getOneToOneCompositeOrphanId(associationId) == null;
                // Read before the setter below overwrites the field, so the previous child is
                // still available.
                Object oldEntity = mustStoreOrphanId ? ReflectionUtils.invokeGetterByFieldName(associationId, transitionInstance.getEntity()) : null;
                Object oldId = oldEntity instanceof Identifiable ? ((Identifiable) oldEntity).getId() : null;
                Object newId = entity == null ? null : entity.getId();
                ReflectionUtils.invokeSetterByFieldNameWithParentValueClass(associationId, transitionInstance.getEntity(), businessEntityManager.getBusinessEntityById(((RelationFieldDescriptor) descriptorItem.getDescriptor()).getTargetBusinessEntityRootId()).getJavaClass(), entity);
                // Composite infos for the association are reset on every call, so only the latest
                // child, if any, keeps its EntityInfo.
                transitionInstance.getEntityInfo().deleteCompositeEntityInfos(associationId);
                if (entity != null) {
                    transitionInstance.getEntityInfo().addCompositeEntityInfo(associationId, entity, entityInfo);
                }
                if (mustStoreOrphanId && oldId != null && !Objects.equals(oldId, newId)) {
                    transitionInstance.getEntityInfo().addOneToOneCompositeOrphanId(associationId, (Serializable) oldId);
                }
            } else if (entity != null) {
                if (entity.getId() == null) {
                    toManyComposites(associationId, Arrays.asList(new EntityWithInfo(entity, entityInfo)), null, null);
                } else {
                    this.toManyComposites(associationId, null, Arrays.asList(new EntityWithInfo((BusinessEntityHolder<?>) entity, entityInfo)), null);
                }
            }
            return this;
        }

        /**
         * Unlike toManyComposites, a composite that is not one-to-many makes this a silent no-op
         * rather than a failed assertion.
         */
        public TransitionExecutionFinisher removedToManyComposite(String associationId, Serializable removedEntityId) {
            BusinessEntityDescriptorItem descriptorItem = findRelationItem(associationId, true);
            if (((RelationFieldDescriptor) descriptorItem.getDescriptor()).isOneToMany()) {
                return toManyComposites(associationId, null, null, Sets.newHashSet(removedEntityId));
            }
            return this;
        }

        /**
         * Requires a composite one-to-many association and merges into one info per association.
         * Entities are appended to lists, while their EntityInfos go into maps keyed by entity, so
         * an equal entity passed again replaces its earlier info.
         */
        public TransitionExecutionFinisher toManyComposites(String associationId, List<EntityWithInfo<?>> newComposites, List<EntityWithInfo<?>> modifiedComposites, Set<Serializable> removedEntityIds) {
            BusinessEntityDescriptorItem descriptorItem = findRelationItem(associationId, true);
            Assert.isTrue(((RelationFieldDescriptor) descriptorItem.getDescriptor()).isOneToMany(), String.format("Descriptor item %s doesn't refere to a OneToMany association!", descriptorItem.generateId()));
            AssociationModificationInfo info = findAssociationModificationInfo(associationId);
            if (info == null) {
                info = new AssociationModificationInfo(descriptorItem.generateId(), null, removedEntityIds == null ? null : new ArrayList<>(removedEntityIds), getEntities(newComposites), getEntities(modifiedComposites), getEntityInfoMap(newComposites), getEntityInfoMap(modifiedComposites));
                transitionExecutionContext.getAssociationModificationInfo().add(info);
            } else {
                if (newComposites != null) {
                    info.getNewCompositeEntities().addAll(getEntities(newComposites));
                    info.getNewEntityInfos().putAll(getEntityInfoMap(newComposites));
                }
                if (modifiedComposites != null) {
                    info.getModifiedCompositeEntities().addAll(getEntities(modifiedComposites));
                    info.getModifiedEntityInfos().putAll(getEntityInfoMap(modifiedComposites));
                }
                if (removedEntityIds != null) {
                    info.getRemovedEntityIds().addAll(removedEntityIds);
                }
            }
            return this;
        }

        /**
         * Returns null rather than an empty list for a null input, so an info created from it
         * holds null for that part.
         */
        private List<BusinessEntityHolder> getEntities(List<EntityWithInfo<?>> collection) {
            return collection == null ? null : collection.stream().map(EntityWithInfo::getEntity).collect(Collectors.toList());
        }

        /**
         * When two entities are equal under their equals and hashCode, the later one's EntityInfo
         * wins.
         */
        private Map<BusinessEntityHolder, EntityInfo> getEntityInfoMap(List<EntityWithInfo<?>> collection) {
            if (collection == null) {
                return null;
            }
            Map<BusinessEntityHolder, EntityInfo> map = new HashMap<>();
            for (EntityWithInfo<?> e : collection) {
                map.put(e.getEntity(), e.getEntityInfo());
            }
            return map;
        }

        /**
         * Looks up the descriptor item by the transition entity's descriptor id and the
         * association id. It then asserts that the item exists, that it is a relation field with a
         * RelationFieldDescriptor, and that it is of the requested composite or reference kind.
         * Callers rely on this to cast getDescriptor safely.
         */
        private BusinessEntityDescriptorItem findRelationItem(String associationId, boolean composite) {
            BusinessEntityDescriptorItem descriptorItem = businessEntityManager.getBusinessEntityItemEntity(getEntity().getBusinessEntityDescriptorId(), associationId);
            Assert.notNull(descriptorItem, String.format("Descriptor item %s/%s not found!", getEntity().getBusinessEntityDescriptorId(), associationId));
            Assert.isTrue(FieldType.RelationField.name().equals(descriptorItem.getFieldType()) && (Object) descriptorItem.getDescriptor() instanceof RelationFieldDescriptor, String.format("Descriptor item %s must be an Association field!", descriptorItem.generateId()));
            Assert.isTrue(composite ? ((RelationFieldDescriptor) descriptorItem.getDescriptor()).isComposite() : ((RelationFieldDescriptor) descriptorItem.getDescriptor()).isReference(), String.format("Descriptor item %s doesn't refere to a %s association!", descriptorItem.generateId(), composite ? "Composite" : "Reference"));
            return descriptorItem;
        }

        /**
         * Creates the context's list lazily so that callers can always add to it. It returns the
         * first info whose owner-side association name equals associationId, or null.
         */
        private AssociationModificationInfo findAssociationModificationInfo(String associationId) {
            AssociationModificationInfo info = null;
            if (transitionExecutionContext.getAssociationModificationInfo() == null) {
                transitionExecutionContext.setAssociationModificationInfo(new ArrayList<>());
            } else {
                for (AssociationModificationInfo inf : transitionExecutionContext.getAssociationModificationInfo()) {
                    if (associationId.equals(inf.getReferenceNameOfAssociationFieldDescriptorOfOwnerEntity())) {
                        info = inf;
                        break;
                    }
                }
            }
            return info;
        }

        /**
         * The same object the starter built, now also holding the recorded association
         * modifications.
         */
        public TransitionExecutionContext getTransitionExecutionContext() {
            return transitionExecutionContext;
        }

        public StateMachineTransitionInstance getTransitionInstance() {
            return transitionInstance;
        }

        /**
         * Reads from the current transition instance, so after finish it is the entity returned by
         * the manager.
         */
        protected BusinessEntityHolder<?> getEntity() {
            return this.transitionInstance.getEntity();
        }

    }
}
