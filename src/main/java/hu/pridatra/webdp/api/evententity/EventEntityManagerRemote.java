package hu.pridatra.webdp.api.evententity;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSource;
import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.cache.CachingManager;
import hu.pridatra.webdp.model.association.AssociationModificationInfo;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessEntityHolderReference;
import hu.pridatra.webdp.model.event.AssociationPath;
import hu.pridatra.webdp.model.event.EventDescriptor;
import hu.pridatra.webdp.model.event.EventEntity;
import hu.pridatra.webdp.model.event.ModifiedData;
import hu.pridatra.webdp.model.filter.Join;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.model.statemachine.EntityWithInfo;
import hu.pridatra.webdp.util.Pair;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The EventEntityManager Remote EJB3 interface.
 */
public interface EventEntityManagerRemote extends CachingManager {

    /**
     *
     * @param id Event descriptor ID
     * @return The event descriptor
     */
    EventDescriptor findEventDescriptor(String id);

    /**
     *
     * @param entityId Entity Id
     * @return List of event descriptors
     */
    List<EventDescriptor> findAllEventDescriptors(String entityId);


    /**
     *
     * @param stateMachineId State machine Id
     * @return List of event descriptors
     */
    List<EventDescriptor> findAllEventDescriptorsByEventStateMachine(String stateMachineId);

    /**
     * Event ids are Long, while main entity ids are Serializable and are kept on the event as
     * strings (see EventEntityUtil.createEventEntity).
     */
    EventEntity findEventEntity(final Long eventId);

    /**
     * Yes/no form of findInProgressEvents for the same event source reference.
     */
    boolean hasInProgressEvent(BusinessEntityHolderReference eventSource);

    /**
     * Returns every in-progress event for the source as a list, unlike findIndirectEvent, which
     * returns only the first one.
     */
    List<EventEntity> findInProgressEvents(BusinessEntityHolderReference eventSource);

    /**
     * Find the entity that is associated to the event. If the event is direct then a normal BusinessEntityDataSource
     * finder is used. Otherwise it looks for all association request with reverse direction and with the same backlink
     * reference in the indirect event descriptor.
     *
     * @param eventId Event Entity ID
     * @return associated entity
     */
    EntityWithInfo<?> findAssociatedEntity(final Long eventId);

    /**
     * Find the entity that is associated to the event.
     *
     * @param eventEntity Event Entity
     * @return associated entity
     */
    EntityWithInfo<?> findAssociatedEntity(final EventEntity eventEntity);

    /**
     * Like findAssociatedEntity(Long), but the caller supplies the main entity id and descriptor
     * id and the association paths to load with the entity.
     * EventEntityUtil.checkEventEntityReferences is the helper that compares such an id and
     * descriptor pair with the event.
     */
    EntityWithInfo<?> findAssociatedEntity(final Long eventId, Serializable mainEntityId,
                                           String mainEntityDescrId, List<AssociationPath> selectedAssociationPaths);

    /**
     * Same as the overload above, but takes an already loaded event entity instead of its id.
     */
    EntityWithInfo<?> findAssociatedEntity(final EventEntity eventEntity, final Serializable mainEntityId,
                                           final String mainEntityDescrId, final List<AssociationPath> selectedAssociationPaths);

    /**
     * Returns the given entity with its info after the event is applied. This overload takes the
     * event id; updateWithEvent takes the loaded event entity.
     */
    EntityWithInfo<?> updateWithEventData(BusinessEntityHolder<?> entity, EntityInfo entityInfo, final Long eventId);

    /**
     * Counterpart of updateWithEventData for callers that already hold the event entity.
     */
    EntityWithInfo<?> updateWithEvent(BusinessEntityHolder<?> entity, EntityInfo entityInfo, EventEntity eventEntity);

    /**
     * This method creates the modified data that represents the difference between the two business entities. Fields in
     * the created data are filled with the modification of the second entity compared to the first one. To be able
     * to handle modification of a deleted entity the entity info must be involved.
     *
     * @param originalEntity the first entity that is compared to the second one.
     * @param eventBasedEntity the second entity that is compared to the first one.
     * @param entityInfo indicates the deleted entity changes.
     * @param associationModificationInfos if an association is deleted then this contains the identifier and the reason
     * @return the modified data containing the difference.
     */
    ModifiedData createModifiedData(BusinessEntityHolder<?> originalEntity, BusinessEntityHolder<?> eventBasedEntity,
                                    EntityInfo entityInfo, Map<String, AssociationModificationInfo> associationModificationInfos);


    /**
     * Find the original and the event based entity. The pair contains firstly the original entity and
     * secondly the event based entity. Searches the entity based on the event id.
     *
     * @param dataSourceContext the context of the search.
     * @param entityDescriptorId type of the business entity.
     * @param mainEntityId the id of the entity to find.
     * @param eventId the id of the event.
     * @param selectedAssociations the references to the field that should be loaded.
     *
     * @return the pair of the business entities.
     */
    Pair<BusinessEntityHolder<?>, EventBasedEntityWithInfo<?>> findOriginalAndEventBasedEntity(DataSourceContext dataSourceContext, String entityDescriptorId,
                                                                                         Serializable mainEntityId, Long eventId, Set<String> selectedAssociations,
                                                                                         List<AssociationPath> selectedAssociationPaths, String selectSort,
                                                                                         String selectSortOrder, List<Join> joins,
                                                                                         BusinessEntityDataSource.JoinFetchMode joinFetchMode, boolean showDeleted);

