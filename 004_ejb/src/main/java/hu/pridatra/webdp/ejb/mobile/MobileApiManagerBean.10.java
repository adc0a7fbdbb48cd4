package hu.pridatra.webdp.ejb.mobile;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessentity.BusinessEntityUtils;
import hu.pridatra.webdp.api.data.valueconverter.ValueConversionException;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.api.mobile.MobileApiManager;
import hu.pridatra.webdp.api.mobile.MobileApiManagerRemote;
import hu.pridatra.webdp.api.queryrow.QueryRowUtil;
import hu.pridatra.webdp.mobile.api.model.UIRuleResultDTO;
import hu.pridatra.webdp.mobile.api.model.ValidationResultDTO;
import hu.pridatra.webdp.mobile.api.model.uirule.FieldModificationDTO;
import hu.pridatra.webdp.mobile.api.model.uirule.UIModificationDTO;
import hu.pridatra.webdp.model.association.AssociationModificationInfo;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.VisualFieldConfiguration;
import hu.pridatra.webdp.model.businessentity.field.descriptor.CoordinateFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.PercentageFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.DynamicBaseEntityIntf;
import hu.pridatra.webdp.model.filter.FilterUtil;
import hu.pridatra.webdp.model.page.DeviceType;
import hu.pridatra.webdp.model.queryrow.QueryRow;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.ReflectionUtils;
import hu.pridatra.webdp.util.context.WebdpConversionContext;
import hu.pridatra.webdp.util.context.WebdpValidationContext;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

@Stateless
@Local(MobileApiManager.class)
@Remote(MobileApiManagerRemote.class)
public class MobileApiManagerBean implements MobileApiManagerRemote {
    @EJB
    private BusinessEntityManager businessEntityManager;
    @EJB
    private FieldTypeProviderManager fieldTypeProviderManager;

