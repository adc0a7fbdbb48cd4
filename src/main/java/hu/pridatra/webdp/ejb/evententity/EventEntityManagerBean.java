/*
 * Stateless EJB that records pending changes ("modified data") against business entities as event
 * entities, and replays those changes onto loaded entities. createModifiedData diffs an original
 * entity against a modified one into nested field-value maps: Composite for to-one compositions,
 * OneToManyComposites for to-many compositions, ModifiedToManyRelation for plain to-many
 * relations, and raw values or target ids for everything else. updateWithEvent and
 * fillWithModifiedData walk the same structure the other way and write it onto an entity.
 * getOriginalEntity and findOriginalEntity choose the baseline: a new instance, an Envers snapshot
 * for closed direct events, or the current stored row. Two shared caches hold event descriptors by
 * id and a per-entity-descriptor "has descriptors" flag.
 */
package hu.pridatra.webdp.ejb.evententity;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessentity.BusinessEntityUtils;
import hu.pridatra.webdp.api.businessentity.Descriptors;
import hu.pridatra.webdp.api.businessentity.JoinUtil;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.cache.AbstractCacheLoader;
import hu.pridatra.webdp.api.cache.WebdpCache;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSource;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSourceManager;
import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.api.evententity.EventBasedEntityWithInfo;
import hu.pridatra.webdp.api.evententity.EventEntityListRefreshMode;
import hu.pridatra.webdp.api.evententity.EventEntityManager;
import hu.pridatra.webdp.api.evententity.EventEntityManagerRemote;
import hu.pridatra.webdp.api.evententity.EventEntityUtil;
import hu.pridatra.webdp.api.evententity.EventStateInfo;
import hu.pridatra.webdp.api.exception.ValidationException;
import hu.pridatra.webdp.api.exception.ValidationMessage;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.api.statemachine.StateMachineEntityDataManager;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.ejb.businessentity.BusinessEntityBuilderUtil;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.MVELRuleUtil;
import hu.pridatra.webdp.ejb.statemachine.MergeHelper;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.EntityModelUtils;
import hu.pridatra.webdp.model.annotation.ModuleUtils;
import hu.pridatra.webdp.model.association.AssociationModificationInfo;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessEntityHolderReference;
import hu.pridatra.webdp.model.common.DynamicItemHolder;
import hu.pridatra.webdp.model.event.AbstractModifiedData;
import hu.pridatra.webdp.model.event.AssociationPath;
import hu.pridatra.webdp.model.event.Composite;
import hu.pridatra.webdp.model.event.EventDescriptor;
import hu.pridatra.webdp.model.event.EventEntity;
import hu.pridatra.webdp.model.event.EventEntityConstants;
import hu.pridatra.webdp.model.event.ModifiedData;
import hu.pridatra.webdp.model.event.ModifiedDataCreateContext;
import hu.pridatra.webdp.model.event.ModifiedToManyRelation;
import hu.pridatra.webdp.model.event.OneToManyComposites;
import hu.pridatra.webdp.model.filter.Join;
import hu.pridatra.webdp.model.queryrow.BusinessEntityDataSourceUtil;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.model.statemachine.EntityWithInfo;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.BeanUtils;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.CompareUtils;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.ReflectionUtils;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.FlushModeType;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.Transient;

import org.hibernate.Session;
import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.envers.query.AuditEntity;
import org.hibernate.envers.query.criteria.AuditProperty;

/**
 * Exposes the same bean through both the local EventEntityManager view and the remote
 * EventEntityManagerRemote view.
 */
@Stateless
@Local(EventEntityManager.class)
@Remote(EventEntityManagerRemote.class)
public class EventEntityManagerBean implements EventEntityManager {

	@EJB
	private CrudManager crudManager;

	@EJB
	private BusinessEntityManager businessEntityManager;

	@EJB
	private BusinessEntityDataSourceManager businessEntityDataSourceManager;

	@EJB
	private StateMachineManager stateMachineManager;

	@EJB
	private StateMachineEntityDataManager stateMachineEntityDataManager;

	@EJB
	private FieldTypeProviderManager fieldTypeProviderManager;

	@EJB
	private UniversalLanguageManager universalLanguageManager;

	@EJB
	private WebdpCacheManager cacheManager;

	/**
	 * Event descriptors keyed by descriptor id. findEventDescriptor fills it lazily, loadCaches
	 * refills it in full, and saveEventDescriptor puts the saved instance into it.
	 */
	private WebdpCache<String, EventDescriptor> eventDescriptorCache;
	/**
	 * Keyed by business entity descriptor id, with both true and false flags cached. loadCaches
	 * clears it. saveEventDescriptor and deleteEventDescriptorsByDescriptor remove only the
	 * affected key, so the next hasEventDescriptor call for that key queries again.
	 */
	private WebdpCache<String, Boolean> hasEventDescriptorCache;

	/**
	 * saveEventEntity delegates to this helper without any processing of its own.
	 */
	@Inject
	private EventEntityOperations eventEntityOperations;

	/**
	 * Used while replaying composite one-to-many changes, to turn the collected added, modified
	 * and removed children into the entity's association state.
	 */
	@Inject
	MergeHelper mergeHelper;

	/**
	 * Thrown by getAssociatedModifiedData only when its allow flag is true.
	 * pathsPointToDeletedEntity catches it to detect an association path whose last id is listed
	 * as removed.
	 */
	public class DeletedEntityFoundException extends RuntimeException {
	}

	/**
	 * Both caches are looked up by name after injection. Until this runs the cache fields are
	 * null, so every cached lookup depends on it.
	 */
	@PostConstruct
	public void init() {
		eventDescriptorCache = cacheManager.getCache("EventDescriptorCache");
		hasEventDescriptorCache = cacheManager.getCache("hasEventDescriptorCache");
	}

	/**
	 * The descriptor-presence cache lets entity types without any event descriptor skip the count
	 * query. The presence check uses the state machine's descriptor id, while the query filters on
	 * the reference's own descriptor id. The id is compared in string form because mainEntityId is
	 * stored as text.
	 */
	@Override
	public boolean hasInProgressEvent(BusinessEntityHolderReference entityRef) {
		StateMachine stateMachine = stateMachineManager.getStateMachine(entityRef);
		if (!hasEventDescriptor(stateMachine.getBusinessEntityDescriptorId())) {
			return false;
		}
		Query query = crudManager.getEntityManager().createQuery("select count(e) from EventEntity e where e.mainEntityDescrId = ?1 and e.mainEntityId = ?2 and e.state = ?3");
		query.setParameter(1, entityRef.getBusinessEntityDescriptorId());
		query.setParameter(2, entityRef.getId().toString());
		query.setParameter(3, EventEntityConstants.STATE_CREATED);
		long eventCount = (Long) query.getSingleResult();
		return eventCount > 0;
	}

	/**
	 * Same filtering as hasInProgressEvent, but returns the events in CREATED state instead of
	 * counting them. Entity types without event descriptors get an immutable empty list.
	 */
	@Override
	public List<EventEntity> findInProgressEvents(BusinessEntityHolderReference entityRef) {
		StateMachine stateMachine = stateMachineManager.getStateMachine(entityRef);
		if (!hasEventDescriptor(stateMachine.getBusinessEntityDescriptorId())) {
			return Collections.emptyList();
		}
		String jpql = "select e from EventEntity e where e.mainEntityDescrId = ?1 and e.mainEntityId = ?2 and e.state = ?3";
		return crudManager.runJPQLQuery(jpql, EventEntity.class, new Object[] { entityRef.getBusinessEntityDescriptorId(), entityRef.getId().toString(), EventEntityConstants.STATE_CREATED });
	}

	/**
	 * Resolves the event through findEventEntity(Long), which throws BaseException when no event
	 * has that id, then looks up its main entity.
	 */
	public EntityWithInfo<?> findAssociatedEntity(Long eventId) {
		return findAssociatedEntity(findEventEntity(eventId));
	}

	/**
	 * The main entity id is stored as a string, so getCastedId converts it back to the
	 * descriptor's id type before the lookup. No association paths are given, so the main entity
	 * itself is returned with the event applied.
	 */
	@Override
	public EntityWithInfo<?> findAssociatedEntity(EventEntity eventEntity) {
		Serializable entityId = eventEntity.getMainEntityId() == null ? null : businessEntityManager.getCastedId(eventEntity.getMainEntityDescrId(), eventEntity.getMainEntityId());
		return findAssociatedEntity(eventEntity, entityId, eventEntity.getMainEntityDescrId(), null);
	}

	public EntityWithInfo<?> findAssociatedEntity(Long eventId, Serializable entityId, String entityDescrId, List<AssociationPath> associationPaths) {
		return findAssociatedEntity(findEventEntity(eventId), entityId, entityDescrId, associationPaths);
	}