    /**
     * Get the original entity for the event.
     *
     * @param entityDescriptorId the descriptor id of the main entity.
     * @param mainEntityId the id of the main entity.
     * @param eventId the id of the event.
     * @param selectedAssociations the references to the field that should be loaded.
     * @return the original entity.
     */
    BusinessEntityHolder<?> getOriginalEntityForEvent(DataSourceContext dataSourceContext, String entityDescriptorId, Serializable mainEntityId, Long eventId, Set<String> selectedAssociations);

    /**
     * Returns an in progress event for a main entity. If there is more than one in progress event
     * the first is returned.
     *
     * @param mainEntityDescrId the descriptor id of the main entity.
     * @param mainEntityId the id of the main entity.
     * @return the primary event entity.
     */
    EventEntity findIndirectEvent(String mainEntityDescrId, Serializable mainEntityId);

    /**
     * Get the descriptor id of the given event.
     *
     * @param eventId the id of the event.
     * @return the descriptor id of the event.
     */
    String getEventEntityDescriptorId(Long eventId);

    /**
     * Persist an event descriptor.
     *
     * @param eventDescriptor The Event descriptor
     * @param executionContext The method execution context
     * @return The event descriptor
     */
    EventDescriptor saveEventDescriptor(EventDescriptor eventDescriptor, MethodExecutionContext executionContext);

    /**
     * Persist an event entity
     *
     * @param eventEntity The Event entity
     * @param executionContext The method execution context
     * @return The event entity
     */
    EventEntity saveEventEntity(EventEntity eventEntity, MethodExecutionContext executionContext);

    /**
     * Decides if an entity descriptor is an event entity descriptor.
     *
     * @param entityDescriptorId The entity descriptor identifier
     */
    boolean isEventEntityDescriptor(String entityDescriptorId);

    /**
     * Return a business entity descriptor of the root of the event entity descriptor tree.
     * This entity descriptor is a parent of all other event entity descriptors.
     */
    BusinessEntityDescriptor getRootEventEntityDescriptor();

    /**
     * Returns the business entity descriptors of the children of the root of the event entity descriptor tree.
     * With other words these are the main entity descriptors into which event entity descriptors can be inherited.
     */
    List<BusinessEntityDescriptor> getChildEventEntityDescriptors();

    /**
     * Decides if an entity descriptor has event descriptors.
     *
     * @param entityDescriptorId The entity descriptor identifier
     */
    Boolean hasEventDescriptor(String entityDescriptorId);

    /**
     * Returns the referenced state display names of all event descriptor state machines defined for the entity.
     * Main entity has to be loaded to get reference names.
     *
     * @param mainEntityReference Main entity reference
     * @param mode event reference mode.
     * @param language language code.
     * @return set of state display names
     */
    Set<String> getEventStateDisplayNames(BusinessEntityHolderReference<String> mainEntityReference,
                                          EventEntityListRefreshMode mode, String language);


    /**
     * Returns the state infos for the corresponding display names.
     * State display names must be unique! Only the first state is returned for the display name.
     *
     * @param stateDisplayNames set of state display names
     * @param mainEntityReference Main entity reference
     * @param mode event reference mode.
     * @param language language code.
     */
    List<EventStateInfo> getEventStateInfosByDisplayNames(Set<String> stateDisplayNames,
                                                          BusinessEntityHolderReference<String> mainEntityReference,
                                                          EventEntityListRefreshMode mode, String language);

    /**
     * Returns the revision number of the closed event entity.
     */
    Long getClosedEventRevisionNumber(Long eventId);

    /**
     * Decides if an event entity is closed.
     *
     * @param eventId The Event identifier
     */
    boolean isClosedEvent(Long eventId);

    /**
     * Decides if an event entity is closed.
     *
     * @param eventEntity The Event entity
     */
    boolean isClosedEvent(EventEntity eventEntity);

    /**
     * Validate the event creation.
     * One can create only one (not deleted, not closed) event entity for one main entity, so the revision number is
     * required to create an event entity for an existing main entity instance.
     *
     * @param revisionNumber the revision number of the main entity edited
     * @throws IllegalArgumentException when a validation error occurs.
     */
    void validateCreateEventEntity(String mainEntityDescrId, Serializable mainEntityId, long revisionNumber);

    /**
     * Delete all the event entity descriptors of a given entity descriptor.
     *
     * @param entityDescriptorId descriptor of the source business entity
     */
    void deleteEventDescriptorsByDescriptor(String entityDescriptorId, MethodExecutionContext executionContext);
}
