package hu.pridatra.webdp.ejb.mobile;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.document.DocumentManager;
import hu.pridatra.webdp.api.document.FileManager;
import hu.pridatra.webdp.api.menu.WebdpMenuPageMethodDescriptor;
import hu.pridatra.webdp.api.mobile.MobileApiManager;
import hu.pridatra.webdp.api.mobile.MobileApiManagerRemote;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.ejb.menu.StaticMenuPageMethodScanner;
import hu.pridatra.webdp.mobile.api.model.CustomMenuDTO;
import hu.pridatra.webdp.mobile.api.model.PagedResultDTO;
import hu.pridatra.webdp.mobile.api.model.RelationModificationDTO;
import hu.pridatra.webdp.mobile.api.model.ThumbnailDTO;
import hu.pridatra.webdp.model.association.AssociationModificationInfo;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.document.DocumentEntity;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.ReflectionUtils;
import hu.pridatra.webdp.util.StringUtils;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.apache.commons.lang3.ArrayUtils;

import static com.google.common.collect.FluentIterable.from;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Lists.transform;
import static hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor.BusinessEntityRelationType.isToOneRelationType;

/**
 * Stateless bean exposed through both the local and remote mobile API interfaces. It implements
 * only the remote one.
 */
@Stateless
@Local(MobileApiManager.class)
@Remote(MobileApiManagerRemote.class)
public class MobileApiManagerBean implements MobileApiManagerRemote {

    @EJB
    private BusinessEntityManager businessEntityManager;

    @EJB
    private UserManager userManager;

    @EJB
    private StateMachineManager stateMachineManager;

    @EJB
    private CrudManager crudManager;

    @EJB
    private DocumentManager documentManager;

    @EJB
    private FileManager fileManager;

    private ObjectMapper objectMapper;

    public CustomMenuDTO getCustomMenu(String businessEntityDescriptorId, String name, String userName) {
        WebdpMenuPageMethodDescriptor descriptor = StaticMenuPageMethodScanner.getInstance().getMenuPageDescriptor(name, businessEntityDescriptorId);
        if (descriptor != null) {
            User user = userManager.findUserByLoginName(userName);
            String navigationState = descriptor.getNavigationState(user);
            if (!StringUtils.isEmpty(navigationState)) {
                try {
                    String[] viewNameParts = navigationState.split("/");
                    // Parts 1 and 2 of the slash-separated state form the descriptor id and parts
                    // from 4 onward form the entity id; part 3 is skipped. Example: "a/b/c/d/e/f"
                    // gives descriptor "b/c" and entity "e/f". ArrayUtils.subarray clamps
                    // out-of-range indices, so a short state yields empty ids rather than an
                    // exception.
                    String entityBusinessEntityDescriptorId = Joiner.on("/").join(ArrayUtils.subarray(viewNameParts, 1, 3));
                    String entityId = Joiner.on("/").join(ArrayUtils.subarray(viewNameParts, 4, viewNameParts.length));
                    CustomMenuDTO customMenuDTO = new CustomMenuDTO();
                    customMenuDTO.setBusinessEntityDescriptorId(entityBusinessEntityDescriptorId);
                    customMenuDTO.setEntityId(entityId);
                    return customMenuDTO;
                } catch (Exception e) {
                    // Any failure while splitting the state is reported as an invalid page, and
                    // the original exception is dropped.
                    throw new BaseException("Invalid page:" + navigationState);
                }
            }
        }
        // Null means either no menu page matched the name and descriptor, or the page had no
        // navigation state for this user.
        return null;
    }

    public PagedResultDTO<ThumbnailDTO> getThumbnailImages(String businessEntityDescriptorId, Long entityId, Integer offset, Integer limit) {
        Assert.notNull(businessEntityDescriptorId, "businessEntityDescriptorId id must be not null");
        Assert.notNull(entityId, "entityId id must be not null");

        List<ThumbnailDTO> thumbnailDTOList = new ArrayList<>();
        // The document lookup takes the entity id as a string.
        for (DocumentEntity document : documentManager.getEntityPhotos(businessEntityDescriptorId, entityId.toString())) {
            ThumbnailDTO thumbnailDTO = new ThumbnailDTO();
            thumbnailDTO.setDocumentId(document.getId());
            thumbnailDTO.setBusinessEntityDescriptorId(document.getBusinessEntityDescriptorId());
            thumbnailDTO.setThumbnailImage(DocumentUtils.getThumbnailImage(fileManager, document));
            thumbnailDTOList.add(thumbnailDTO);
        }

        // All photos are loaded and rendered as thumbnails before offset and limit are applied.
        return MobilePageUtils.getPageResult(thumbnailDTOList, offset, limit);
    }