	/**
	 * Has three outcomes. For a DIRECT event whose paths reach a live child, the whole main entity
	 * is loaded with the path joined, the full event is replayed, and the finder captures the
	 * child during the replay. For a DIRECT event with no paths, or with paths ending at a removed
	 * child, the entity is loaded directly and only the sub-data picked by the paths is applied.
	 * For an INDIRECT event, the related entity is returned as stored, with nothing replayed. The
	 * event is evicted from the Hibernate session at the end.
	 */
	@Override
	public EntityWithInfo<?> findAssociatedEntity(EventEntity eventEntity, Serializable entityId, String entityDescrId, List<AssociationPath> associationPaths) {
		Assert.notNull(eventEntity, "EventEntity must be not null");

		EntityWithInfo<?> result;
		if (eventEntity.getEventDescriptor().getType() == EventDescriptor.EventType.DIRECT) {
			// Only when no entity id is supplied does the lookup fall back to the event's main
			// entity, and only then is entityDescrId replaced as well.
			if (entityId == null) {
				entityId = eventEntity.getMainEntityId() == null ? null : businessEntityManager.getCastedId(eventEntity.getMainEntityDescrId(), eventEntity.getMainEntityId());
				entityDescrId = eventEntity.getMainEntityDescrId();
			}

			// A path whose final id appears among the removed ids of a one-to-many composite is
			// sent to the else branch, because that child no longer exists in the event's version
			// of the main entity.
			if (!CollectionUtils.isEmpty(associationPaths) && !pathsPointToDeletedEntity(entityId, eventEntity, associationPaths)) {
				Serializable mainEntityId = eventEntity.getMainEntityId() == null ? null : businessEntityManager.getCastedId(eventEntity.getMainEntityDescrId(), eventEntity.getMainEntityId());
				String assocPathJoinPropertyId = getJoinPropertyId(associationPaths);
				// The paths are flattened into one dotted property id, for example "lines" then
				// "details" gives "lines.details", and that id is fetched with a LEFT join so the
				// child is loaded with the main entity.
				List<Join> originalMainJoins = Lists.newArrayList(new Join(assocPathJoinPropertyId, Join.JoinType.LEFT, true));
				BusinessEntityHolder<?> mainOriginalEntity = getOriginalEntity(createDummyDataSourceContext(), eventEntity.getMainEntityDescrId(), mainEntityId, eventEntity, originalMainJoins, BusinessEntityDataSource.JoinFetchMode.SEPARATE_QUERIES);
				FindAssociatedEntityByAssocPaths assocEntitiyFinder = new FindAssociatedEntityByAssocPaths(associationPaths, null);
				// The main entity's id is passed with no path, so the whole event is applied. The
				// join ids are passed as relations to touch, and the finder listener receives
				// every composite as it is built.
				EntityWithInfo<?> mainModifiedEntity = updateWithEvent(mainOriginalEntity, mainEntityId, null, eventEntity, null, getJoinPropertyIds(originalMainJoins), assocEntitiyFinder);
				result = assocEntitiyFinder.getAssociatedEntity(mainModifiedEntity.getEntity(), mainModifiedEntity.getEntityInfo());
			} else {
				BusinessEntityHolder<?> assocEntity = getOriginalEntity(createDummyDataSourceContext(), entityDescrId, entityId, eventEntity, null, BusinessEntityDataSource.JoinFetchMode.SEPARATE_QUERIES);
				result = updateWithEvent(assocEntity, entityId, null, eventEntity, associationPaths, null, null);
			}
		} else {
			// INDIRECT events point at their entity through the relation descriptor and id, not
			// the main ones. The entity is read as currently stored.
			BusinessEntityDescriptor entityDescr = businessEntityManager.getBusinessEntityById(eventEntity.getRelationEntityDescrId());
			Serializable id = businessEntityManager.getCastedId(entityDescr, eventEntity.getRelationEntityId());
			BusinessEntityHolder<?> assocEntity = businessEntityManager.getEntityByClassAndId(entityDescr.getJavaClass(), id);
			result = new EntityWithInfo<>(assocEntity);
		}

		((Session) crudManager.getEntityManager().unwrap(Session.class)).evict(eventEntity);
		return result;
	}

	/**
	 * Loads the event through the business entity manager and asserts that it belongs to the given
	 * entity, using the same descriptor and the same id in string form.
	 */
	private EventEntity findEventEntity(BusinessEntityHolder<?> entity, Long eventId) {
		EventEntity eventEntity = businessEntityManager.getEntityByClassAndId(EventEntity.class, eventId);
		Assert.notNull(eventEntity, "Event not found!");
		assertEventMainEntityId(entity, eventEntity);
		return eventEntity;
	}

	/**
	 * Goes through the data source layer rather than plain JPA, so the requested event properties
	 * can be fetched as LEFT joins. A null or empty id set means no joins. A null id inside the
	 * set produces a null join.
	 */
	private EventEntity findEventEntity(Long eventId, DataSourceContext eventDataSourceContext, Set<String> eventPropertyIdsToJoin, BusinessEntityDataSource.JoinFetchMode joinFetchMode) {
		List<Join> eventJoins = eventPropertyIdsToJoin == null || eventPropertyIdsToJoin.isEmpty() ? null : Lists.newArrayList(Iterables.transform(eventPropertyIdsToJoin, new Function<String, Join>() {
			@Override
			public Join apply(String input) {
				return input == null ? null : new Join(input, Join.JoinType.LEFT, true);
			}
		}));
		EventEntity eventEntity = (EventEntity) businessEntityDataSourceManager.findById(getRootEventEntityDescriptorId(), eventJoins, eventDataSourceContext, eventId, joinFetchMode);
		Assert.notNull(eventEntity, "Event not found!");
		return eventEntity;
	}

	/**
	 * The entity id is compared by its toString form against the stored string id. An entity with
	 * a null id only matches an event whose mainEntityId is also null.
	 */
	private void assertEventMainEntityId(BusinessEntityHolder<?> entity, EventEntity eventEntity) {
		Assert.isTrue(Objects.equals(entity.getId() == null ? null : entity.getId().toString(), eventEntity.getMainEntityId()), "Event referring to a different main entity id!");
		Assert.isTrue(Objects.equals(entity.getBusinessEntityDescriptorId(), eventEntity.getMainEntityDescrId()), "Event referring to a different main entity descriptor id!");
	}

	/**
	 * A null entity or a null event id returns the input wrapped unchanged. Otherwise the event
	 * must belong to this entity, or the assertion in findEventEntity fails.
	 */
	public EntityWithInfo<?> updateWithEventData(BusinessEntityHolder<?> entity, EntityInfo entityInfo, Long eventId) {
		if (entity == null || eventId == null) {
			return new EntityWithInfo<>(entity, entityInfo);
		}

		EventEntity eventEntity = findEventEntity(entity, eventId);
		return updateWithEvent(entity, entityInfo, eventEntity);
	}

	/**
	 * Applies the whole event to the entity under the entity's own id, with no association paths,
	 * relations to touch, or listener.
	 */
	@Override
	public EntityWithInfo<?> updateWithEvent(BusinessEntityHolder<?> entity, EntityInfo entityInfo, EventEntity eventEntity) {
		return updateWithEvent(entity, entity.getId(), entityInfo, eventEntity, null, null, null);
	}

	/**
	 * Flush mode is set to COMMIT so that the queries issued while loading composites and relation
	 * targets do not flush the entity being changed. The finally block restores the mode and
	 * clears the persistence context, which detaches every loaded instance, including the one
	 * returned. The relations in relationsToLoad are touched before that clear. A null event
	 * returns the entity and info unchanged.
	 */
	private EntityWithInfo<?> updateWithEvent(BusinessEntityHolder<?> entity, Serializable entityId, EntityInfo entityInfo, EventEntity eventEntity, List<AssociationPath> associationPaths, Iterable<String> relationsToLoad, FieldModifiedListener fieldModifiedListener) {
		if (eventEntity != null) {
			if (entityInfo == null) {
				entityInfo = new EntityInfo();
			}

			FlushModeType originalFlushModeType = crudManager.getEntityManager().getFlushMode();
			try {
				crudManager.getEntityManager().setFlushMode(FlushModeType.COMMIT);

				// The path walk starts at the main entity's descriptor, because the event's
				// modified data is always rooted at the main entity.
				AbstractModifiedData modifiedData = getAssociatedModifiedData(eventEntity.getModifiedData(), associationPaths, entityId, businessEntityManager.getBusinessEntityById(eventEntity.getMainEntityDescrId()), false);
				// When the paths end at a Composite, its own descriptor id is used to validate and
				// describe the fields. Otherwise the main descriptor is used. A null result from
				// the walk leaves nothing to apply.
				String entityDescriptorId = modifiedData instanceof Composite ? ((Composite) modifiedData).getBusinessEntityDescriptorId() : eventEntity.getMainEntityDescrId();
				fillWithModifiedData(entity, entityInfo, entityDescriptorId, eventEntity, modifiedData, fieldModifiedListener);
				BusinessEntityUtils.callRelationGetterMethodsOfEntity(entity, relationsToLoad);

				if (fieldModifiedListener != null) {
					fieldModifiedListener.afterEntityModified(entity, entityInfo);
				}
			} finally {
				crudManager.getEntityManager().setFlushMode(originalFlushModeType);
				crudManager.getEntityManager().clear();
			}
		}

		return new EntityWithInfo<>(entity, entityInfo);
	}

	/**
	 * Walks the association paths through the nested modified data. Each step must be a
	 * COMPOSITION relation field of the current descriptor. A to-one step takes the stored
	 * Composite, whose id must match the path id when one is given. A to-many step takes the added
	 * or modified Composite with that id. The walk returns null as soon as a step is absent, null,
	 * or has no matching id. Example: for path [lines, id 7], if fieldValues["lines"] lists 7 only
	 * as removed, the result is null, or DeletedEntityFoundException when the flag is true.
	 */
	private AbstractModifiedData getAssociatedModifiedData(AbstractModifiedData modifiedData, List<AssociationPath> associationPaths, Serializable entityId, BusinessEntityDescriptor entityDescr, boolean allowDeletedEntityFoundException) throws DeletedEntityFoundException {
		if (CollectionUtils.isNotEmpty(associationPaths)) {
			if (modifiedData != null) {
				StringBuilder pathVisited = new StringBuilder();
				Iterator<AssociationPath> pathIter = associationPaths.iterator();
				while (pathIter.hasNext()) {
					boolean found = false;
					AssociationPath path = pathIter.next();
					String association = path.getAssociation();
					// The path id is cast with the descriptor of the entity that owns the
					// association, before entityDescr moves on to the composite's descriptor.
					Serializable id = path.getId() == null ? null : businessEntityManager.getCastedId(entityDescr, path.getId());
					BusinessEntityDescriptorItem item = businessEntityManager.getBusinessEntityItemEntity(entityDescr.getId(), association);
					Assert.notNull(item, "item descriptor '" + entityDescr.getId() + "/" + association + "' must be not null!");
					Assert.isTrue(FieldType.RelationField.name().equals(item.getFieldType()) && item.getDescriptor() instanceof RelationFieldDescriptor, FieldType.RelationField.name() + " expected as field type for item descriptor '" + item.getId() + "'!");
					RelationFieldDescriptor relationFieldDescriptor = (RelationFieldDescriptor) item.getDescriptor();
					Assert.isTrue(RelationFieldDescriptor.BusinessEntityRelationKind.COMPOSITION.equals(relationFieldDescriptor.getRelationKind()), "Composite relation expected for item descriptor '" + item.getId() + "'!");

					if (modifiedData.getFieldValues().containsKey(association)) {
						Serializable modifiedValue = modifiedData.getFieldValues().get(association);
						if (modifiedValue != null) {
							if (RelationFieldDescriptor.BusinessEntityRelationType.isToOneRelationType(relationFieldDescriptor.getRelationType())) {
								Assert.isTrue(modifiedValue instanceof Composite, "Class " + Composite.class.getName() + " expected for association path '" + association + "'!");
								Composite composite = (Composite) modifiedValue;
								Assert.isTrue(id == null || id.equals(composite.getId()), "Composite modified event data has different id (association path='" + association + "')!");
								modifiedData = composite;
								entityDescr = businessEntityManager.getBusinessEntityById(composite.getBusinessEntityDescriptorId());
								found = true;
							} else if (RelationFieldDescriptor.BusinessEntityRelationType.isToManyRelationType(relationFieldDescriptor.getRelationType())) {
								Assert.isTrue(modifiedValue instanceof OneToManyComposites, "Class " + OneToManyComposites.class.getName() + " expected for association path '" + association + "'!");
								OneToManyComposites onetoManyComp = (OneToManyComposites) modifiedValue;
								// Only the last step may leave its id out. It then falls back to
								// entityId, so a to-many step in the middle without an id fails
								// the next assertion.
								if (id == null && !pathIter.hasNext()) {
									id = entityId;
								}
								Assert.notNull(id, "id must be provided for toMany Composite path (association path='" + association + "')!");
								// The removed-id check runs before the lookup, so a child listed
								// as removed is reported as deleted even if it also appears as
								// added or modified.
								if (allowDeletedEntityFoundException && onetoManyComp.getRemovedEntityIds() != null && onetoManyComp.getRemovedEntityIds().contains(id)) {
									throw new DeletedEntityFoundException();
								}
								Composite composite;
								// Added children are searched before modified ones. The first
								// match becomes the data for the next step.
								if ((composite = onetoManyComp.getAddedEntity(id)) != null || (composite = onetoManyComp.getModifiedEntity(id)) != null) {
									modifiedData = composite;
									entityDescr = businessEntityManager.getBusinessEntityById(composite.getBusinessEntityDescriptorId());
									found = true;
								}
							}
						}
					}

					if (!found) {
						return null;
					}
					if (pathVisited.length() > 0) {
						pathVisited.append(".");
					}
					pathVisited.append(path.getAssociation());
				}
			}
		}

		return modifiedData;
	}