    //az entityMap mezőin futtat validációt (kötelezőség és mezőtípus szerinti validáció)
    private List<ValidationResultDTO> validateFields(BusinessEntityDescriptor businessEntityDescriptor, Map<String, Object> entityMap, UIRuleResultDTO uiRuleResultDTO) {
        // A null map yields null, not an empty list. An empty list means no field failed.
        if (entityMap == null) {
            return null;
        }

        List<FieldModificationDTO> fieldModifications = null;
        if (uiRuleResultDTO != null) {
            List<UIModificationDTO> uiModifications = uiRuleResultDTO.getUiModifications();
            if (CollectionUtils.isNotEmpty(uiModifications)) {
                fieldModifications = Lists.newArrayList(FluentIterable.from(uiModifications).filter(new Predicate<UIModificationDTO>() {
                    @Override
                    public boolean apply(UIModificationDTO input) {
                        return input instanceof FieldModificationDTO;
                    }
                }).transform(new Function<UIModificationDTO, FieldModificationDTO>() {
                    @Override
                    public FieldModificationDTO apply(UIModificationDTO input) {
                        return (FieldModificationDTO) input;
                    }
                }));
            }
        }

        // Iteration runs over the collected descriptors, not the raw map keys, so only keys with a
        // descriptor are validated.
        Map<String, BusinessEntityDescriptorItem> itemDescriptors = businessEntityManager.collectDescriptors(businessEntityDescriptor, entityMap.keySet(), false).getItemDescriptors();

        List<String> fields = Lists.newArrayList(itemDescriptors.keySet());

        //itemeket validáljuk
        List<ValidationResultDTO> validationResults = new ArrayList<>();

        for (final String field : fields) {
            final BusinessEntityDescriptorItem businessEntityDescriptorItem = itemDescriptors.get(field);

            //Megkkeresi benne van e a modifikációs listában.
            FieldModificationDTO fieldModificationDTO = null;
            if (fieldModifications != null) {
                // If several modifications share the field's reference name, the first one wins.
                Optional<FieldModificationDTO> first = FluentIterable.from(fieldModifications).filter(new Predicate<FieldModificationDTO>() {
                    @Override
                    public boolean apply(FieldModificationDTO input) {
                        return input.getId().equals(businessEntityDescriptorItem.getReferenceName());
                    }
                }).first();

                if (first.isPresent()) {
                    fieldModificationDTO = first.get();
                }
            }

            Object fieldValue = entityMap.get(field);

            boolean uiRuleRequired = fieldModificationDTO != null && fieldModificationDTO.getRequired() && fieldModificationDTO.getEnabled() && fieldModificationDTO.getVisible();

            String fieldName = businessEntityDescriptorItem.getReferenceName();
            boolean mandatory = Boolean.TRUE.equals(businessEntityDescriptorItem.getMandatory());

            // The "id" field is never reported as missing. An empty string counts as missing, just
            // like null.
            if (!"id".equals(fieldName)
                    && (fieldValue == null || (fieldValue instanceof String && (((String) fieldValue).isEmpty())))) {
                // A field modification from the UI rule takes over the descriptor's mandatory
                // flag. If one exists for the field, the field is required only when the rule
                // marks it required, enabled and visible. Without one, the descriptor's mandatory
                // flag decides.
                if ((mandatory && (fieldModificationDTO == null || uiRuleRequired))
                                || uiRuleRequired) {
                    ValidationResult validationResult = new ValidationResult("wdp/obligatory");
                    validationResult.setFieldName(fieldName);
                    validationResult.setFieldNameUniv(businessEntityDescriptorItem.getDisplayNameUniv());
                    ValidationResultDTO validationResultDTO = convertToValidationResultDTO(validationResult, businessEntityDescriptor.getId());
                    validationResults.add(validationResultDTO);
                }
            }

            //ha percent mezoje:
            if (businessEntityDescriptorItem.getDescriptor() instanceof PercentageFieldDescriptor) {
                modifyDynamicPercentageFieldDescriptor((PercentageFieldDescriptor) businessEntityDescriptorItem.getDescriptor());
                if (fieldValue instanceof Integer) {
                    fieldValue = ((Integer) fieldValue) * 100;
                } else if (fieldValue instanceof BigDecimal) {
                    fieldValue = ((BigDecimal) fieldValue).multiply(new BigDecimal(100));
                }
            }

            //validáció
            ValidationResult validationResult = fieldTypeProviderManager.validateValue(fieldValue, new VisualFieldConfiguration(businessEntityDescriptorItem, null, null), new WebdpValidationContext("hu"));
            // The validated value is the possibly percent-scaled one. The DTO's field name is the
            // map key, not the reference name used for the obligatory result.
            if (validationResult != null) {
                ValidationResultDTO validationResultDTO = convertToValidationResultDTO(validationResult, businessEntityDescriptor.getId());
                validationResultDTO.setFieldName(field);
                validationResults.add(validationResultDTO);
            }
        }

        return validationResults;
    }

    /**
     * This mutates the descriptor in place and only when neither dbLength nor dbScale is set.
     * dbScale is always displayScale + 2, so a display scale of 3 gives a db scale of 5, and a
     * missing one gives 2 and 4.
     */
    private void modifyDynamicPercentageFieldDescriptor(PercentageFieldDescriptor desc) {
        if (desc.getDbLength() == null && desc.getDbScale() == null) {
            desc.setDbLength(19);

            if (desc.getDisplayScale() == null) {
                desc.setDisplayScale(2);
                desc.setDbScale(4);
            } else {
                desc.setDbScale(desc.getDisplayScale() + 2);
            }
        }
    }