    /**
     * Relation modifications are read from the "relationModifications" key of entityAsMap. To-one
     * relations are set directly on the entity through their setter. To-many relations are
     * returned as AssociationModificationInfo entries for the caller to apply. An unknown relation
     * name fails the whole call.
     */
    public List<AssociationModificationInfo> applyRelationModifications(BusinessEntityHolder entity, Map<String, Object> entityAsMap, User user) {
        List<RelationModificationDTO> relationModifications = convertRelationModificationDTO(entityAsMap);

        List<AssociationModificationInfo> associationModificationInfoList = new ArrayList<>();
        if (relationModifications != null) {
            for (RelationModificationDTO relationModification : relationModifications) {
                String relationName = relationModification.getRelationName();
                BusinessEntityDescriptorItem relationItem = businessEntityManager.getBusinessEntityItemByPath(entity.getBusinessEntityDescriptorId(), relationName);
                if (relationItem == null) {
                    throw new IllegalArgumentException("Invalid relationModification:" + relationName);
                }

                RelationFieldDescriptor relationDescriptor = (RelationFieldDescriptor) relationItem.getDescriptor();
                BusinessEntityDescriptor relationBusinessEntityDescriptor = businessEntityManager.getBusinessEntityById(relationDescriptor.getTargetBusinessEntityId());
                Class<?> relationJavaClass = relationBusinessEntityDescriptor.getJavaClass();

                // Compositions use only CREATE, DELETE and MODIFY. Other relations use only ATTACH
                // and DETACH, and any other type in the list is ignored without error.
                if (relationDescriptor.getRelationKind() == RelationFieldDescriptor.BusinessEntityRelationKind.COMPOSITION) {
                    List<RelationModificationDTO.Modification> createModifications = newArrayList(from(relationModification.getModifications()).filter(filterByType(RelationModificationDTO.ModificationType.CREATE)));
                    List<RelationModificationDTO.Modification> deleteModifications = newArrayList(from(relationModification.getModifications()).filter(filterByType(RelationModificationDTO.ModificationType.DELETE)));
                    List<RelationModificationDTO.Modification> modifyModifications = newArrayList(from(relationModification.getModifications()).filter(filterByType(RelationModificationDTO.ModificationType.MODIFY)));
                    if (isToOneRelationType(relationDescriptor.getRelationType())) {
                        // On a to-one composition, only one create, delete or modify is allowed in
                        // total. Because of this, at most one of the three loops below does any
                        // work.
                        Assert.isTrue(createModifications.size() + deleteModifications.size() + modifyModifications.size() <= 1, "At most one relationModification is allowed on " + relationItem.getReferenceName());

                        for (RelationModificationDTO.Modification ignored : deleteModifications) {
                            ReflectionUtils.invokeSetterByFieldName(relationItem.getReferenceName(), entity, relationJavaClass, null);
                        }

                        for (RelationModificationDTO.Modification modification : createModifications) {
                            AuditedEntity compositeEntity = convertToEntity(modification.getData(), relationBusinessEntityDescriptor, user).getFirst();
                            // A new composite child with no state is given the final node of its
                            // state machine's initial transition.
                            if (compositeEntity.getState() == null) {
                                compositeEntity.setState(stateMachineManager.getStateMachine(compositeEntity.getBusinessEntityDescriptorId()).getInitialTransition().getFinalNode().getId());
                            }
                            ReflectionUtils.invokeSetterByFieldName(relationItem.getReferenceName(), entity, relationJavaClass, compositeEntity);
                        }

                        for (RelationModificationDTO.Modification modification : modifyModifications) {
                            AuditedEntity compositeEntity = convertToEntity(modification.getData(), relationBusinessEntityDescriptor, user).getFirst();
                            ReflectionUtils.invokeSetterByFieldName(relationItem.getReferenceName(), entity, relationJavaClass, compositeEntity);
                        }
                    } else {
                        // For to-many compositions nothing is set on the owner here. Created and
                        // modified children are handed on as entities, and deleted children only
                        // as ids.
                        Map<BusinessEntityHolder, EntityInfo> createdEntityInfoMap = createEntityInfoMap(createModifications, relationBusinessEntityDescriptor, user);
                        Map<BusinessEntityHolder, EntityInfo> modifiedEntityInfoMap = createEntityInfoMap(modifyModifications, relationBusinessEntityDescriptor, user);

                        AssociationModificationInfo info = new AssociationModificationInfo(relationItem.generateId(),
                                Lists.newArrayList(transform(createModifications, getIdFromModification(relationBusinessEntityDescriptor))),
                                Lists.newArrayList(transform(deleteModifications, getIdFromModification(relationBusinessEntityDescriptor))),
                                Lists.newArrayList(createdEntityInfoMap.keySet()),
                                Lists.newArrayList(modifiedEntityInfoMap.keySet()), createdEntityInfoMap, modifiedEntityInfoMap);

                        info.setIdOfOwnerEntity(entity.getId());
                        associationModificationInfoList.add(info);
                    }
                } else {
                    // Ids come from getIdFromModification, so a temporaryId is passed on as it was
                    // sent, and a modification with neither value yields a null element.
                    List<Serializable> addedEntityIds = Lists.newArrayList(from(relationModification.getModifications()).
                            filter(filterByType(RelationModificationDTO.ModificationType.ATTACH)).
                            transform(getIdFromModification(relationBusinessEntityDescriptor)));
                    List<Serializable> removedEntityIds = Lists.newArrayList(from(relationModification.getModifications()).
                            filter(filterByType(RelationModificationDTO.ModificationType.DETACH)).
                            transform(getIdFromModification(relationBusinessEntityDescriptor)));

                    if (isToOneRelationType(relationDescriptor.getRelationType())) {
                        // Attach and detach are limited separately, so a to-one relation can carry
                        // one of each in the same request.
                        Assert.isTrue(addedEntityIds.size() <= 1, "At most one relationModification is allowed on " + relationItem.getReferenceName());
                        Assert.isTrue(removedEntityIds.size() <= 1, "At most one relationModification is allowed on " + relationItem.getReferenceName());

                        // Detach is applied before attach, so one DETACH plus one ATTACH on a
                        // to-one relation leaves the newly attached entity set, not null.
                        for (Serializable ignored : removedEntityIds) {
                            ReflectionUtils.invokeSetterByFieldName(relationItem.getReferenceName(), entity, relationJavaClass, null);
                        }

                        for (Serializable addedEntityId : addedEntityIds) {
                            Serializable castedId = businessEntityManager.getCastedId(relationBusinessEntityDescriptor.getId(), addedEntityId.toString());
                            // This gives a JPA reference by id without loading the row. A missing
                            // target is not detected here, only when the reference is used or
                            // flushed.
                            Object addedReferenceEntity = crudManager.getEntityManager().getReference(relationJavaClass, castedId);
                            ReflectionUtils.invokeSetterByFieldName(relationItem.getReferenceName(), entity, relationJavaClass, addedReferenceEntity);
                        }
                    } else {
                        AssociationModificationInfo info = new AssociationModificationInfo(relationItem.generateId(),
                                addedEntityIds, removedEntityIds, Collections.emptyList(), Collections.emptyList(), Collections.emptyMap(), Collections.emptyMap());

                        info.setIdOfOwnerEntity(entity.getId());
                        associationModificationInfoList.add(info);
                    }
                }
            }
        }
        return associationModificationInfoList;
    }