	/**
	 * Runs the same walk with the deleted-entity signal switched on. Only
	 * DeletedEntityFoundException turns into true. Assertion failures from a malformed path still
	 * propagate to the caller.
	 */
	private boolean pathsPointToDeletedEntity(Serializable entityId, EventEntity eventEntity, List<AssociationPath> associationPaths) {
		try {
			getAssociatedModifiedData(eventEntity.getModifiedData(), associationPaths, entityId, businessEntityManager.getBusinessEntityById(eventEntity.getMainEntityDescrId()), true);
		} catch (DeletedEntityFoundException e) {
			return true;
		}
		return false;
	}

	/**
	 * Recursive core of the replay. For each stored field: dotted names are rejected; fields
	 * without a descriptor item go through the base-entity setter; composite one-to-one and
	 * one-to-many fields build or load children and recurse into them; plain to-one fields load
	 * the target by its id; plain to-many fields only record ids in entityInfo; ordinary fields
	 * are set directly. Any failure is rethrown as BaseException naming the field.
	 */
	private void fillWithModifiedData(BusinessEntityHolder<?> entity, EntityInfo entityInfo, String entityDescriptorId, EventEntity eventEntity, AbstractModifiedData modifiedData, FieldModifiedListener fieldModifiedListener) {
		// A generated id marks a child that exists only in the event. It is recorded so callers
		// can tell it apart from a stored entity.
		if (modifiedData instanceof Composite && EventEntityUtil.isGeneratedId(((Composite) modifiedData).getId())) {
			entityInfo.setGeneratedIdInEvent(((Composite) modifiedData).getId());
		}
		if (modifiedData != null && CollectionUtils.isNotEmpty(modifiedData.getFieldValues())) {
			Assert.isTrue(entityDescriptorId != null && entity.getBusinessEntityDescriptorId() == null || Objects.equals(entity.getBusinessEntityDescriptorId(), entityDescriptorId), String.format("invalid entityDescriptorId value '%s'!", entityDescriptorId));

			BusinessEntityDescriptor entityDescriptor = businessEntityManager.getBusinessEntityById(entityDescriptorId);

			// Descriptors are collected only for the keys that are actually present in the
			// modified data, not for every field of the entity.
			Descriptors descriptors = businessEntityManager.collectDescriptors(entityDescriptor, modifiedData.getFieldValues().keySet(), false);
			boolean hasModifiedDynFieldValue = false;

			for (Map.Entry<String, Serializable> entry : modifiedData.getFieldValues().entrySet()) {
				String fieldName = entry.getKey();
				Object fieldValue = entry.getValue();
				BusinessEntityDescriptorItem item = (BusinessEntityDescriptorItem) descriptors.getItemDescriptors().get(fieldName);

				try {
					if (BusinessEntityDataSourceUtil.isNestedPropertyId(fieldName)) {
						throw new IllegalArgumentException("Nested fields are not supported!");
					} else {
						// No descriptor item exists for this name, so the value is written through
						// the setter of the base business entity class.
						if (item == null) {
							MVELRuleUtil.invokeSetterMethodOfBaseBusinessEntity(fieldName, fieldValue, entity);
						} else if (item.isRelation()) {
							RelationFieldDescriptor fieldDescr = (RelationFieldDescriptor) item.getDescriptor();
							if (item.isComposition()) {
								if (item.isOneToOneRelation()) {
									Assert.isTrue(fieldValue == null || fieldValue instanceof Composite, "The class " + Composite.class.getName() + " must be used to store the modified data for composite 1-1 associations!");
									// The current child is read through the item's reference name
									// before being replaced. Its id decides below whether the old
									// child becomes an orphan.
									BusinessEntityHolder<?> origComposite = (BusinessEntityHolder<?>) BusinessEntityUtils.getFieldValue(entity, item.getReferenceName());
									Object origCompositeId = BusinessEntityUtils.getIdFromEntity(origComposite);
									Composite composite = (Composite) fieldValue;
									Object modCompositeId = composite == null ? null : composite.getId();
									boolean idsAreEqual = Objects.equals(origCompositeId, modCompositeId);

									BusinessEntityHolder<?> modComposite = null;
									if (composite != null) {
										BusinessEntityDescriptor compositeEntityDescr = businessEntityManager.getBusinessEntityById(composite.getBusinessEntityDescriptorId());
										// A child with a null or generated id is new in the event
										// and starts from a fresh instance. Otherwise its baseline
										// is loaded the same way as any original, which gives an
										// audit snapshot for closed direct events. If that load
										// returns null, the whole field is skipped and the entity
										// keeps its current child.
										if (composite.getId() == null || EventEntityUtil.isGeneratedId(composite.getId())) {
											modComposite = BusinessEntityUtils.createEntity(compositeEntityDescr, null);
										} else {
											modComposite = (BusinessEntityHolder<?>) BusinessEntityUtils.getEntityImplementation(findOriginalEntity(createDummyDataSourceContext(), businessEntityManager.getBusinessEntityById(composite.getBusinessEntityDescriptorId()), composite.getId(), eventEntity, null, BusinessEntityDataSource.JoinFetchMode.SEPARATE_QUERIES));
											if (modComposite == null) {
												continue;
											}
										}

										EntityInfo modCompositeEntityInfo = new EntityInfo();
										// The child's info is registered on the parent before
										// recursion, so the listener and the nested replay both
										// work on the instance the parent will expose.
										entityInfo.addCompositeEntityInfo(fieldName, modComposite, modCompositeEntityInfo);
										if (fieldModifiedListener != null) {
											fieldModifiedListener.beforeCompositeModified(entity, entityInfo, modComposite, modCompositeEntityInfo, item, composite);
										}
										fillWithModifiedData(modComposite, modCompositeEntityInfo, modComposite.getBusinessEntityDescriptorId(), eventEntity, composite, fieldModifiedListener);
										// When the target side declares mappedBy, the child's
										// back-reference is set to this parent so the child points
										// at the entity it was attached to.
										if (fieldDescr.getTargetMappedBy() != null) {
											ReflectionUtils.invokeSetterByFieldNameWithParentValueClass(fieldDescr.getTargetMappedBy(), modComposite, entity.getClass(), entity);
										}
										if (fieldModifiedListener != null) {
											fieldModifiedListener.afterCompositeModified(entity, entityInfo, modComposite, modCompositeEntityInfo, item, composite);
										}
									}

									// When the child's id changes and there was an old child, the
									// old id moves from the composite infos to the orphan list.
									// Example: old child id 5 with a new child of null id gives
									// orphan 5.
									if (!idsAreEqual && origCompositeId != null) {
										entityInfo.removeCompositeEntityInfo(fieldName, origCompositeId);
										entityInfo.addOneToOneCompositeOrphanId(fieldName, origCompositeId);
									}

									// The field is written unless both the old and the new child
									// are null, so an event storing null clears an existing child.
									if (!(origComposite == null && modComposite == null)) {
										MVELRuleUtil.setValueForBusinessEntityItem(entity, item, modComposite);
									}
								} else if (item.isOneToManyRelation()) {
									// A null value for a composite one-to-many field is skipped,
									// leaving the collection as loaded.
									if (fieldValue != null) {
										Assert.isTrue(fieldValue instanceof OneToManyComposites, "The class " + OneToManyComposites.class.getName() + " must be used to store the modified data for composite 1-n associations!");

										OneToManyComposites composites = (OneToManyComposites) fieldValue;
										List<Serializable> removedEntityIds = new ArrayList<>();
										List<BusinessEntityHolder> newCompositeEntities = new ArrayList<>();
										Map<BusinessEntityHolder, EntityInfo> newEntityInfos = new HashMap<>();
										List<BusinessEntityHolder> modifiedCompositeEntities = new ArrayList<>();
										Map<BusinessEntityHolder, EntityInfo> modifiedEntityInfos = new HashMap<>();

										if (composites.getRemovedEntityIds() != null) {
											removedEntityIds.addAll(composites.getRemovedEntityIds());
										}

										if (composites.getAddedEntities() != null) {
											// New children get negative temporary ids after their
											// own replay: the first gets -1, the second -2, and so
											// on. This keeps them distinct in the info maps before
											// any real id exists.
											long dummyId = -1;
											for (Composite addedComposite : composites.getAddedEntities()) {
												Assert.isTrue(addedComposite != null && addedComposite.getId() == null || EventEntityUtil.isGeneratedId(addedComposite.getId()), "Added composite entities must have null ids!");
												BusinessEntityDescriptor compositeEntityDescr = businessEntityManager.getBusinessEntityById(addedComposite.getBusinessEntityDescriptorId());
												BusinessEntityHolder<?> addedEntity = BusinessEntityUtils.createEntity(compositeEntityDescr, null);
												EntityInfo addedEntityInfo = new EntityInfo();
												addedEntityInfo.setOneToManyCompositeStatus(EntityInfo.OneToManyCompositeStatus.Added);
												if (fieldModifiedListener != null) {
													fieldModifiedListener.beforeCompositeModified(entity, entityInfo, addedEntity, addedEntityInfo, item, addedComposite);
												}
												fillWithModifiedData(addedEntity, addedEntityInfo, addedEntity.getBusinessEntityDescriptorId(), eventEntity, addedComposite, fieldModifiedListener);
												if (fieldModifiedListener != null) {
													fieldModifiedListener.afterCompositeModified(entity, entityInfo, addedEntity, addedEntityInfo, item, addedComposite);
												}

												addedEntity.setTemporaryId(dummyId--);
												newEntityInfos.put(addedEntity, addedEntityInfo);
												newCompositeEntities.add(addedEntity);
											}
										}

										if (composites.getModifiedEntities() != null) {
											for (Composite modifiedComposite : composites.getModifiedEntities()) {
												Assert.isTrue(modifiedComposite != null && modifiedComposite.getId() != null, "Modified composite entities must have not null ids!");
												// Modified children are loaded from their baseline.
												// A child that cannot be found is skipped, and its
												// changes are dropped.
												BusinessEntityHolder<?> modifiedEntity = (BusinessEntityHolder<?>) BusinessEntityUtils.getEntityImplementation(findOriginalEntity(createDummyDataSourceContext(), businessEntityManager.getBusinessEntityById(modifiedComposite.getBusinessEntityDescriptorId()), modifiedComposite.getId(), eventEntity, null, BusinessEntityDataSource.JoinFetchMode.SEPARATE_QUERIES));
												if (modifiedEntity == null) {
													continue;
												}
												EntityInfo modifiedEntityInfo = new EntityInfo();
												modifiedEntityInfo.setOneToManyCompositeStatus(EntityInfo.OneToManyCompositeStatus.Modified);
												if (fieldModifiedListener != null) {
													fieldModifiedListener.beforeCompositeModified(entity, entityInfo, modifiedEntity, modifiedEntityInfo, item, modifiedComposite);
												}
												fillWithModifiedData(modifiedEntity, modifiedEntityInfo, modifiedEntity.getBusinessEntityDescriptorId(), eventEntity, modifiedComposite, fieldModifiedListener);
												if (fieldModifiedListener != null) {
													fieldModifiedListener.afterCompositeModified(entity, entityInfo, modifiedEntity, modifiedEntityInfo, item, modifiedComposite);
												}

												modifiedEntityInfos.put(modifiedEntity, modifiedEntityInfo);
												modifiedCompositeEntities.add(modifiedEntity);
											}
										}

										// All removed ids, new children and modified children for
										// this field are bundled under the item's generated id and
										// owner id. The merge helper then applies them to the
										// entity and entityInfo for this event id.
										AssociationModificationInfo assocModInfo = new AssociationModificationInfo(item.generateId(), null, removedEntityIds, newCompositeEntities, modifiedCompositeEntities, newEntityInfos, modifiedEntityInfos);
										assocModInfo.setIdOfOwnerEntity(entity.getId());
										mergeHelper.prepareAllToManyCompositeAssociations(entity, entityInfo, eventEntity.getId(), Arrays.asList(assocModInfo), true);
									}
								}
							} else {
								// For a plain to-one relation the stored value is the target's id.
								// The target is loaded and set only when that id differs from the
								// current target's id. Example: current id 3 and stored 4 loads
								// entity 4; stored null clears the field; stored 3 does nothing.
								if (RelationFieldDescriptor.BusinessEntityRelationType.isToOneRelationType(fieldDescr.getRelationType())) {
									Object originalId = BusinessEntityUtils.getIdFromEntity(BusinessEntityUtils.getFieldValue(entity, item.getReferenceName()));
									if (!Objects.equals(originalId, fieldValue)) {
										if (fieldValue != null) {
											fieldValue = findOriginalEntity(createDummyDataSourceContext(), businessEntityManager.getBusinessEntityById(fieldDescr.getTargetBusinessEntityRootId()), (Serializable) fieldValue, eventEntity, null, BusinessEntityDataSource.JoinFetchMode.SEPARATE_QUERIES);
										}
										MVELRuleUtil.setValueForBusinessEntityItem(entity, item, fieldValue);
									}
								} else if (RelationFieldDescriptor.BusinessEntityRelationType.isToManyRelationType(fieldDescr.getRelationType())) {
									// For plain to-many relations only the added and removed ids
									// are recorded in entityInfo. The entity's own collection is
									// not modified here.
									Assert.isTrue(fieldValue instanceof ModifiedToManyRelation, "The class " + ModifiedToManyRelation.class.getName() + " must be used to store the modified data for toMany associations!");
									ModifiedToManyRelation modifiedToManyRelation = (ModifiedToManyRelation) fieldValue;
									for (Serializable id : modifiedToManyRelation.getAddedEntityIds()) {
										entityInfo.addOneToManyAddedIds(fieldName, id);
									}
									for (Serializable id : modifiedToManyRelation.getRemovedEntityIds()) {
										entityInfo.addOneToManyRemovedIds(fieldName, id);
									}
								}
							}
						} else {
							// Flags that at least one dynamic field was set. The value is still
							// written through the same item setter as static fields.
							if (!hasModifiedDynFieldValue && BusinessEntityDescriptorItem.BusinessEntityItemType.DYNAMIC.equals(item.getType())) {
								hasModifiedDynFieldValue = true;
							}
							MVELRuleUtil.setValueForBusinessEntityItem(entity, item, fieldValue);
						}
					}
				} catch (Exception e) {
					// Any failure, including the nested-field rejection and assertion errors, is
					// wrapped with the field name, so the caller sees which stored value could not
					// be applied.
					throw new BaseException(String.format("Setting field value parameter %s to entity failed!", fieldName), e);
				}
			}
		}
	}