    //összefésüli a targetEntity és az entityFromMap mezőit eredmény a targetEntity lesz.
    private AuditedEntity updateTargetEntityFields(BusinessEntityDescriptor businessEntityDescriptor, Map<String, Object> entityMap, AuditedEntity targetEntity, AuditedEntity entityFromMap) {
        try {
            // Both entities are assumed to be of the same dynamic type, since entityFromMap is
            // cast without a check.
            if (targetEntity instanceof DynamicBaseEntityIntf) {
                Map<String, Object> targetEntityDFM = ((DynamicBaseEntityIntf) targetEntity).getDynamicFieldMap();
                Map<String, Object> entityFromMapDFM = ((DynamicBaseEntityIntf) entityFromMap).getDynamicFieldMap();
                Map<String, Object> dynamicFields = Maps.newHashMap();
                if (targetEntityDFM != null) {
                    dynamicFields.putAll(targetEntityDFM);
                }
                // Entries from the request override the target's entries with the same key. Keys
                // the request does not send keep the target's values. The merged map is put on the
                // source so that the copy below carries it over.
                if (entityFromMapDFM != null) {
                    dynamicFields.putAll(entityFromMapDFM);
                }

                ((DynamicBaseEntityIntf) entityFromMap).setDynamicFieldMap(dynamicFields);
            }

            // Every declared field whose name is not a key of entityMap is ignored, so unsent
            // fields on the target stay untouched.
            copyProperties(targetEntity, entityFromMap, entityMap.keySet(), businessEntityDescriptor);

            return targetEntity;
        } catch (Exception e) {
            throw new BaseException(e);
        }
    }

    public BusinessEntityHolder copyProperties(BusinessEntityHolder target, BusinessEntityHolder source, Set<String> fields, BusinessEntityDescriptor businessEntityDescriptor) {
        try {
            BusinessEntityUtils.copyEntityProperties(target, source, getIgnoredProperties(businessEntityDescriptor, fields), businessEntityManager, fieldTypeProviderManager);
            return target;
        } catch (Exception e) {
            throw new BaseException(e);
        }
    }

    private Predicate<BusinessEntityHolder> byEntityId(final Serializable entityId) {
        return new Predicate<BusinessEntityHolder>() {
            @Override
            public boolean apply(BusinessEntityHolder input) {
                return Objects.equal(entityId, input.getId());
            }
        };
    }

    private List<AssociationModificationInfo> createAssociationModificationInfoList(BusinessEntityDescriptor businessEntityDescriptor,
                                                                                    AuditedEntity targetEntity, AuditedEntity entityFromMap, Set<String> fieldsInEntityMap) {
        List<AssociationModificationInfo> associationModificationInfoList = new ArrayList<>();
        for (BusinessEntityDescriptorItem businessEntityDescriptorItem : businessEntityManager.getRelationFields(businessEntityDescriptor.getId())) {
            RelationFieldDescriptor descriptor = (RelationFieldDescriptor) businessEntityDescriptorItem.getDescriptor();

            if (fieldsInEntityMap.contains(businessEntityDescriptorItem.getReferenceName())
                    && descriptor.getRelationKind() == RelationFieldDescriptor.BusinessEntityRelationKind.REFERENCE
                    && descriptor.getRelationType() == RelationFieldDescriptor.BusinessEntityRelationType.ONE_TO_ONE
                    && !descriptor.isHasJoinColumn()
                    && descriptor.getTargetMappedBy() != null) {
                AuditedEntity oldRef = (AuditedEntity) FilterUtil.getValue(targetEntity, businessEntityDescriptorItem.getReferenceName());
                AuditedEntity newRef = (AuditedEntity) FilterUtil.getValue(entityFromMap, businessEntityDescriptorItem.getReferenceName());
                if (newRef != null && !Objects.equal(oldRef, newRef)) {
                    //hozzáadás
                    associationModificationInfoList.add(
                            new AssociationModificationInfo(businessEntityDescriptorItem.generateId(), Lists.<Serializable>newArrayList(newRef.getId()), null, null, null, null, null)
                    );
                } else {
                    //törlés
                    if (oldRef != null && newRef == null) {
                        associationModificationInfoList.add(
                                new AssociationModificationInfo(businessEntityDescriptorItem.generateId(), null, Lists.<Serializable>newArrayList(oldRef.getId()), null, null, null, null)
                        );
                    }
                }
            }
        }
        return associationModificationInfoList;
    }

