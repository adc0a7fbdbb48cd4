/*
 * Runs a save as a fixed sequence: doProcess calls the subclass's doSave, merges the result when
 * the CrudManager does not already contain it, runs afterSave validation, and then subscribes the
 * creating user to a new entity. The validation reads relation metadata from
 * BusinessEntityDescriptor items. To-one relations are checked with count queries, and their
 * messages are collected into one ValidationException. To-many multiplicities are checked
 * afterwards and throw on the first violation. The crudManager field is filled lazily by
 * getCrudManager, which doProcess calls before afterSave, and validateMultiplicity later reads
 * that field directly.
 */
package hu.pridatra.webdp.ejb.businessmethod;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessentity.BusinessEntityUtils;
import hu.pridatra.webdp.api.exception.ValidationException;
import hu.pridatra.webdp.api.notification.StreamlineManager;
import hu.pridatra.webdp.api.univ.UnivParameter;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.association.AssociationModificationInfo;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.ReflectionUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Some common save logic. It sequentially calls the {@link #doSave(hu.pridatra.webdp.model.common.BusinessEntityHolder)}
 * and {@link #afterSave(hu.pridatra.webdp.model.common.BusinessEntityHolder)} methods.
 */
public abstract class BaseSaveMethod<R extends BusinessEntityHolder<?>, T extends BusinessEntityHolder<?>> extends WebdpOperationMethod<R, T> {

    /**
     * Looked up once when the instance is built, unlike the CrudManager, which is fetched on first
     * use.
     */
    private final BusinessEntityManager businessEntityManager = (BusinessEntityManager) EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
    private CrudManager crudManager;

    protected BaseSaveMethod(String name) {
        super(name);
    }

    @Override
    protected R doProcess(T entity) {
        // Captured before doSave because saving may assign an id, after which new and existing
        // entities could no longer be told apart; subscribeCreateUser relies on this flag.
        boolean newEntity = entity.getId() == null;
        R result = doSave(entity);
        // An entity outside the CrudManager's persistence context is merged, and the merged
        // instance replaces the result, so afterSave and the caller both get that instance.
        result = (R) (getCrudManager().contains(result) ? result : getCrudManager().merge(result));
        // Runs after the save and merge; a ValidationException thrown from here means
        // subscribeCreateUser is never reached.
        afterSave(result);
        subscribeCreateUser(newEntity, result);
        return result;
    }

    /**
     * Subscribes the creator to the newly created entity.
     * @param newEntity is the StreamLine-supported entity is a new one
     * @param result is the entity just created
     */
    protected void subscribeCreateUser(boolean newEntity, R result) {
        final WebdpModule annotation = result.getClass().getAnnotation(WebdpModule.class);
        // Subscription needs all of these: a new entity, a WebdpModule annotation whose value is
        // not "wdp", and an execution context with a user id; an existing entity or an unannotated
        // class is never subscribed.
        if (newEntity && annotation != null && !"wdp".equals(annotation.value()) && getExecutionContext() != null
                && getExecutionContext().getUserId() != null) {
            final StreamlineManager streamlineManager = (StreamlineManager) EJBHelper.getInstance().getEjb(StreamlineManager.class);
            streamlineManager.subscribeEntity(result.getId(), result.getBusinessEntityDescriptorId(), getExecutionContext().getUserId());
        }
    }

    /**
     * Checks the validity of to-one relations: in case of a one-to-one relation, the referenced entity cannot join to another entity, in case of a many-to-one relation it must fulfill the {@link RelationFieldDescriptor#targetMappedBy} multiplicities.
     * @param entity entity to be checked for valid relation fields
     */
    protected void validateToOneRelationFields(R entity) {
        // One exception gathers the messages from every one-to-one and many-to-one field, and
        // throwThis is called only once, after the loop.
        ValidationException exception = new ValidationException();
        BusinessEntityDescriptor entityDescriptor = getBusinessEntityManager().getBusinessEntityById(entity.getBusinessEntityDescriptorId());
        // Relation kinds other than one-to-one and many-to-one fall through the if/else chain
        // unchecked.
        for (BusinessEntityDescriptorItem relationItem : getBusinessEntityManager().getRelationFields(entityDescriptor.getId())) {
            if (relationItem.isOneToOneRelation()) {
                validateOneToOneRelation(entity, entityDescriptor, relationItem, exception);
            } else if (relationItem.isManyToOneRelation()) {
                validateManyToOneRelation(entity, entityDescriptor, relationItem, exception);
            }
        }
        exception.throwThis();
    }

    /**
     * Checks that the actual one-to-one entity can be paired together with this entity.
     * @param entity entity to be checked for valid relation fields
     * @param entityDescriptor entity descriptor of the entity to be checked for valid relation fields
     * @param relationItem entity descriptor item of the relation field
     * @param exception validation exception where the validation messages will be attached to
     */
    protected void validateOneToOneRelation(R entity, BusinessEntityDescriptor entityDescriptor, BusinessEntityDescriptorItem relationItem, ValidationException exception) {
        Object relatedOneToOneEntity = ReflectionUtils.invokeGetterByFieldName(relationItem.getReferenceName(), entity);
        // find out whether the related entity is associated with another entity,
        // but only if the relation field descriptor contain the join information
        if (relatedOneToOneEntity != null && relationItem.getDescriptor() instanceof RelationFieldDescriptor && ((RelationFieldDescriptor) relationItem.getDescriptor()).isHasJoinColumn()) {
            // Counts entities of the same type that point at the same related entity; e.g. a saved
            // entity with id 5 gets "... where e.field = ? and e.id != ?" with parameters
            // (related, 5), and another entity with id 7 holding the same related entity yields 1
            // and an assocSave_addedToDiffrntEntity message.
            StringBuilder query = new StringBuilder().append("select count(e) from ").
                    append(entityDescriptor.getJavaClass().getSimpleName()).
                    append(" e where e.").
                    append(relationItem.getReferenceName()).append(" = ?");
            // One slot for an unsaved entity, and two when the clause excluding the entity itself
            // is appended.
            Object[] queryParams = new Object[entity.getId() == null ? 1 : 2];
            queryParams[0] = relatedOneToOneEntity;
            if (entity.getId() != null) {
                queryParams[1] = entity.getId();
                query.append(" and e.id != ?");
            }
            Long count = (Long) getCrudManager().runJPQLQueryWithSingleResult(query.toString(), queryParams);
            if (count > 0) {
                BusinessEntityDescriptor targetEntityDescriptor = getBusinessEntityManager().getBusinessEntityById(
                        ((RelationFieldDescriptor) relationItem.getDescriptor()).getTargetBusinessEntityId());
                exception.addValidationMessage(relationItem.getReferenceName(), relationItem.getDisplayNameUniv(), "wdp/assocSave_addedToDiffrntEntity",
                        new Object[]{
                                new UnivParameter(targetEntityDescriptor.getDisplayNameUniv()),
                                new UnivParameter(entityDescriptor.getDisplayNameUniv())
                        });
            }
        }
    }

    /**
     * Checks whether {@link hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor#targetMappedBy} multiplicity criteria are fulfilled or not.
     * @param entity entity to be checked for valid relation fields
     * @param entityDescriptor entity descriptor of the entity to be checked for valid relation fields
     * @param relationItem entity descriptor item of the relation field
     * @param exception validation exception where the validation messages will be attached to
     */
    protected void validateManyToOneRelation(R entity, BusinessEntityDescriptor entityDescriptor, BusinessEntityDescriptorItem relationItem, ValidationException exception) {
        Object relatedEntity = ReflectionUtils.invokeGetterByFieldName(relationItem.getReferenceName(), entity);
        final String targetMappedBy = ((RelationFieldDescriptor) relationItem.getDescriptor()).getTargetMappedBy();
        // A null or non-holder related value skips the check, as does a related entity without an
        // id or a field with an empty targetMappedBy.
        if (relatedEntity instanceof BusinessEntityHolder) {
            final Object relatedEntityId = BusinessEntityUtils.getIdFromEntity(relatedEntity);
            if (relatedEntityId != null && StringUtils.isNotEmpty(targetMappedBy)) {
                // find out whether the currently edited entity is in the multivalued assoc field of the related entity
                // and check the multiplicities
                final BusinessEntityDescriptor targetEntityDescriptor = businessEntityManager.getBusinessEntityById(((RelationFieldDescriptor) relationItem.getDescriptor()).getTargetBusinessEntityRootId());
                // targetMappedBy names the inverse collection on the target root entity, and that
                // inverse field's min/max multiplicities are what this side enforces.
                final BusinessEntityDescriptorItem inverseRelationItem = businessEntityManager.getBusinessEntityItemByPath(targetEntityDescriptor, targetMappedBy);
                final RelationFieldDescriptor inverseRelationFieldDescriptor = (RelationFieldDescriptor) inverseRelationItem.getDescriptor();
                // && binds tighter than ||, so this reads (min set and above zero) or max set; a
                // minimum of 0 with no maximum runs no query.
                if (inverseRelationFieldDescriptor.getMinMultiplicity() != null && inverseRelationFieldDescriptor.getMinMultiplicity() > 0 ||
                        inverseRelationFieldDescriptor.getMaxMultiplicity() != null) {
                    // Counts members of the related entity's inverse collection; when this entity
                    // has an id, the joined element is compared with the entity object itself, not
                    // its id, to leave it out.
                    final StringBuilder query = new StringBuilder().
                            append("select count(e) from ").
                            append(targetEntityDescriptor.getJavaClass().getSimpleName()).
                            append(" e join e.").
                            append(targetMappedBy).
                            append(" j where e.id = ?");
                    Object[] queryParams = new Object[entity.getId() == null ? 1 : 2];
                    queryParams[0] = relatedEntityId;
                    if (entity.getId() != null) {
                        queryParams[1] = entity;
                        query.append(" and j != ?");
                    }
                    final Long persistedCount = (Long) getCrudManager().runJPQLQueryWithSingleResult(query.toString(), queryParams);
                    // Adds one for the entity being saved, which the query leaves out when it has
                    // an id; e.g. max 3 with 3 other members gives 4 and assocSave_max2, and min 2
                    // with no others gives 1 and assocSave_min2.
                    final long count = 1 + persistedCount;
                    if (inverseRelationFieldDescriptor.getMinMultiplicity() != null && count < inverseRelationFieldDescriptor.getMinMultiplicity()) {
                        exception.addValidationMessage(relationItem.getReferenceName(), relationItem.getDisplayNameUniv(), "wdp/assocSave_min2",
                                new Object[]{inverseRelationFieldDescriptor.getMinMultiplicity(),
                                        new UnivParameter(entityDescriptor.getDisplayNameUniv()),
                                        new UnivParameter(targetEntityDescriptor.getDisplayNameUniv())
                                });
                    }
                    if (inverseRelationFieldDescriptor.getMaxMultiplicity() != null && count > inverseRelationFieldDescriptor.getMaxMultiplicity()) {
                        exception.addValidationMessage(relationItem.getReferenceName(), relationItem.getDisplayNameUniv(), "wdp/assocSave_max2",
                                new Object[]{inverseRelationFieldDescriptor.getMaxMultiplicity(),
                                        new UnivParameter(entityDescriptor.getDisplayNameUniv()),
                                        new UnivParameter(targetEntityDescriptor.getDisplayNameUniv())
                                });
                    }
                }
            }
        }
    }

    /**
     * Performs the actual persistence and returns the saved entity; doProcess merges that entity
     * afterwards if it is not managed.
     */
    protected abstract R doSave(T entity);

    protected void afterSave(R entity) {
        // To-one checks run before the multiplicity checks; an override should call super to keep
        // both.
        validateToOneRelationFields(entity);
        validateMultiplicity(entity);
    }

    private void validateMultiplicity(R entity) {
        // validate standard relation field multiplicities
        for (BusinessEntityDescriptorItem relationFieldDescriptorItem : businessEntityManager.getRelationItems(entity.getBusinessEntityDescriptorId())) {
            validateMultiplicity(entity, relationFieldDescriptorItem);
        }

        // validate the related entities in inverse association fields of m:n relations
        if (getExecutionContext().getTransitionExecutionContext().getAssociationModificationInfo() != null) {
            for (AssociationModificationInfo associationModificationInfo : getExecutionContext().getTransitionExecutionContext().getAssociationModificationInfo()) {
                final BusinessEntityDescriptorItem associationFieldDescriptorOfOwnerEntity = businessEntityManager.getBusinessEntityDescriptorItemById(associationModificationInfo.getAssociationFieldDescriptorOfOwnerEntity());
                final RelationFieldDescriptor relationFieldDescriptor = (RelationFieldDescriptor) associationFieldDescriptorOfOwnerEntity.getDescriptor();
                // Only many-to-many fields with an inverse mapping and at least one added or
                // removed id are processed.
                if (associationFieldDescriptorOfOwnerEntity.isManyToManyRelation() && relationFieldDescriptor.getTargetMappedBy() != null
                        && (!CollectionUtils.isEmpty(associationModificationInfo.getAddedEntityIds()) || !CollectionUtils.isEmpty(associationModificationInfo.getRemovedEntityIds()))) {
                    // A set, so an id found in both the added and removed lists is validated only
                    // once.
                    final Set<Serializable> relationEntityIds = new HashSet<Serializable>();
                    if (associationModificationInfo.getAddedEntityIds() != null) {
                        relationEntityIds.addAll(associationModificationInfo.getAddedEntityIds());
                    }
                    if (associationModificationInfo.getRemovedEntityIds() != null) {
                        relationEntityIds.addAll(associationModificationInfo.getRemovedEntityIds());
                    }
                    for (final Serializable relationId : relationEntityIds ) {
                        final BusinessEntityDescriptor relationBusinessEntityDescriptor = businessEntityManager.getBusinessEntityById(relationFieldDescriptor.getTargetBusinessEntityId());
                        // Reads the crudManager field directly, which is already set because
                        // doProcess called getCrudManager before afterSave; ids whose entity is
                        // not found are skipped.
                        final AuditedEntity relationEntity = crudManager.find(relationBusinessEntityDescriptor.getJavaClass(), relationId);
                        if (relationEntity != null) {
                            // we found a "bidirectional" relation field
                            final BusinessEntityDescriptorItem inverseItem =
                                    businessEntityManager.getBusinessEntityItemByPath(relationBusinessEntityDescriptor.getId(), relationFieldDescriptor.getTargetMappedBy());
                            validateMultiplicity(relationEntity, inverseItem);
                        }
                    }
                }
            }
        }
    }

    private void validateMultiplicity(BusinessEntityHolder entity, BusinessEntityDescriptorItem relationFieldDescriptorItem) {
        final RelationFieldDescriptor relationFieldDescriptor = (RelationFieldDescriptor) relationFieldDescriptorItem.getDescriptor();
        final BusinessEntityDescriptor relationBusinessEntityDescriptor = businessEntityManager.getBusinessEntityById(relationFieldDescriptor.getTargetBusinessEntityId());
        // A relation with neither a positive minimum nor a maximum, or one that is not to-many, is
        // not checked at all.
        boolean doMinMultiplicityCheck = relationFieldDescriptor.getMinMultiplicity() != null && relationFieldDescriptor.getMinMultiplicity() > 0;
        boolean doMaxMultiplicityCheck = relationFieldDescriptor.getMaxMultiplicity() != null;
        if ((doMinMultiplicityCheck || doMaxMultiplicityCheck) && relationFieldDescriptorItem.isToManyRelation()) {
            if (relationFieldDescriptorItem.isOneToManyRelation()) {
                // For one-to-many, counts target rows whose mappedBy field equals the entity, then
                // parses the first result through its string form into a long.
                final long actualCount = new Long(crudManager.
                            runJPQLQuery("select count(a) from " + relationBusinessEntityDescriptor.getJavaType() + " a where a." + relationFieldDescriptor.getTargetMappedBy() + " = ?", entity).
                            get(0).
                            toString());
                checkMultiplicity(relationFieldDescriptorItem, relationFieldDescriptor, relationBusinessEntityDescriptor, doMinMultiplicityCheck, doMaxMultiplicityCheck, actualCount);
            } else if (relationFieldDescriptorItem.isManyToManyRelation()) {
                // For many-to-many, reads the collection in memory; a null set counts as zero, so
                // any positive minimum then fails.
                final Set<AuditedEntity> references = (Set<AuditedEntity>) ReflectionUtils.invokeGetterByFieldName(relationFieldDescriptorItem.getReferenceName(), entity);
                long actualCount = 0L;
                if (references != null) {
                    actualCount = references.size();
                }
                checkMultiplicity(relationFieldDescriptorItem, relationFieldDescriptor, relationBusinessEntityDescriptor, doMinMultiplicityCheck, doMaxMultiplicityCheck, actualCount);
            }
        }
    }

    private void checkMultiplicity(BusinessEntityDescriptorItem relationFieldDescriptorItem, RelationFieldDescriptor relationFieldDescriptor, BusinessEntityDescriptor relationBusinessEntityDescriptor, boolean doMinMultiplicityCheck, boolean doMaxMultiplicityCheck, long actualCount) {
        // Unlike the to-one checks, a violation throws at once, so only the first failing field is
        // reported; e.g. min 2 with actualCount 1 throws assocSave_min1 with 2 and the target's
        // display name.
        if (doMinMultiplicityCheck && actualCount < relationFieldDescriptor.getMinMultiplicity()) {
            throw new ValidationException(relationFieldDescriptorItem.getReferenceName(), relationFieldDescriptorItem.getDisplayNameUniv(), "wdp/assocSave_min1",
                    new Object[]{
                            relationFieldDescriptor.getMinMultiplicity(),
                            new UnivParameter(relationBusinessEntityDescriptor.getDisplayNameUniv())
                    });
        }
        if (doMaxMultiplicityCheck && actualCount > relationFieldDescriptor.getMaxMultiplicity()) {
            throw new ValidationException(relationFieldDescriptorItem.getReferenceName(), relationFieldDescriptorItem.getDisplayNameUniv(), "wdp/assocSave_max1",
                    new Object[]{
                            relationFieldDescriptor.getMaxMultiplicity(),
                            new UnivParameter(relationBusinessEntityDescriptor.getDisplayNameUniv())
                    });
        }
    }

    protected BusinessEntityManager getBusinessEntityManager() {
        return businessEntityManager;
    }

    protected CrudManager getCrudManager() {
        // Looks up the CrudManager on the first call and caches it in the field for later calls
        // and for validateMultiplicity.
        if (crudManager == null) {
            crudManager = (CrudManager) EJBHelper.getInstance().getEjb(CrudManager.class);
        }
        return crudManager;
    }

}