	/**
	 * Reads through the cache first and falls back to a database find. A missing descriptor fails
	 * the assertion, so only non-null values are ever cached here.
	 */
	@Override
	public EventDescriptor findEventDescriptor(String eventDescriptorId) {
		Assert.notNull(eventDescriptorId, "eventDescriptorId cannot be null");
		EventDescriptor eventDescriptor = eventDescriptorCache.get(eventDescriptorId);
		if (eventDescriptor == null) {
			eventDescriptor = crudManager.find(EventDescriptor.class, eventDescriptorId);
			Assert.notNull(eventDescriptor, "EventDescriptor doesn't exists:" + eventDescriptorId);
			eventDescriptorCache.put(eventDescriptorId, eventDescriptor);
		}
		return eventDescriptor;
	}

	/**
	 * Entry point for building an event's change set. Both entities must resolve to the same class
	 * through EntityModelUtils. A null original means every field of the modified entity is
	 * recorded. The modified entity is unwrapped to its implementation before the diff. Flush mode
	 * and clearing follow the same COMMIT-then-clear pattern as updateWithEvent, so the child
	 * queries run during the diff do not flush pending changes.
	 */
	@Override
	public ModifiedData createModifiedData(BusinessEntityHolder<?> originalEntity, BusinessEntityHolder<?> modifiedEntity, EntityInfo entityInfo, Map<String, AssociationModificationInfo> associationModificationInfos) {
		Assert.notNull(modifiedEntity, "The modified entity must be not null!");
		if (originalEntity != null) {
			Assert.isTrue(Objects.equals(EntityModelUtils.getClassFromEntity(originalEntity), EntityModelUtils.getClassFromEntity(modifiedEntity)), String.format("The original entity and the modified entity have different classes (%s != %s)!", originalEntity.getClass().getName(), modifiedEntity.getClass().getName()));
		}
		ModifiedData result = new ModifiedData();
		FlushModeType originalFlushModeType = crudManager.getEntityManager().getFlushMode();
		try {
			crudManager.getEntityManager().setFlushMode(FlushModeType.COMMIT);

			fillModifiedData(originalEntity, (BusinessEntityHolder<?>) EntityModelUtils.getEntityImplementation(modifiedEntity), entityInfo, associationModificationInfos, result, new ModifiedDataCreateContext(result));
		} finally {
			crudManager.getEntityManager().setFlushMode(originalFlushModeType);
			crudManager.getEntityManager().clear();
		}
		return result;
	}