    //a deklarált mezők közül azok, amelyek nincsenek az includedFields-ben
    private String[] getIgnoredProperties(BusinessEntityDescriptor businessEntityDescriptor, Set<String> includedFields) {
        Set<String> declaredFieldNames = getDeclaredFieldNames(businessEntityDescriptor.getJavaClass());
        return Sets.difference(declaredFieldNames, includedFields).toArray(new String[0]);
    }

    //az osztály hierarchiájában deklarált összes mező neve
    private Set<String> getDeclaredFieldNames(Class cls) {
        Set<Field> fields = ReflectionUtils.getFieldsInHierarchy(cls);
        Set<String> fieldNames = new HashSet<String>();
        for (Field field : fields) {
            fieldNames.add(field.getName());
        }
        return fieldNames;
    }

    public Pair<AuditedEntity, List<AssociationModificationInfo>> convertToEntity(Map<String, Object> entityMap, BusinessEntityDescriptor businessEntityDescriptor, User user) {
        final AuditedEntity targetEntity;
        // With an id, the existing entity is loaded and a missing one is an error. Without an id,
        // or with a null map, a new entity is created, and user must then be non-null.
        Serializable entityId = entityMap != null ? (Serializable) entityMap.get("id") : null;
        if (entityId != null) {
            // A businessEntityDescriptorId in the map takes precedence over the passed descriptor
            // for the lookup.
            String businessEntityDescriptorId = (String) entityMap.get("businessEntityDescriptorId");
            if (businessEntityDescriptorId == null) {
                businessEntityDescriptorId = businessEntityDescriptor.getId();
            }
            targetEntity = businessEntityManager.getEntityByDescriptorAndId(businessEntityDescriptorId, entityId.toString());
            if (targetEntity == null) {
                throw new IllegalStateException("Entity doesn't exists with id " + entityId);
            }
        } else {
            //($new)
            targetEntity = (AuditedEntity) businessEntityManager.createNewEntity(businessEntityDescriptor, new WebdpConversionContext(user.getLanguageCode()));
        }

        // A null map returns the loaded or new entity unchanged, with a null modification list.
        if (entityMap == null) {
            return new Pair<>(targetEntity, null);
        }

        List<String> fields = Lists.newArrayList(entityMap.keySet());

        // We must formalize the entity map to be a list with respect to the query row context.
        final Map<String, BusinessEntityDescriptorItem> itemDescriptors = new HashMap<>();
        for (Map.Entry<String, BusinessEntityDescriptorItem> entry : businessEntityManager.collectDescriptors(businessEntityDescriptor,
                fields, false).getItemDescriptors().entrySet()) {
            // Relation items are left out of the query row entirely, so the check inside the loop
            // below never matches.
            if (!"RelationField".equals(entry.getValue().getFieldType())) {
                itemDescriptors.put(entry.getKey(), entry.getValue());
            }
        }
        final List<String> fieldsInOrder = Lists.newArrayList(itemDescriptors.keySet());
        // Static items sort before dynamic ones and ties fall back to name order. Static values go
        // into entityFieldValues in exactly this order, and the same list is passed to
        // createQueryRowContext, so the two must stay in step.
        Collections.sort(fieldsInOrder, new Comparator<String>() {
            @Override
            public int compare(String field1, String field2) {
                BusinessEntityDescriptorItem item1 = itemDescriptors.get(field1);
                BusinessEntityDescriptorItem item2 = itemDescriptors.get(field2);
                if (item1.getType() == BusinessEntityDescriptorItem.BusinessEntityItemType.STATIC &&
                        item2.getType() == BusinessEntityDescriptorItem.BusinessEntityItemType.DYNAMIC) {
                    return -1;
                } else if (item1.getType() == BusinessEntityDescriptorItem.BusinessEntityItemType.DYNAMIC &&
                        item2.getType() == BusinessEntityDescriptorItem.BusinessEntityItemType.STATIC) {
                    return 1;
                }

                return field1.compareTo(field2);
            }
        });
        List<Object> entityFieldValues = new ArrayList<>();
        //dynamicFieldMap prefix -> a hozzá tartozó dinamikus mezőértékek
        Map<String, Map<String, Object>> dynamicFieldValues = new HashMap<>();
        for (String fieldName : fieldsInOrder) {
            BusinessEntityDescriptorItem businessEntityDescriptorItem = itemDescriptors.get(fieldName);

            Object fieldValue = entityMap.get(fieldName);

            if (fieldValue != null && "RelationField".equals(businessEntityDescriptorItem.getFieldType())) {
                //ignore -> handled by relations
                continue;
            }

            // A non-null "id" is cast to the entity's id type unless the item is an IdentityField.
            if (fieldValue != null && !"IdentityField".equals(businessEntityDescriptorItem.getFieldType()) && "id".equals(fieldName)) {
                fieldValue = businessEntityManager.getCastedId(businessEntityDescriptor.getId(), fieldValue.toString());
            } else if (isDateField(businessEntityDescriptorItem) && fieldValue instanceof Long) {
                fieldValue = new Date((Long) fieldValue);
            } else if (fieldValue instanceof String && "CoordinateField".equals(businessEntityDescriptorItem.getFieldType())) {
                CoordinateFieldDescriptor coordinateFieldDescriptor = (CoordinateFieldDescriptor) businessEntityDescriptorItem.getDescriptor();
                if (CoordinateFieldDescriptor.Type.POINT.equals(coordinateFieldDescriptor.getType())) {
                    //"x,y" formátumból pontot készítünk
                    String[] points = ((String) fieldValue).split(",");
                    CoordinateArraySequence coordinateArraySequence = new CoordinateArraySequence(new Coordinate[]{new Coordinate(Double.parseDouble(points[0]), Double.parseDouble(points[1]))});
                    // The SRID comes from application properties, with the literal as the fallback
                    // when the property is absent.
                    int srid = Integer.valueOf(ApplicationProperties.getProperty("geometry_srid", "8307"));
                    fieldValue = new Point(coordinateArraySequence, new GeometryFactory(new PrecisionModel(), srid));
                }
            } else if (!"CodeBaseField".equals(businessEntityDescriptorItem.getFieldType())
                    && fieldValue != null
                    && (fieldValue instanceof Integer || fieldValue instanceof Long || fieldValue instanceof BigDecimal)) {
                fieldValue = fieldValue.toString();
            }

            if (fieldValue instanceof String) {
                try {
                    fieldValue = fieldTypeProviderManager.fieldValueFromString((String) fieldValue, businessEntityDescriptorItem);
                } catch (ValueConversionException e) {
                    ValidationResult vr = new ValidationResult("wdp/badvalue");
                    vr.setFieldName(businessEntityDescriptorItem.getReferenceName());
                    throw new ValidationException(Lists.newArrayList(vr));
                }
            }

            //dynamic fields are collected per dynamicFieldMap prefix
            if (businessEntityDescriptorItem.getType() == BusinessEntityDescriptorItem.BusinessEntityItemType.DYNAMIC) {
                // Top-level dynamic items share the key "dynamicFieldMap". For a dotted path the
                // part before the last dot is prepended as is, so "addr.zip" is keyed
                // "addrdynamicFieldMap". These keys must match the query select parameters read
                // below.
                String prefix = fieldName.lastIndexOf(".") > -1 ? fieldName.substring(0, fieldName.lastIndexOf(".")) + "dynamicFieldMap" : "dynamicFieldMap";
                Map<String, Object> dynamicValuesForPrefix = dynamicFieldValues.get(prefix);
                if (dynamicValuesForPrefix == null) {
                    dynamicValuesForPrefix = new HashMap<>();
                    dynamicFieldValues.put(prefix, dynamicValuesForPrefix);
                }
                dynamicValuesForPrefix.put(businessEntityDescriptorItem.getReferenceName(), fieldValue);
            } else {
                entityFieldValues.add(fieldValue);
            }
        }

        QueryRow.QueryRowContext queryRowContext = QueryRowUtil.createQueryRowContext(businessEntityDescriptor, itemDescriptors, fieldsInOrder);

        //insert dynamic fields into the values array where needed (dynamic xml elements)
        for (Integer pos : queryRowContext.getDynamicXmlPositions()) {
            String dynamicXMLField = (String) queryRowContext.getQuerySelectParameters().get(pos);
            entityFieldValues.add(dynamicFieldValues.get(dynamicXMLField));
        }

        QueryRow<Serializable> queryRow = new QueryRow(entityFieldValues.toArray(), queryRowContext);
        AuditedEntity entityFromMap = (AuditedEntity) QueryRowUtil.convertQueryRowToEntity(queryRow, businessEntityDescriptor.getJavaClass(), businessEntityManager);

        // temporaryId is set directly on the target before the merge, and only when the key is
        // present, even with a null value.
        if (entityMap.containsKey("temporaryId")) {
            ReflectionUtils.invokeSetterByFieldName("temporaryId", targetEntity, Object.class, entityMap.get("temporaryId"));
        }

        // The merge must run after entityFromMap is built, because only fields named in entityMap
        // are copied onto targetEntity.
        updateTargetEntityFields(businessEntityDescriptor, entityMap, targetEntity, entityFromMap);

        List<AssociationModificationInfo> modificationInfoList = applyRelationModifications(targetEntity, entityMap, user);

        return new Pair<>(targetEntity, modificationInfoList);
    }