    /**
     * Each modification's data is converted to an entity with a defaulted state and mapped to its
     * composite status. A type other than CREATE, MODIFY or DELETE throws.
     */
    private Map<BusinessEntityHolder, EntityInfo> createEntityInfoMap(List<RelationModificationDTO.Modification> modifications, BusinessEntityDescriptor businessEntityDescriptor, User user) {
        Map<BusinessEntityHolder, EntityInfo> result = new HashMap<>();
        for (RelationModificationDTO.Modification modification : modifications) {
            BusinessEntityHolder entity = convertToEntity(modification.getData(), businessEntityDescriptor, user).getFirst();
            if (entity.getState() == null) {
                entity.setState(stateMachineManager.getStateMachine(entity.getBusinessEntityDescriptorId()).getInitialTransition().getFinalNode().getId());
            }
            EntityInfo entityInfo = new EntityInfo();

            EntityInfo.OneToManyCompositeStatus compositeStatus;
            switch (modification.getType()) {
                case CREATE:
                    compositeStatus = EntityInfo.OneToManyCompositeStatus.Added;
                    break;
                case MODIFY:
                    compositeStatus = EntityInfo.OneToManyCompositeStatus.Modified;
                    break;
                case DELETE:
                    compositeStatus = EntityInfo.OneToManyCompositeStatus.Removed;
                    break;
                default:
                    throw new IllegalStateException("Invalid composite relation modification type:" + modification.getType());
            }
            entityInfo.setOneToManyCompositeStatus(compositeStatus);
            result.put(entity, entityInfo);
        }
        return result;
    }