	private void fillModifiedData(BusinessEntityHolder<?> originalEntity, BusinessEntityHolder<?> modifiedEntity, EntityInfo entityInfo, Map<String, AssociationModificationInfo> associationModificationInfos, AbstractModifiedData result, ModifiedDataCreateContext context) throws ModifiedDataCreateException {
		boolean originalIsNull = originalEntity == null;
		boolean isDynamicItemHolder = DynamicItemHolder.class.isAssignableFrom(modifiedEntity.getClass());

		try {
			BeanInfo beanInfo = Introspector.getBeanInfo(modifiedEntity.getClass());
			Descriptors descr = businessEntityManager.collectDescriptors(businessEntityManager.getBusinessEntityById(modifiedEntity.getBusinessEntityDescriptorId()), null, true);
			for (PropertyDescriptor propertyDescriptor : beanInfo.getPropertyDescriptors()) {
				String fieldName = propertyDescriptor.getName();
				if (!"class".equals(fieldName) && !"lastTime".equals(fieldName)) {
					if (isDynamicItemHolder && "dynamicFieldMap".equals(fieldName)) {
						// The keys of both dynamic maps are merged, so a key dropped from the
						// modified map is recorded with null. Example: original {a:1, b:2} and
						// modified {a:1, c:3} records b=null and c=3.
						Map<String, Object> originalDynMap = originalIsNull ? null : ((DynamicItemHolder) originalEntity).getDynamicFieldMap();
						Map<String, Object> modifiedDynMap = ((DynamicItemHolder) modifiedEntity).getDynamicFieldMap();
						Set<String> keys = new HashSet<>();
						if (originalDynMap != null) {
							keys.addAll(originalDynMap.keySet());
						}
						if (modifiedDynMap != null) {
							keys.addAll(modifiedDynMap.keySet());
						}
						for (String key : keys) {
							Object modifiedValue = modifiedDynMap == null ? null : modifiedDynMap.get(key);
							if (originalIsNull || !CompareUtils.valuesAreEqual(modifiedValue, originalDynMap == null ? null : originalDynMap.get(key))) {
								addFieldValue(key, modifiedValue, result);
							}
						}
					} else {
						Pair<Field, Class<?>> fieldInfo = BusinessEntityBuilderUtil.getField(modifiedEntity.getClass(), fieldName);
						if (fieldInfo != null) {
							Field field = fieldInfo.getFirst();
							if (!field.isAnnotationPresent(Transient.class)) {
								BusinessEntityDescriptorItem item = (BusinessEntityDescriptorItem) descr.getItemDescriptors().get(fieldName);
								if (item != null && item.isRelation()) {
									RelationFieldDescriptor fieldDescr = (RelationFieldDescriptor) item.getDescriptor();
									if (fieldDescr.isComposite()) {
										if (item.isOneToOneRelation()) {
											Map<Object, EntityInfo> infos = entityInfo.getCompositeEntityInfo(fieldName);
											// One-to-one composites hold at most one child, so the
											// first info registered for the field, if any, is
											// taken as that child's info.
											EntityInfo compositeEntityInfo = !CollectionUtils.isEmpty(infos) && !CollectionUtils.isEmpty(infos.values()) ? infos.values().iterator().next() : null;
											BusinessEntityHolder<?> origCompositeEntity = originalIsNull ? null : (BusinessEntityHolder<?>) field.get(originalEntity);
											BusinessEntityHolder<Serializable> modCompositeEntity = (BusinessEntityHolder<Serializable>) field.get(modifiedEntity);
											Object origCompositeId = BusinessEntityUtils.getIdFromEntity(origCompositeEntity);
											Object modCompositeId = BusinessEntityUtils.getIdFromEntity(modCompositeEntity);

											// The child counts as different when there is no
											// original, when exactly one side is null, or when the
											// ids differ. A child with the same id is still diffed
											// if entityInfo holds info for it.
											boolean entityIsDifferent = originalIsNull || origCompositeEntity == null && modCompositeEntity != null || origCompositeEntity != null && modCompositeEntity == null || !Objects.equals(origCompositeId, modCompositeId);
											if (entityIsDifferent || compositeEntityInfo != null) {
												Composite compositeModData = null;
												if (modCompositeEntity != null) {
													if (entityIsDifferent) {
														// A new child without an id is diffed against null,
														// so all its fields are recorded.
														if (modCompositeEntity.getId() == null) {
															origCompositeEntity = null;
														}
													} else if (modCompositeEntity.getId() != null) {
														// A child with the same id is unwrapped to its
														// implementation before the diff, and the same is
														// done to the original child below.
														modCompositeEntity = (BusinessEntityHolder<Serializable>) BusinessEntityUtils.getEntityImplementation(modCompositeEntity);
													}

													if (origCompositeEntity != null) {
														origCompositeEntity = (BusinessEntityHolder<?>) BusinessEntityUtils.getEntityImplementation(origCompositeEntity);
													}

													// A null compositeModData is still recorded, so a
													// removed child is stored as the field mapped to
													// null.
													compositeModData = context.getCompositeFactory().create(modCompositeEntity);
													fillModifiedData(origCompositeEntity, modCompositeEntity, compositeEntityInfo == null ? new EntityInfo() : compositeEntityInfo, null, compositeModData, context);
												}
												addFieldValue(fieldName, compositeModData, result);
											}
										} else if (item.isOneToManyRelation()) {
											// A composite one-to-many field is only examined when
											// entityInfo has child infos for it or when
											// association modification info was given for it.
											// Otherwise the field is left out.
											if (entityInfo.getCompositeEntityInfo(fieldName) != null || (associationModificationInfos != null && associationModificationInfos.containsKey(fieldName))) {
												AssociationModificationInfo info = associationModificationInfos == null ? null : associationModificationInfos.get(fieldName);

												OneToManyComposites composites = new OneToManyComposites();
												Collection<BusinessEntityHolder<Serializable>> compsOfModifiedEntity = (Collection<BusinessEntityHolder<Serializable>>) ReflectionUtils.invokeGetterByFieldName(fieldName, modifiedEntity);
												Collection<BusinessEntityHolder<Serializable>> compsOfOriginalEntity = Collections.emptyList();
												// For a stored original, its children are queried
												// fresh by the target entity's mappedBy reference,
												// instead of being read from the original's
												// collection.
												if (!originalIsNull && originalEntity.getId() != null) {
													BusinessEntityDescriptor targetEntityDescriptor = businessEntityManager.getBusinessEntityById(fieldDescr.getTargetBusinessEntityId());
													BusinessEntityDescriptorItem targetItemDescriptor = businessEntityManager.getBusinessEntityItemByPath(targetEntityDescriptor, fieldDescr.getTargetMappedBy());
													compsOfOriginalEntity = (Collection<BusinessEntityHolder<Serializable>>) crudManager.runJPQLQuery("select e from " + targetEntityDescriptor.getJavaType() + " e where e." + targetItemDescriptor.getReferenceName() + ".id = ?", new Object[] { originalEntity.getId() });
												}
												Map<Serializable, BusinessEntityHolder<Serializable>> compsOforiginalEntityMap = new HashMap<>(compsOfOriginalEntity.size());
												for (BusinessEntityHolder<Serializable> comp : compsOfOriginalEntity) {
													compsOforiginalEntityMap.put(BusinessEntityUtils.getIdFromEntity(comp), comp);
												}

												// A removed id from the association info is recorded
												// only if it belongs to one of the original's
												// current children.
												if (info != null && info.getRemovedEntityIds() != null) {
													for (Serializable removedId : info.getRemovedEntityIds()) {
														if (compsOforiginalEntityMap.containsKey(removedId)) {
															composites.addRemovedEntityId(removedId);
														}
													}
												}

												// Without association info, children marked Removed
												// in entityInfo supply the removed ids, taken from
												// the keys of the info map.
												if (info == null && entityInfo.getCompositeEntityInfo(fieldName) != null) {
													Map<Object, EntityInfo> compositeEntityInfoByFieldName = entityInfo.getCompositeEntityInfo(fieldName);
													for (Object compositeEntityInfoKey : compositeEntityInfoByFieldName.keySet()) {
														EntityInfo ei = compositeEntityInfoByFieldName.get(compositeEntityInfoKey);
														if (ei.getOneToManyCompositeStatus() == EntityInfo.OneToManyCompositeStatus.Removed) {
															composites.addRemovedEntityId((Long) compositeEntityInfoKey);
														}
													}
												}

												// Only children with registered info are considered.
												// A null id is recorded as added, with a full diff
												// against null. An id among the original's children
												// is recorded as modified, but only if it has
												// changes. Other ids are ignored.
												for (BusinessEntityHolder<Serializable> comp : compsOfModifiedEntity) {
													EntityInfo compositeEntityInfo = entityInfo.getCompositeEntityInfo(fieldName, comp);
													if (compositeEntityInfo != null) {
														Serializable id = BusinessEntityUtils.getIdFromEntity(comp);
														if (id == null) {
															Composite addedComposite = context.getCompositeFactory().create(comp);
															fillModifiedData(null, comp, compositeEntityInfo, null, addedComposite, context);
															composites.addAddedEntity(addedComposite);
														} else if (compsOforiginalEntityMap.containsKey(id)) {
															Composite modifiedComposite = context.getCompositeFactory().create(comp);
															fillModifiedData(compsOforiginalEntityMap.get(id), comp, compositeEntityInfo, null, modifiedComposite, context);
															if (CollectionUtils.isNotEmpty(modifiedComposite.getFieldValues())) {
																composites.addModifiedEntity(modifiedComposite);
															}
														}
													}
												}

												// An empty set of changes is not stored, so an
												// unchanged one-to-many field adds no key.
												if (!composites.isEmpty()) {
													addFieldValue(fieldName, composites, result);
												}
											}
										}
									} else if (item.isToOneRelation()) {
										// For an inverse one-to-one, with no join column and a
										// mappedBy target, that has association info, the first
										// added id is recorded, or null when nothing was added.
										if (item.isOneToOneRelation() && !fieldDescr.isHasJoinColumn() && fieldDescr.getTargetMappedBy() != null && associationModificationInfos != null && associationModificationInfos.containsKey(fieldName)) {
											AssociationModificationInfo info = associationModificationInfos.get(fieldName);
											addFieldValue(fieldName, CollectionUtils.isEmpty(info.getAddedEntityIds()) ? null : info.getAddedEntityIds().get(0), result);
										} else {
											// Other to-one relations store only the target id, and
											// only when it differs from the original's target id
											// or when there is no original.
											Object modifiedId = BusinessEntityUtils.getIdFromEntity(field.get(modifiedEntity));
											if (originalIsNull || !Objects.equals(BusinessEntityUtils.getIdFromEntity(field.get(originalEntity)), modifiedId)) {
												addFieldValue(fieldName, modifiedId, result);
											}
										}
									} else if (RelationFieldDescriptor.BusinessEntityRelationType.isToManyRelationType(fieldDescr.getRelationType()) && associationModificationInfos != null && associationModificationInfos.containsKey(fieldName)) {
										AssociationModificationInfo info = associationModificationInfos.get(fieldName);
										if (CollectionUtils.isNotEmpty(info.getAddedEntityIds()) || CollectionUtils.isNotEmpty(info.getRemovedEntityIds())) {
											addFieldValue(fieldName, new ModifiedToManyRelation(info.getAddedEntityIds(), info.getRemovedEntityIds()), result);
										}
									}
								} else {
									// Ordinary fields are compared with CompareUtils and stored
									// when they differ, or always when there is no original.
									Object modifiedValue = field.get(modifiedEntity);
									if (originalIsNull || !CompareUtils.valuesAreEqual(modifiedValue, field.get(originalEntity))) {
										addFieldValue(fieldName, modifiedValue, result);
									}
								}
							}
						}
					}
				}
			}

		} catch (ModifiedDataCreateException e) {
			// Rethrown unchanged so that each nested fillModifiedData call does not wrap the same
			// failure again. Every other exception becomes one ModifiedDataCreateException.
			throw e;
		} catch (Exception e) {
			throw new ModifiedDataCreateException("Cannot create ModifiedData!", e);
		}
	}