    //Beállítja a One To Oneok mappedBy main mezőit.
    private void setInverseRelations(Map<String, Object> entityMap, AuditedEntity entityFromMap, AuditedEntity targetEntity, BusinessEntityDescriptor descriptor) {
        if (targetEntity == null || entityMap == null || entityFromMap == null) {
            return;
        }
        for (String field : entityMap.keySet()) {
            final BusinessEntityDescriptorItem item = businessEntityManager.getBusinessEntityItemByPath(descriptor, field);
            if (item != null && "RelationField".equals(item.getFieldType())) {
                RelationFieldDescriptor relationFieldDescriptor = (RelationFieldDescriptor) item.getDescriptor();
                if (relationFieldDescriptor.getRelationKind() == RelationFieldDescriptor.BusinessEntityRelationKind.REFERENCE
                        && relationFieldDescriptor.getRelationType() == RelationFieldDescriptor.BusinessEntityRelationType.ONE_TO_ONE) {
                    AuditedEntity relationEntity = (AuditedEntity) ReflectionUtils.invokeGetterByFieldName(field, entityFromMap);
                    if (relationEntity != null) {
                        ReflectionUtils.invokeSetterByFieldNameWithParentValueClass(relationFieldDescriptor.getTargetMappedBy(), relationEntity, targetEntity.getClass(), targetEntity);
                    }
                }
            }
        }
    }

    public UIRuleResultDTO runUiRule(String businessEntityDescriptorId, String entityId, String pageId,
                                     String componentId, String transitionId, Map<String, Object> entityMap, String uiRuleChangedFieldName, String userName, DeviceType deviceType,
                                     String parentPageComponentName, String parentPageName) {
        return runUiRule(businessEntityDescriptorId, entityId, pageId, componentId, transitionId, entityMap, uiRuleChangedFieldName, userName,
                deviceType, false, parentPageComponentName, parentPageName, false);
    }
}