    private Predicate<RelationModificationDTO.Modification> filterByType(final RelationModificationDTO.ModificationType type) {
        return new Predicate<RelationModificationDTO.Modification>() {
            @Override
            public boolean apply(RelationModificationDTO.Modification modification) {
                return (type == modification.getType());
            }
        };
    }

    private Function<RelationModificationDTO.Modification, Serializable> getIdFromModification(final BusinessEntityDescriptor relationBusinessEntityDescriptor) {
        return new Function<RelationModificationDTO.Modification, Serializable>() {
            @Override
            public Serializable apply(RelationModificationDTO.Modification modification) {
                Assert.notNull(modification.getData(), "modification.data cannot be null");

                // temporaryId takes precedence over id and is returned without conversion. Only a
                // real id is cast to the target descriptor's id type.
                Serializable temporaryId = (Serializable) modification.getData().get("temporaryId");
                if (temporaryId != null) {
                    return temporaryId;
                }

                Serializable entityId = (Serializable) modification.getData().get("id");
                if (entityId != null) {
                    return businessEntityManager.getCastedId(relationBusinessEntityDescriptor, entityId.toString());
                }
                // Validation only checks that one of the two keys is present, so both values can
                // still be null here.
                return null;
            }
        };
    }

    /**
     * Each key under "relationModifications" is a relation name, and its value must be a list of
     * modification objects. A missing or null map, or a value that is not a map, gives an empty
     * list.
     */
    public List<RelationModificationDTO> convertRelationModificationDTO(Map<String, Object> entityAsMap) {
        List<RelationModificationDTO> result = new ArrayList<RelationModificationDTO>();
        Object modificationsObject = entityAsMap != null ? entityAsMap.get("relationModifications") : null;
        if (entityAsMap != null && modificationsObject != null && modificationsObject instanceof Map) {
            for (Map.Entry entry : (Set<Map.Entry>) ((Map) modificationsObject).entrySet()) {
                RelationModificationDTO relationModificationDTO = new RelationModificationDTO();
                relationModificationDTO.setRelationName((String) entry.getKey());

                // A value that is not a list leaves the modifications empty, which is rejected
                // below.
                if (entry.getValue() instanceof List) {
                    for (Object element : (List) entry.getValue()) {
                        try {
                            RelationModificationDTO.Modification modification = objectMapper.convertValue(element, RelationModificationDTO.Modification.class);
                            // Null list elements convert to null and are skipped, not rejected.
                            if (modification != null) {
                                relationModificationDTO.getModifications().add(modification);
                            }
                        } catch (Exception e) {
                            // The conversion error is replaced, so the cause is not kept in the
                            // thrown exception.
                            throw new IllegalArgumentException("Invalid relationModification");
                        }
                    }
                }

                if (CollectionUtils.isEmpty(relationModificationDTO.getModifications())) {
                    throw new IllegalArgumentException("Invalid relationModification.modifications must be not null or empty");
                }
                validateRelationModificationDTO(relationModificationDTO);
                result.add(relationModificationDTO);
            }
        }
        return result;
    }

    private void validateRelationModificationDTO(RelationModificationDTO relationModificationDTO) {
        if (StringUtils.isEmpty(relationModificationDTO.getRelationName())) {
            throw new IllegalArgumentException("Invalid relationModification");
        }

        if (relationModificationDTO.getModifications() != null) {
            for (RelationModificationDTO.Modification modification : relationModificationDTO.getModifications()) {
                if (modification.getType() == null) {
                    throw new IllegalArgumentException("Invalid relationModification");
                }
                // Only the presence of the "id" or "temporaryId" key is checked. A key mapped to
                // null passes.
                if (modification.getData() == null || (!modification.getData().containsKey("id") && !modification.getData().containsKey("temporaryId"))) {
                    throw new IllegalArgumentException("Invalid relationModification");
                }
            }
        }
    }

    public Map<String, Object> getEntityData(String businessEntityDescriptorId, String entityId, String fields, String userName) {
        Assert.notNull(entityId, "entityId must be not null");
        Assert.notNull(businessEntityDescriptorId, "businessEntityDescriptorId must be not null");
        Assert.notNull(fields, "fields must be not null");

        AuditedEntity entity = businessEntityManager.getEntityByDescriptorAndId(businessEntityDescriptorId, entityId);

        if (entity != null) {
            // fields is split on commas without trimming into a set, so "a,b,a" becomes {a, b},
            // while "a, b" keeps " b" with its space.
            return convertEntityToMap(entity, Sets.newHashSet(Splitter.on(",").split(fields)), getUser(userName).getLanguageCode());
        }
        // Null is returned when no entity exists for the descriptor and id.
        return null;
    }

}