	/**
	 * Null values are allowed. Any non-null value must be Serializable before it is stored in the
	 * change set.
	 */
	private void addFieldValue(String key, Object value, AbstractModifiedData modifiedData) {
		if (value != null && !(value instanceof Serializable)) {
			throw new IllegalArgumentException("Only serializable values can be stored as modified data!");
		}
		modifiedData.addFieldValue(key, (Serializable) value);
	}

	/**
	 * Returns the original entity paired with an event-based copy, where the copy may be null.
	 * With an event: paths reaching a live child replay the main entity and pick the child out;
	 * otherwise the original is replayed directly, except when a transition is given and the state
	 * machine is the main one. Without an event: no paths are allowed, and a transition that
	 * starts a DIRECT event yields an unsaved event plus a clone of the original.
	 */
	public Pair<BusinessEntityHolder<?>, EventBasedEntityWithInfo<?>> findOriginalAndEventBasedEntity(DataSourceContext dataSourceContext, String entityDescriptorId, Serializable id, Long eventId, Set<String> eventPropertyIdsToJoin, List<AssociationPath> associationPaths, String stateMachineId, String transitionId, List<Join> joins, BusinessEntityDataSource.JoinFetchMode joinFetchMode, boolean eventStartingAllowed) {
		BusinessEntityHolder<?> originalEntity;
		EventBasedEntityWithInfo<?> result = null;
		if (eventId != null) {
			// The event is read with a new context carrying only the caller's user id and language
			// code.
			EventEntity eventEntity = findEventEntity(eventId, new DataSourceContext(dataSourceContext.getUserId(), dataSourceContext.getLanguageCode()), eventPropertyIdsToJoin, joinFetchMode);
			originalEntity = getOriginalEntity(dataSourceContext, entityDescriptorId, id, eventEntity, joins, joinFetchMode);

			if (!CollectionUtils.isEmpty(associationPaths) && !pathsPointToDeletedEntity(id, eventEntity, associationPaths)) {
				if (originalEntity != null) {
					// The returned original is a deep clone, so it stays separate from the main
					// entity that the replay changes.
					originalEntity = BeanUtils.deepCloneBean(originalEntity);

					Serializable mainEntityId = eventEntity.getMainEntityId() == null ? null : businessEntityManager.getCastedId(eventEntity.getMainEntityDescrId(), eventEntity.getMainEntityId());
					final String assocPathJoinPropertyId = getJoinPropertyId(associationPaths);
					List<Join> originalMainJoins;
					if (CollectionUtils.isEmpty(joins)) {
						originalMainJoins = Lists.newArrayList(new Join(assocPathJoinPropertyId, Join.JoinType.LEFT, true));
					} else {
						// Each requested join is rebased under the association path. Example: path
						// "lines" and join "product" gives "lines.product".
						originalMainJoins = Lists.newArrayList(Iterables.transform(joins, new Function<Join, Join>() {
							@Override
							public Join apply(Join input) {
								return input == null ? null : new Join(assocPathJoinPropertyId + "." + input.getPropertyId(), Join.JoinType.LEFT, true);
							}
						}));
					}
					BusinessEntityHolder<?> originalMainEntity = getOriginalEntity(dataSourceContext, eventEntity.getMainEntityDescrId(), mainEntityId, eventEntity, originalMainJoins, joinFetchMode);
					FindAssociatedEntityByAssocPaths assocEntitiyFinder = new FindAssociatedEntityByAssocPaths(associationPaths, getJoinPropertyIds(joins));
					EntityWithInfo<?> mainEventBasedEntity = updateWithEvent(originalMainEntity, mainEntityId, null, eventEntity, null, getJoinPropertyIds(originalMainJoins), assocEntitiyFinder);
					EntityWithInfo<?> eventBasedEntity = assocEntitiyFinder.getAssociatedEntity(mainEventBasedEntity.getEntity(), mainEventBasedEntity.getEntityInfo());
					result = new EventBasedEntityWithInfo<>(eventBasedEntity.getEntity(), eventBasedEntity.getEntityInfo(), eventEntity);
				}
			} else if ((originalEntity != null) && (transitionId == null || !stateMachineManager.getStateMachineByIdOrDescriptorId(stateMachineId, entityDescriptorId).isMain())) {
				// The loaded instance is changed by the replay, while the deep clone keeps the
				// values before the event for the returned original.
				BusinessEntityHolder<?> entityToUpdate = originalEntity;
				originalEntity = BeanUtils.deepCloneBean(originalEntity);
				EntityWithInfo<?> eventBasedEntity = updateWithEvent(entityToUpdate, id, null, eventEntity, associationPaths, getJoinPropertyIds(joins), null);
				result = new EventBasedEntityWithInfo<>(eventBasedEntity.getEntity(), eventBasedEntity.getEntityInfo(), eventEntity);
			}
		} else {
			if (CollectionUtils.isNotEmpty(associationPaths)) {
				throw new IllegalArgumentException("association paths must be empty when event id is null!");
			}

			originalEntity = getOriginalEntity(dataSourceContext, entityDescriptorId, id, (EventEntity) null, joins, joinFetchMode);
			// Without an event id, a transition must be resolvable on this state machine.
			// EventEntityUtil then decides whether that transition starts an event.
			StateMachineTransition transition = stateMachineManager.getStateMachineByIdOrDescriptorId(stateMachineId, entityDescriptorId).getTransition(transitionId);

			if (EventEntityUtil.hasEventStarterType(transition)) {
				EventDescriptor eventDescriptor = findEventDescriptor(transition.getConfiguration().getEventDescriptorId());
				if (EventDescriptor.EventType.DIRECT.equals(eventDescriptor.getType()) && eventStartingAllowed) {
					// The new event is built in memory only; nothing here saves it. The clone
					// gives the caller a copy to edit separately from the original.
					EventEntity eventEntity = EventEntityUtil.createEventEntity(id, entityDescriptorId, eventDescriptor, transitionId);
					result = new EventBasedEntityWithInfo<>(BeanUtils.deepCloneBean(originalEntity), new EntityInfo(), eventEntity);
				}
			}
		}

		return new Pair<>(originalEntity, result);
	}

	/**
	 * Requires an event id and turns the property ids into joins against the entity's descriptor.
	 * The joined data is always fetched with separate queries.
	 */
	public BusinessEntityHolder<?> getOriginalEntityForEvent(DataSourceContext dataSourceContext, String entityDescriptorId, Serializable entityId, Long eventId, Set<String> propertyIdsToJoin) {
		Assert.notNull(eventId, "eventId must be not null!");

		EventEntity eventEntity = findEventEntity(eventId);
		List<Join> joins = CollectionUtils.isEmpty(propertyIdsToJoin) ? null : JoinUtil.createJoinsFromPropertyIds(propertyIdsToJoin, businessEntityManager.getBusinessEntityById(entityDescriptorId), false, true, businessEntityManager);
		return getOriginalEntity(dataSourceContext, entityDescriptorId, entityId, eventEntity, joins, BusinessEntityDataSource.JoinFetchMode.SEPARATE_QUERIES);
	}

	/**
	 * Picks the baseline an event is applied to. A DIRECT event that is initial, or whose entity
	 * id is generated, starts from a fresh instance because nothing is stored yet. Any other event
	 * requires a main entity id and loads the entity. With no event, a null id gives a fresh
	 * instance and any other id loads the entity.
	 */
	private BusinessEntityHolder<?> getOriginalEntity(DataSourceContext dataSourceContext, String entityDescriptorId, Serializable entityId, EventEntity eventEntity, List<Join> joins, BusinessEntityDataSource.JoinFetchMode joinFetchMode) {
		BusinessEntityDescriptor bed = businessEntityManager.getBusinessEntityById(entityDescriptorId);
		BusinessEntityHolder<?> originalEntity;

		if (eventEntity != null) {
			boolean isDirectEvent = EventDescriptor.EventType.DIRECT.equals(eventEntity.getEventDescriptor().getType());
			if (isDirectEvent && (EventEntityUtil.isInitialEvent(eventEntity) || EventEntityUtil.isGeneratedId(entityId))) {
				originalEntity = (BusinessEntityHolder<?>) BusinessEntityUtils.instantiateEntity(bed);
			} else {
				Assert.notNull(eventEntity.getMainEntityId(), "eventEntity.getMainEntityId() must be not null!");

				originalEntity = findOriginalEntity(dataSourceContext, bed, entityId, eventEntity, joins, joinFetchMode);
			}
		} else if (entityId == null) {
			originalEntity = (BusinessEntityHolder<?>) BusinessEntityUtils.instantiateEntity(bed);
		} else {
			originalEntity = findOriginalEntity(dataSourceContext, bed, entityId, eventEntity, joins, joinFetchMode);
		}

		return originalEntity;
	}

	/**
	 * Requires an id. For a closed DIRECT event, with history enabled and an audited entity class,
	 * the state at the event's closing is read from audit history; if no closing revision exists
	 * it falls back to the current data. Every other case reads the current data through the data
	 * source.
	 */
	private BusinessEntityHolder<?> findOriginalEntity(DataSourceContext dataSourceContext, BusinessEntityDescriptor entityDescriptor, Serializable entityId, EventEntity eventEntity, List<Join> joins, BusinessEntityDataSource.JoinFetchMode joinFetchMode) {
		Assert.notNull(entityId, "entityId must be not null!");

		BusinessEntityHolder<?> originalEntity;
		if (eventEntity != null && EventEntityUtil.isClosedEvent(eventEntity) && EventDescriptor.EventType.DIRECT.equals(eventEntity.getEventDescriptor().getType()) && businessEntityManager.isHistoryEnabled() && businessEntityManager.isEntityClassAudited(entityDescriptor.getJavaClass())) {
			try {
				originalEntity = findOriginalEntityForClosedDirectEvent(eventEntity, entityId, entityDescriptor.getId(), joins);
			} catch (ClosedEventRevisionNotFoundException e) {
				originalEntity = (BusinessEntityHolder<?>) businessEntityDataSourceManager.findById(entityDescriptor.getId(), joins, dataSourceContext, entityId, joinFetchMode);
			}
		} else {
			originalEntity = (BusinessEntityHolder<?>) businessEntityDataSourceManager.findById(entityDescriptor.getId(), joins, dataSourceContext, entityId, joinFetchMode);
		}

		return originalEntity;
	}

	public class ClosedEventRevisionNotFoundException extends RuntimeException {
		public ClosedEventRevisionNotFoundException(String message) {
			super(message);
		}
	}

	/**
	 * Reads the Envers snapshot at the revision just before the event first reached a closed
	 * state. Example: a closing revision of 120 reads the entity as of revision 119. That is the
	 * state the event's changes were applied to, not the state after they were merged.
	 */
	private BusinessEntityHolder<?> findOriginalEntityForClosedDirectEvent(EventEntity eventEntity, Serializable entityId, String entityDescrId, List<Join> joins) throws ClosedEventRevisionNotFoundException {
		Assert.isTrue(EventEntityUtil.isClosedEvent(eventEntity) && EventDescriptor.EventType.DIRECT.equals(eventEntity.getEventDescriptor().getType()), "Closed direct event entity expected!");

		Long closedEventRevNumber = getClosedEventRevisionNumber(eventEntity.getId());
		if (closedEventRevNumber == null) {
			throw new ClosedEventRevisionNotFoundException("Cannot find audited records for closed " + EventEntity.class.getSimpleName() + " instance (id=" + eventEntity.getId() + ")!");
		}

		BusinessEntityDescriptor bed = businessEntityManager.getBusinessEntityById(entityDescrId);
		BusinessEntityHolder<?> originalEntity;
		try {
			originalEntity = (BusinessEntityHolder<?>) AuditReaderFactory.get(crudManager.getEntityManager()).createQuery().forEntitiesAtRevision(bed.getJavaClass(), bed.getJavaClass().getName(), closedEventRevNumber - 1).add(AuditEntity.id().eq(entityId)).getSingleResult();
		} catch (NoResultException e) {
			throw new BaseException("Cannot find audited records for " + bed.getJavaClass().getSimpleName() + " entity instance (id=" + entityId + ")!");
		}

		// The requested join properties are reached through their getters on the audited instance,
		// since the audit query does not apply the joins.
		BusinessEntityUtils.callRelationGetterMethodsOfEntity(originalEntity, getJoinPropertyIds(joins));

		return originalEntity;
	}

	/**
	 * Searches the event's audit revisions for a closed state, in ascending order, and keeps only
	 * the first. The result is the earliest revision at which the event was closed. Null means no
	 * such audit record exists.
	 */
	@Override
	public Long getClosedEventRevisionNumber(Long eventId) {
		Assert.notNull(eventId, "eventId must be not null!");

		AuditProperty<Number> revNumProp = AuditEntity.revisionNumber();
		try {
			return (Long) AuditReaderFactory.get(crudManager.getEntityManager()).createQuery().forRevisionsOfEntity(EventEntity.class, false, false).add(AuditEntity.id().eq(eventId)).add(AuditEntity.property("state").in(EventEntityUtil.getClosedEventStates())).addProjection(revNumProp).addOrder(revNumProp.asc()).setMaxResults(1).getSingleResult();
		} catch (NoResultException e) {
			return null;
		}
	}

	/**
	 * Loads the event first. findEventEntity(Long) already throws when the event is missing,
	 * before the second null check is reached.
	 */
	public boolean isClosedEvent(Long eventId) {
		Assert.notNull(eventId, "eventId must be not null!");

		EventEntity eventEntity = findEventEntity(eventId);
		Assert.notNull(eventEntity, "eventEntity (id=" + eventId + ") not found!");
		return isClosedEvent(eventEntity);
	}

	/**
	 * An event counts as closed only when its state is a closed state and an audit revision
	 * recording that close exists. Without history, closed events report false.
	 */
	@Override
	public boolean isClosedEvent(EventEntity eventEntity) {
		Assert.notNull(eventEntity, "eventEntity must be not null!");
		Assert.notNull(eventEntity.getId(), "eventEntity has null id!");

		return EventEntityUtil.isClosedEvent(eventEntity) && getClosedEventRevisionNumber(eventEntity.getId()) != null;
	}

	/**
	 * Fails with BaseException instead of returning null, so every caller can rely on a non-null
	 * event.
	 */
	@Override
	public EventEntity findEventEntity(Long eventId) {
		EventEntity eventEntity = crudManager.find(EventEntity.class, eventId);
		if (eventEntity == null) {
			throw new BaseException("Couldn't find event with id " + eventId);
		}
		return eventEntity;
	}

	/**
	 * Matches descriptors by the id of their business entity descriptor. hasEventDescriptor and
	 * the delete path both use this query.
	 */
	public List<EventDescriptor> findAllEventDescriptors(String businessEntityDescriptorId) {
		String sql = "select e from EventDescriptor e where e.businessEntityDescriptor.id = ?1";
		return crudManager.runJPQLQuery(sql, EventDescriptor.class, businessEntityDescriptorId);
	}

	@Override
	public List<EventDescriptor> findAllEventDescriptorsByEventStateMachine(String eventStateMachineEntityId) {
		String sql = "select e from EventDescriptor e where e.stateMachineEntity.id = ?1";
		return crudManager.runJPQLQuery(sql, EventDescriptor.class, eventStateMachineEntityId);
	}

	/**
	 * The relation id is compared in string form, and only INDIRECT events in CREATED state match.
	 */
	@Override
	public EventEntity findIndirectEvent(String businessEntityDescriptorId, Serializable id) {
		String sql = "select e from EventEntity e left join e.eventDescriptor ed where e.relationEntityDescrId = ?1 and e.relationEntityId = ?2 and ed.type = ?3 and e.state = ?4";

		EventEntity eventEntity = crudManager.runJPQLQueryWithSingleResult(sql, EventEntity.class, businessEntityDescriptorId, id.toString(), EventDescriptor.EventType.INDIRECT, EventEntityConstants.STATE_CREATED);

		return eventEntity;
	}

	/**
	 * Reads only the descriptor id column of the event row, not the whole event.
	 */
	public String getEventEntityDescriptorId(Long eventId) {
		Assert.notNull(eventId, "eventId must be not null!");

		return crudManager.runJPQLQueryWithSingleResult("select businessEntityDescriptorId from " + EventEntity.class.getSimpleName() + " where id = ?", eventId);
	}

	/**
	 * Registers a loader with the descriptor cache and runs it once immediately. The loader reads
	 * every descriptor, indexes them by id, and replaces the cache contents. Guava's uniqueIndex
	 * rejects duplicate ids with an exception. The presence cache is cleared on each load, since
	 * its flags may no longer match the new descriptor set.
	 */
	@Override
	public void loadCaches() {
		AbstractCacheLoader eventDescriptorCacheLoader = new AbstractCacheLoader() {
			@Override
			public void load() {
				List<EventDescriptor> eventDescriptors = crudManager.findAll(EventDescriptor.class);
				Map<String, EventDescriptor> newValues = Maps.newHashMap(Maps.uniqueIndex(eventDescriptors, new Function<EventDescriptor, String>() {
					@Override
					public String apply(EventDescriptor input) {
						return input.getId();
					}
				}));
				eventDescriptorCache.clear();
				eventDescriptorCache.putAll(newValues);
				hasEventDescriptorCache.clear();
			}
		};
		eventDescriptorCache.setCacheLoader(eventDescriptorCacheLoader);
		eventDescriptorCacheLoader.load();
	}

	/**
	 * Marks failures raised while building modified data, so the recursive diff can tell its own
	 * wrapped errors apart from new ones.
	 */
	protected static class ModifiedDataCreateException extends BaseException {
		public ModifiedDataCreateException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * After saving, the cache is given the saved instance. The presence flag for the descriptor's
	 * business entity is dropped so that the next hasEventDescriptor call recounts.
	 */
	@Override
	public EventDescriptor saveEventDescriptor(EventDescriptor eventDescriptor, MethodExecutionContext executionContext) {
		EventDescriptor savedEventDescriptor = crudManager.save(eventDescriptor, executionContext);
		eventDescriptorCache.put(savedEventDescriptor.getId(), savedEventDescriptor);
		hasEventDescriptorCache.remove(eventDescriptor.getBusinessEntityDescriptor().getId());
		return savedEventDescriptor;
	}

	@Override
	public EventEntity saveEventEntity(EventEntity eventEntity, MethodExecutionContext executionContext) {
		return eventEntityOperations.saveEventEntity(eventEntity, executionContext);
	}

	/**
	 * An entity descriptor is an event descriptor when its root parent is the descriptor
	 * registered for EventEntity. A descriptor without a root parent returns false.
	 */
	@Override
	public boolean isEventEntityDescriptor(String businessEntiyDescriptorId) {
		Assert.notNull(businessEntiyDescriptorId, "businessEntiyDescriptorId must be not null!");
		BusinessEntityDescriptor rootParent = businessEntityManager.getRootParent(businessEntiyDescriptorId);
		return rootParent != null && ModuleUtils.getModulAndEntityUrlForEntity(EventEntity.class).equals(rootParent.getId());
	}

	public BusinessEntityDescriptor getRootEventEntityDescriptor() {
		return businessEntityManager.getBusinessEntityById(getRootEventEntityDescriptorId());
	}

	/**
	 * Root event descriptor id, taken from EventEntity's module and entity URL. findEventEntity
	 * uses it to query events through the data source.
	 */
	private String getRootEventEntityDescriptorId() {
		return ModuleUtils.getModulAndEntityUrlForEntity(EventEntity.class);
	}

	public List<BusinessEntityDescriptor> getChildEventEntityDescriptors() {
		return businessEntityManager.getAllChildBusinessEntityDescriptors(getRootEventEntityDescriptor());
	}

	/**
	 * Returns a lazy view over the joins instead of a copy. A null list returns null, and null
	 * joins map to null ids.
	 */
	private Iterable<String> getJoinPropertyIds(List<Join> joins) {
		return joins == null ? null : Iterables.transform(joins, new Function<Join, String>() {
			@Override
			public String apply(Join input) {
				return input == null ? null : input.getPropertyId();
			}
		});
	}

	/**
	 * Both true and false are cached, so each business entity descriptor is queried at most once
	 * until its key is removed or the cache is cleared.
	 */
	public Boolean hasEventDescriptor(String businessEntityDescriptorId) {
		Boolean hasEventDescriptor = hasEventDescriptorCache.get(businessEntityDescriptorId);
		if (hasEventDescriptor == null) {
			hasEventDescriptor = !findAllEventDescriptors(businessEntityDescriptorId).isEmpty();
			hasEventDescriptorCache.put(businessEntityDescriptorId, hasEventDescriptor);
		}
		return hasEventDescriptor;
	}

	/**
	 * Turns the distinct event states into translated display names. Records arrive ordered by
	 * descriptor, so each descriptor's state codes are fetched once per run of equal descriptors.
	 * For each state the first code element with a matching reference name and a display name is
	 * translated. A set is returned, so repeated names collapse.
	 */
	public Set<String> getEventStateDisplayNames(BusinessEntityHolderReference<String> entityRef, EventEntityListRefreshMode refreshMode, String languageCode) {
		Assert.hasText(languageCode, "languageCode is null or has zero length!");

		List<Object[]> records = getEventStateRecords(entityRef, refreshMode);
		String lastEntityDescrId = null;
		Set<CodeElement> lastCodeElements = null;
		Set<String> displayNames = new HashSet<>();
		for (Object[] record : records) {
			String state = (String) record[0];
			String entityDescrId = (String) record[1];
			if (state != null && entityDescrId != null) {
				if (!entityDescrId.equals(lastEntityDescrId)) {
					lastCodeElements = stateMachineEntityDataManager.getAllStateMachineStates(entityDescrId, null);
					lastEntityDescrId = entityDescrId;
				}
				for (CodeElement codeElement : lastCodeElements) {
					if (state.equals(codeElement.getReferenceName()) && codeElement.getDisplayNameUniv() != null) {
						displayNames.add(universalLanguageManager.getValue(codeElement.getDisplayNameUniv(), languageCode));
						break;
					}
				}
			}
		}
		return displayNames;
	}

	/**
	 * Reverses getEventStateDisplayNames: keeps each state whose translated display name is in the
	 * given set, and returns it with its descriptor id and event type. An empty or null set
	 * returns an empty list without querying.
	 */
	public List<EventStateInfo> getEventStateInfosByDisplayNames(Set<String> displayNames, BusinessEntityHolderReference<String> entityRef, EventEntityListRefreshMode refreshMode, String languageCode) {
		Assert.hasText(languageCode, "languageCode is null or has zero length!");

		if (CollectionUtils.isEmpty(displayNames)) {
			return Collections.emptyList();
		}

		List<Object[]> records = getEventStateRecords(entityRef, refreshMode);
		String lastEntityDescrId = null;
		Set<CodeElement> lastCodeElements = null;
		List<EventStateInfo> eventStateInfos = new ArrayList<>();
		for (Object[] record : records) {
			String state = (String) record[0];
			String entityDescrId = (String) record[1];
			if (state != null && entityDescrId != null) {
				if (!entityDescrId.equals(lastEntityDescrId)) {
					lastCodeElements = stateMachineEntityDataManager.getAllStateMachineStates(entityDescrId, null);
					lastEntityDescrId = entityDescrId;
				}
				for (CodeElement codeElement : lastCodeElements) {
					if (state.equals(codeElement.getReferenceName()) && codeElement.getDisplayNameUniv() != null && displayNames.contains(universalLanguageManager.getValue(codeElement.getDisplayNameUniv(), languageCode))) {
						eventStateInfos.add(new EventStateInfo(state, entityDescrId, (EventDescriptor.EventType) record[2]));
						break;
					}
				}
			}
		}
		return eventStateInfos;
	}

	private List<Object[]> getEventStateRecords(BusinessEntityHolderReference<String> entityRef, EventEntityListRefreshMode refreshMode) {
		// Selects distinct states together with the descriptor they belong to (the relation
		// descriptor for INDIRECT events, the main descriptor otherwise) and the event type,
		// ordered by that descriptor. A null entityRef leaves out the where clause and covers
		// every event. For PRIMARY_OR_MAIN_ENTITY, JPQL binds "and" tighter than "or", so a row
		// matches either the main pair or the primary pair.
		StringBuilder queryBuilder = new StringBuilder();
		// eventType = 'DIRECT' | 'INDIRECT'
		queryBuilder.append("select distinct ").append("eventState").append(", case when ").append("eventDescriptor.type").append(" = '").append(EventDescriptor.EventType.INDIRECT.name()).append("' then ").append("relationEntityDescrId").append(" else ").append("mainEntityDescrId").append(" end as descr, ").append("eventDescriptor.type").append(" from ").append(EventEntity.class.getSimpleName());
		Object[] queryParams = new Object[] {};
		if (entityRef != null) {
			Assert.notNull(refreshMode, "refreshMode must be not null!");

			queryBuilder.append(" where ");
			switch (refreshMode) {
				case MAIN_ENTITY:
					queryBuilder.append("mainEntityDescrId").append(" = ?1 and ").append("mainEntityId").append(" = ?2");
					queryParams = new Object[] { entityRef.getBusinessEntityDescriptorId(), entityRef.getId() };
					break;
				case PRIMARY_ENTITY:
					queryBuilder.append("primaryEntityDescrId").append(" = ?1 and ").append("primaryEntityId").append(" = ?2");
					queryParams = new Object[] { entityRef.getBusinessEntityDescriptorId(), entityRef.getId() };
					break;
				case PRIMARY_OR_MAIN_ENTITY:
					queryBuilder.append("mainEntityDescrId").append(" = ?1 and ").append("mainEntityId").append(" = ?2").append(" or ").append("primaryEntityDescrId").append(" = ?3 and ").append("primaryEntityId").append(" = ?4");
					queryParams = new Object[] { entityRef.getBusinessEntityDescriptorId(), entityRef.getId(), entityRef.getBusinessEntityDescriptorId(), entityRef.getId() };
					break;
				default:
					throw new UnsupportedOperationException(EventEntityListRefreshMode.class.getSimpleName() + " " + refreshMode + " not supported!");
			}
		}
		queryBuilder.append(" order by descr");

		return (List<Object[]>) crudManager.runJPQLQuery(queryBuilder.toString(), queryParams);
	}

	/**
	 * Joins the association names with dots. Example: "lines" and "details" gives "lines.details".
	 * A null or empty list gives null.
	 */
	private String getJoinPropertyId(List<AssociationPath> associationPaths) {
		if (CollectionUtils.isEmpty(associationPaths)) {
			return null;
		}

		StringBuilder joinPath = new StringBuilder();
		for (AssociationPath path : associationPaths) {
			if (joinPath.length() > 0) {
				joinPath.append(".");
			}
			joinPath.append(path.getAssociation());
		}

		return joinPath.toString();
	}

	/**
	 * Fails with the optimistic-lock message when an in-progress event for the main entity
	 * recorded the same last-modification time, compared in milliseconds. throwThis runs whether
	 * or not a message was added.
	 */
	@Override
	public void validateCreateEventEntity(String mainEntityDescriptorId, Serializable mainEntityId, long mainEntityLastTime) {
		ValidationException validationException = new ValidationException();
		// The manager is fetched through EJBHelper instead of calling this instance directly, so
		// the lookup runs through the container's bean.
		List<EventEntity> inProgressEvents = EJBHelper.getInstance().<EventEntityManager> getEjb(EventEntityManager.class).findInProgressEvents(new BusinessEntityHolderReference<Serializable>(mainEntityDescriptorId, mainEntityId));
		if (CollectionUtils.isNotEmpty(inProgressEvents)) {
			if (inProgressEvents.stream().anyMatch(e -> e.getMainEntityLastTime() != null && e.getMainEntityLastTime().getTime() == mainEntityLastTime)) {
				validationException.addValidationMessage(new ValidationMessage(null, null, "wdp/optimisticLockException"));
			}
		}

		validationException.throwThis();
	}

	/**
	 * Each descriptor is validated just before its own deletion, so a descriptor still used by
	 * events stops the loop after any earlier ones were already deleted. The presence flag for the
	 * business entity descriptor is then dropped.
	 */
	@Override
	public void deleteEventDescriptorsByDescriptor(String businessEntityDescriptorId, MethodExecutionContext executionContext) {
		Assert.hasText(businessEntityDescriptorId, "businessEntityDescriptorId is null or has zero length!");
		Assert.notNull(executionContext, "executionContext must be not null!");

		List<EventDescriptor> eventDescriptors = findAllEventDescriptors(businessEntityDescriptorId);
		if (CollectionUtils.isNotEmpty(eventDescriptors)) {
			for (EventDescriptor eventDescriptor : eventDescriptors) {
				validateDeleteEventDescriptor(eventDescriptor);
				crudManager.delete(eventDescriptor, executionContext);
			}
		}
		hasEventDescriptorCache.remove(businessEntityDescriptorId);
	}

	/**
	 * Counts the events that reference the descriptor. Any count other than zero adds a validation
	 * message carrying the descriptor id.
	 */
	private void validateDeleteEventDescriptor(EventDescriptor eventDescriptor) {
		ValidationException validationException = new ValidationException();
		StringBuilder jpqlBuilder = new StringBuilder();
		jpqlBuilder.append("select count(e.id) from ").append(EventEntity.class.getSimpleName()).append(" e where e.eventDescriptor = ?1");
		Long count = crudManager.runJPQLQueryWithSingleResult(jpqlBuilder.toString(), eventDescriptor);
		if (count != 0) {
			validationException.addValidationMessage(new ValidationMessage(null, null, "wdp/BusinessEntityDeleteEventValidation", eventDescriptor.getId()));
		}
		validationException.throwThis();
	}

	/**
	 * Internal loads run as the system user with English as the language, independent of the
	 * calling user's context.
	 */
	private DataSourceContext createDummyDataSourceContext() {
		return new DataSourceContext(User.SYSTEM_USER, "en");
	}
}
